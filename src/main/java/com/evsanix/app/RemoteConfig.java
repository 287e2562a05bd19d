/*
 * Downloads a JSON app configuration and stores its validated settings in the "evsanix"
 * preferences. fetch requests the configuration for an optional access code, and apply checks the
 * revision before checking every setting. All settings are written in one editor, and apply
 * reports whether the catalog revision moved.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class RemoteConfig {
    interface Fetcher { JSONObject fetch(String code) throws IOException; }

    /**
     * Calls made through this field can be given another JSON source by reassigning it.
     */
    static Fetcher fetcher = RemoteConfig::fetch;

    private static JSONObject fetch(String scope) throws IOException {
        // An empty scope requests the default configuration with no code parameter.
        String suffix = scope.isEmpty() ? "" : "?code=" + CodeResolver.normalize(scope);
        String url = "https://panel.example/api/app-config" + suffix;
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(5000)) {
            return NetworkClient.readNative(url, 16 * 1024, control, (stream, contentType, finalUrl) -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int read; (read = stream.read(buffer)) != -1; ) out.write(buffer, 0, read);
                // Malformed JSON becomes an IOException, so callers handle a single exception
                // type.
                try { return new JSONObject(out.toString(StandardCharsets.UTF_8.name())); }
                catch (JSONException failure) { throw new IOException("Configuração inválida", failure); }
            });
        }
    }

    static boolean apply(Context context, String scope, JSONObject payload) throws IOException {
        // A null payload means nothing is applied, and the call returns false.
        if (payload == null) return false;
        SharedPreferences preferences = context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
        try {
            String revision = payload.getString("revision");
            if (revision.isEmpty() || revision.length() > 200) throw new IOException("Configuração inválida");
            // When both the revision and the scope match the stored ones, nothing else is checked
            // or written.
            if (revision.equals(preferences.getString("remote_revision", "")) && scope.equals(preferences.getString("remote_scope", ""))) return false;

            JSONObject s = payload.getJSONObject("settings");
            String output = s.getString("streamOutput");
            String player = s.getString("playerEngine");
            String supportLabel = s.getString("supportLabel");
            String supportUrl = s.getString("supportUrl");
            String notes = s.getString("updateNotes");
            double splash = s.getDouble("splashSeconds");
            // Every check runs before the editor is built, so an invalid payload leaves
            // preferences untouched. splashSeconds must be finite and between 2 and 8.
            if (!(output.equals("mpegts") || output.equals("hls")) || !(player.equals("evsanix") || player.equals("android") || player.equals("vlc") || player.equals("external"))
                    || !Double.isFinite(splash) || splash < 2 || splash > 8 || supportLabel.length() > 60 || supportUrl.length() > 500 || notes.length() > 1000) {
                throw new IOException("Configuração inválida");
            }
            // An empty support URL is allowed. Otherwise it must be https, have a host and carry
            // no user info. A malformed URI throws IllegalArgumentException, which is caught
            // below.
            if (!supportUrl.isEmpty()) {
                URI support = URI.create(supportUrl);
                if (!"https".equalsIgnoreCase(support.getScheme()) || support.getHost() == null || support.getRawUserInfo() != null) throw new IOException("Suporte inválido");
            }

            // A missing catalogRevision defaults to ":". Its length of 1 fails the length check,
            // so it never counts as a change.
            String catalogRevision = payload.optString("catalogRevision", ":");
            String oldCatalogRevision = preferences.getString("remote_catalog_revision", "");
            // Needs a stored catalog revision, so the first apply never flags a change. Old "a"
            // and new "b" under the same scope give true.
            boolean catalogChanged = !oldCatalogRevision.isEmpty() && !oldCatalogRevision.equals(catalogRevision)
                    && catalogRevision.length() > 1 && scope.equals(preferences.getString("remote_scope", ""));
            SharedPreferences.Editor editor = preferences.edit()
                    .putString("remote_scope", scope).putString("remote_revision", revision).putString("remote_catalog_revision", catalogRevision)
                    .putString("stream_output", output).putString("player_engine", player)
                    .putString("remote_support_label", supportLabel).putString("remote_support_url", supportUrl)
                    .putString("remote_update_notes", notes).putLong("remote_splash_ms", Math.round(splash * 1000))
                    .putBoolean("autoplay", s.getBoolean("autoplay")).putBoolean("resume", s.getBoolean("resume"))
                    .putBoolean("remote_show_continue", s.getBoolean("showContinueWatching"))
                    .putBoolean("remote_show_collections", s.getBoolean("showCollections"))
                    .putBoolean("remote_check_updates", s.getBoolean("checkUpdates"));
            // Preferences still hold the old scope here because the editor is not yet applied. A
            // scope switch clears the pending refresh, and catalogChanged, which needs an
            // unchanged scope, can set it again.
            if (!scope.equals(preferences.getString("remote_scope", ""))) editor.putBoolean("remote_refresh_pending", false);
            if (catalogChanged) editor.putBoolean("remote_refresh_pending", true);
            editor.apply();
            return catalogChanged;
        } catch (JSONException | IllegalArgumentException failure) { throw new IOException("Configuração inválida", failure); }
    }

    /**
     * The stored value is clamped to 2000–8000 ms, so the 900 ms default becomes 2000.
     */
    static long splashDuration(SharedPreferences preferences) {
        return Math.max(2000, Math.min(8000, preferences.getLong("remote_splash_ms", StartupSplash.DURATION_MS)));
    }
}
