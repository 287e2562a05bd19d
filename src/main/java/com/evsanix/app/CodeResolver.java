/*
 * Turns a user-entered access code into a playlist DNS plus optional logo and app-config objects
 * by querying the panel's resolve endpoint, and keeps the last successful answer in the "evsanix"
 * preferences. normalize validates input before any request; resolveDetailsAt performs the HTTP
 * call and checks the response; the Context overload of resolveDetails adds a single-entry cache,
 * serving it within the 15-minute TTL and falling back to it on network errors. Only one code is
 * cached at a time, so resolving a different code overwrites the previous entry. DeviceSync also
 * writes resolved_code, resolved_dns and resolved_at into the same preferences.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves an access code into a playlist DNS, logo and app config, caching one result in the
 * "evsanix" preferences.
 */
public final class CodeResolver {
    public static final String PANEL = "https://panel.example";
    private static final String PREFS = "evsanix";
    private static final String CACHE_CODE = "resolved_code";
    private static final String CACHE_DNS = "resolved_dns";
    private static final String CACHE_LOGO = "resolved_logo";
    private static final String CACHE_CONFIG = "resolved_config";
    private static final String CACHE_AT = "resolved_at";
    /**
     * Cache lifetime in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private static final long CACHE_TTL = 15L * 60L * 1000L;

    /**
     * Immutable resolve result; logo and appConfig are null when the panel omits them or the cache
     * holds none.
     */
    public static final class Resolved {
        public final String code;
        public final String dns;
        public final JSONObject logo;
        public final JSONObject appConfig;
        Resolved(String code, String dns, JSONObject logo) { this(code, dns, logo, null); }
        Resolved(String code, String dns, JSONObject logo, JSONObject appConfig) { this.code = code; this.dns = dns; this.logo = logo; this.appConfig = appConfig; }
    }

    private CodeResolver() { }

    /**
     * Trims and upper-cases with Locale.ROOT so the result does not depend on the device language,
     * then requires 3 to 32 characters from A–Z, 0–9, underscore or hyphen; e.g. " ab-12 " becomes
     * "AB-12", while "ab" or "a.b" throws IllegalArgumentException.
     */
    public static String normalize(String code) {
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        if (!normalized.matches("[A-Z0-9_-]{3,32}")) {
            throw new IllegalArgumentException("Informe um código de 3 a 32 letras, números, hífen ou sublinhado.");
        }
        return normalized;
    }

    public static String resolve(String code, NetworkClient.RequestControl control) throws IOException {
        return resolveAt(PANEL, code, control);
    }

    /**
     * Package-private variant taking the panel base URL as a parameter and returning only the DNS
     * part.
     */
    static String resolveAt(String panel, String code, NetworkClient.RequestControl control) throws IOException {
        return resolveDetailsAt(panel, code, control).dns;
    }

    public static Resolved resolveDetails(String code, NetworkClient.RequestControl control) throws IOException {
        return resolveDetailsAt(PANEL, code, control);
    }

    public static Resolved resolveDetails(Context context, String code, NetworkClient.RequestControl control) throws IOException {
        String key = normalize(code);
        Resolved cached = load(context, key);
        // Freshness is measured from the stored resolved_at; a missing timestamp reads as 0, which
        // makes any cached entry stale, while a negative difference still counts as fresh.
        boolean fresh = cached != null
                && System.currentTimeMillis() - context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(CACHE_AT, 0L) <= CACHE_TTL;
        if (fresh) return cached;
        try {
            // The already normalized key is passed on; normalizing it again inside
            // resolveDetailsAt leaves it unchanged.
            Resolved resolved = resolveDetailsAt(PANEL, key, control);
            save(context, resolved);
            return resolved;
        } catch (IOException exception) {
            // Fall back to the cache unless the panel explicitly rejected the code
            if (cached != null && !control.isCancelled()
                    && (!(exception instanceof NetworkClient.Failure)
                    || ((NetworkClient.Failure) exception).code != 404 && ((NetworkClient.Failure) exception).code != 403)) {
                return cached;
            }
            // Reached when nothing is cached, the request was cancelled, or the panel answered 404
            // or 403.
            throw exception;
        }
    }

    /**
     * Returns the cached entry only when it belongs to the same normalized code and has a
     * non-empty DNS; any failure while parsing the stored JSON yields null, so a corrupt cache
     * behaves as empty.
     */
    private static Resolved load(Context context, String code) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!code.equals(prefs.getString(CACHE_CODE, ""))) return null;
            String dns = prefs.getString(CACHE_DNS, "");
            if (dns.isEmpty()) return null;
            String cachedLogo = prefs.getString(CACHE_LOGO, "");
            JSONObject logo = cachedLogo.isEmpty() ? null : new JSONObject(cachedLogo);
            String cachedConfig = prefs.getString(CACHE_CONFIG, "");
            JSONObject config = cachedConfig.isEmpty() ? null : new JSONObject(cachedConfig);
            // The stored DNS goes through ConnectionConfig.playlist again, just as a fresh
            // response does.
            return new Resolved(code, ConnectionConfig.playlist(dns), logo, config);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Writes code, DNS and timestamp in one editor; an absent logo or config removes the old key
     * so values from a previous code do not survive. apply() persists asynchronously.
     */
    private static void save(Context context, Resolved data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CACHE_CODE, data.code).putString(CACHE_DNS, data.dns)
                .putLong(CACHE_AT, System.currentTimeMillis());
        if (data.logo == null) editor.remove(CACHE_LOGO); else editor.putString(CACHE_LOGO, data.logo.toString());
        if (data.appConfig == null) editor.remove(CACHE_CONFIG); else editor.putString(CACHE_CONFIG, data.appConfig.toString());
        editor.apply();
    }

    static Resolved resolveDetailsAt(String panel, String code, NetworkClient.RequestControl control) throws IOException {
        String normalized = normalize(code);
        try {
            // The code is appended without URL encoding; the normalize pattern limits it to
            // characters that need no escaping.
            return NetworkClient.readNative(panel + "/api/resolve?code=" + normalized, 16384L, control, (body, contentType, finalUrl) -> {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int read; (read = body.read(buffer)) != -1;) output.write(buffer, 0, read);
                try {
                    JSONObject object = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                    // The echoed code must equal the request exactly, so a missing or different
                    // code field fails the resolve.
                    if (!normalized.equals(object.optString("code"))) throw new IOException("O painel retornou um código diferente. Tente novamente.");
                    String dns = ConnectionConfig.playlist(object.getString("dns"));
                    URI parsed = URI.create(dns);
                    // The DNS must carry no query string and no user-info part; URI.create throws
                    // IllegalArgumentException for malformed values, which the catch below turns
                    // into the generic invalid-response IOException.
                    if (parsed.getRawQuery() != null || parsed.getRawUserInfo() != null) throw new IOException("DNS inválido no painel.");
                    return new Resolved(normalized, dns, object.optJSONObject("logo"), object.optJSONObject("appConfig"));
                } catch (JSONException | IllegalArgumentException ignored) {
                    throw new IOException("O painel retornou uma resposta inválida.");
                }
            });
        } catch (UnknownHostException exception) {
            throw new NetworkClient.Failure("Não foi possível localizar o painel MisticPlay na rede deste aparelho. Confira a conexão e o DNS da TV.");
        } catch (NetworkClient.Failure exception) {
            // 404 and 403 are rethrown with user-facing messages but keep their status, which
            // resolveDetails checks to skip the cache fallback; other failures pass through
            // unchanged.
            if (exception.code == 404) throw new NetworkClient.Failure("Código inexistente ou desativado. Confira com seu fornecedor.", 404);
            if (exception.code == 403) throw new NetworkClient.Failure("A consulta ao painel foi recusada. Tente novamente mais tarde.", 403);
            throw exception;
        }
    }
}
