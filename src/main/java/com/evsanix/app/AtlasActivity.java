/*
 * Runs an Android TV web interface inside a WebView and links it to the native account, profile
 * and playback data. Pages and media under a fixed https host are answered locally, from bundled
 * assets or the transport, and the page talks back through the "MisticAtlas" bridge. Bridge
 * requests and logins run on one worker thread, and their results are posted to the UI thread. The
 * page's storage is kept in a private preferences file: initial() hands it to the page at
 * start-up, together with migrated native profiles, favorites, history and progress, and
 * saveStorage writes it back. A 30-second refresh loop, run between onResume and onPause, re-polls
 * the device state and can hand over to ProfileActivity.
 */
package com.evsanix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AtlasActivity extends Activity {
    /**
     * Key for the current source's credential JSON, written or removed by seedConnection.
     */
    private static final String LEGACY = "cp.tizen.list.v2.diagnostic";
    /**
     * Key for the page's saved lists: seedConnection drops it when the source changes, and saving
     * it through the bridge runs syncActiveList.
     */
    private static final String LISTS = "cp.tizen.lists.v1";
    /**
     * The host and the https scheme here must match the check in shouldInterceptRequest, or the
     * entry page is not served from assets.
     */
    private static final String ENTRY = "https://misticplay-atlas.invalid/atlas/reference/index.html?cpsecure=1";
    /**
     * Single thread, so logins, layout fetches and bridge requests run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private SharedPreferences storage;
    private AtlasTransport transport;
    private AppUpdater updater;
    private WebView web;
    /**
     * Origin of the current server, or null when there is none. It is volatile because login
     * writes it on the worker while the UI and bridge threads read it.
     */
    private volatile HttpUrl provider;
    /**
     * Changed only inside UI-thread posts, through toggleFullscreen.
     */
    private boolean immersive = true;
    private volatile boolean active;

    /**
     * Runs on the UI thread and posts itself again every 30 seconds. The access code is captured
     * before the background fetch so that a login finishing during the fetch can be detected
     * afterwards.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            DeviceSync.poll(AtlasActivity.this);
            ActivationTracker.schedule(AtlasActivity.this);
            String code = prefs.getString("access_code", "");
            worker.execute(() -> {
                // A failed fetch or save is ignored, but the check below still runs against
                // whatever layout is stored.
                try { TvAppLayout.save(AtlasActivity.this, code, TvAppLayout.fetch(code)); }
                catch (IOException ignored) {}
                ui.post(() -> {
                    // Leaves for ProfileActivity only while the activity is alive, the stored
                    // layout is no longer the atlas one and the access code is the one this fetch
                    // used.
                    if (isFinishing() || isDestroyed() || TvAppLayout.atlas(AtlasActivity.this) || !code.equals(prefs.getString("access_code", ""))) return;
                    startActivity(new Intent(AtlasActivity.this, ProfileActivity.class));
                    finish();
                });
            });
            // onPause removes this callback, and onResume removes it before posting it again, so
            // only one chain runs.
            ui.postDelayed(this, 30_000);
        }
    };

    private void immersiveMode() {
        // On true, hides the system bars in sticky immersive mode; on false, keeps only stable
        // layout and brings the bars back.
        getWindow().getDecorView().setSystemUiVisibility(immersive
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Both preference files must be open before seedConnection, which reads the first and
        // writes the second.
        prefs = Profiles.raw(this);
        storage = getSharedPreferences("mistic_atlas", MODE_PRIVATE);
        transport = new AtlasTransport(this);
        updater = new AppUpdater(this);
        // Runs before the page loads, so the source entry and the fingerprint are current when the
        // page calls initial().
        seedConnection(false);
        immersiveMode();
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(8, 10, 19));
        web.setFocusableInTouchMode(true);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page keeps its state through the bridge's saveStorage, and initial() hands it back.
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(false);
        // Exposed under "MisticAtlas"; the page calls the Bridge methods through this name.
        web.addJavascriptInterface(new Bridge(), "MisticAtlas");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Requests to any other scheme, host or non-default port get null, and the WebView
                // loads them itself.
                if (!"https".equals(uri.getScheme()) || !"misticplay-atlas.invalid".equals(uri.getHost())
                        || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
                String path = uri.getPath();
                if (path == null) return AtlasTransport.error(404, "Not Found");
                if (path.startsWith("/atlas-media/")) return transport.intercept(request);
                // Only paths under /atlas/ without ".." reach the assets. For example,
                // "/atlas/reference/index.html" opens the asset "atlas/reference/index.html" once
                // the leading slash is dropped.
                if (!path.startsWith("/atlas/") || path.contains("..")) return AtlasTransport.error(404, "Not Found");
                try {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                    // ".js" is always sent as application/javascript, and unknown extensions fall
                    // back to application/octet-stream.
                    String mime = "js".equals(extension) ? "application/javascript" :
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null,
                            getAssets().open(path.substring(1)));
                } catch (IOException e) { return AtlasTransport.error(404, "Not Found"); }
            }
            // Both overloads return true, so the page can never navigate away; the entry page is
            // the only document shown.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        setContentView(web);
        web.requestFocus();
        web.loadUrl(ENTRY);
    }

    /**
     * Null while no source is configured or after the lists are emptied.
     */
    HttpUrl sourceOrigin() {
        return provider;
    }

    /**
     * Derives the server origin and credentials from playlist_url. Returns null when the URL does
     * not parse or AccessValidator gives no API address for it.
     */
    private JSONObject rawSource() {
        String url = prefs.getString("playlist_url", "");
        String access = prefs.getString("access_code", "");
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null || AccessValidator.apiAddress(url) == null) return null;
        String server = parsed.newBuilder().removePathSegment(parsed.pathSize() - 1).query(null).fragment(null)
                .build().toString().replaceFirst("/+$", "");
        return credentials(server, parsed.queryParameter("username"), parsed.queryParameter("password"), access, "Minha lista");
    }

    private static JSONObject credentials(String server, String username, String password, String access, String name) {
        // A missing username or password query parameter is null, and fields() then leaves the key
        // out, so readers get "" from optString.
        return fields("server", server, "username", username, "password", password, "accessCode", access, "name", name);
    }

    /**
     * Refreshes provider and active every time, but rewrites storage only when forced or when the
     * source fingerprint has changed.
     */
    private void seedConnection(boolean force) {
        JSONObject source = rawSource();
        provider = source == null ? null : HttpUrl.parse(source.optString("server"));
        active = provider != null;
        // The fingerprint is "" with no source; otherwise it is code|server|user|salted hash of
        // the password. login writes the same format, so after a login the next call finds no
        // change.
        String fingerprint = source == null ? "" : (source.optString("accessCode") + "|" +
                source.optString("server") + "|" + source.optString("username") + "|" +
                Profiles.hash(source.optString("password"), pinSalt()));
        if (!force && fingerprint.equals(storage.getString("source_fingerprint", null))) return;
        SharedPreferences.Editor editor = storage.edit().putString("source_fingerprint", fingerprint)
                .remove(LISTS);
        if (source == null) editor.remove(LEGACY);
        else editor.putString(LEGACY, source.toString());
        editor.apply();
    }

    /**
     * Synchronized because the worker (login), bridge threads (hashPin) and the UI thread all call
     * it; the first call creates and stores a random salt. Clearing pin_salt changes every hash
     * and fingerprint made with it.
     */
    private synchronized String pinSalt() {
        String value = storage.getString("pin_salt", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            storage.edit().putString("pin_salt", value).apply();
        }
        return value;
    }

    /**
     * Builds the start-up envelope for the page: allowed string entries from storage, seeded
     * profiles, migrated native records, the license and device and source details.
     */
    private JSONObject initial() {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, ?> entry : storage.getAll().entrySet()) {
            if (allowedStorage(entry.getKey()) && entry.getValue() instanceof String) put(result, entry.getKey(), entry.getValue());
        }
        // Runs only before the page has saved its own profiles. PINs are not copied: a profile
        // with a PIN gets a "evsanix-legacy:<id>" marker that is checked through verifyLegacyPin.
        if (!result.has("cp.tizen.profiles.v1")) {
            JSONArray legacy = Profiles.list(prefs);
            JSONArray profiles = new JSONArray();
            for (int i = 0; i < legacy.length(); i++) {
                JSONObject profile = legacy.optJSONObject(i);
                if (profile == null) continue;
                String id = profile.optString("id");
                profiles.put(fields("id", id, "name", profile.optString("name"),
                        "kids", profile.optBoolean("kids"), "color", "#517461",
                        "pin", profile.optString("pin").isEmpty() ? JSONObject.NULL : "evsanix-legacy:" + id));
            }
            // The active profile id comes from the native profile list.
            put(result, "cp.tizen.profiles.v1", fields("activeId", Profiles.id(prefs), "profiles", profiles).toString());
            put(result, "cp.tizen.parental.v1", "evsanix-parental");
        }
        // Adds favorites, history and progress that are still missing to both the result and
        // storage.
        migrateNativeRecords(result);
        // The license comes from meta() only when the server time is known. Otherwise the stale
        // key is dropped from this result, though storage keeps it.
        JSONObject license = meta().optJSONObject("license");
        if (license != null) put(result, "mistic.license.v1", fields("license", license,
                "received", System.currentTimeMillis()).toString());
        else result.remove("mistic.license.v1");
        return fields("storage", result, "device", DeviceIdentity.id(this), "layout", "atlas",
                "code", prefs.getString("access_code", ""), "server", provider == null ? "" : provider.toString());
    }

    private void migrateNativeRecords(JSONObject out) {
        JSONObject source = rawSource();
        if (source == null) return;
        String accessCode = source.optString("accessCode");
        String server = source.optString("server");
        String account = (accessCode.isEmpty() ? server : accessCode) + "|" + source.optString("username");
        // FNV-1a da conta para separar o histórico por origem
        int accountHash = 0x811c9dc5;
        // The int multiply wraps the same way as 32-bit FNV-1a arithmetic mod 2^32, and
        // Integer.toHexString prints the result unsigned, so the key suffix is at most 8 hex
        // digits. Changing the account string or the constants moves every history key, and
        // earlier history is no longer found.
        for (int i = 0; i < account.length(); i++) accountHash = (accountHash ^ account.charAt(i)) * 0x01000193;
        JSONArray profiles = Profiles.list(prefs);
        SharedPreferences.Editor editor = storage.edit();
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile == null) continue;
            String id = profile.optString("id");
            // The default profile's legacy keys have no prefix; profile "2" reads
            // "profile_2_favorites" and "profile_2_watch_…".
            String legacyPrefix = "default".equals(id) ? "" : "profile_" + id + "_";
            String favoriteKey = "cp.tizen.favorites.v1:" + id;
            if (!out.has(favoriteKey)) {
                JSONObject favorites = new JSONObject();
                for (String url : prefs.getStringSet(legacyPrefix + "favorites",
                        Collections.<String>emptySet())) {
                    // Legacy favorites are bare URLs, so the item has an empty name, group and
                    // logo; the value stored is the time of migration.
                    JSONObject item = atlasItem(source, new PlaylistParser.Entry("", "", url, ""));
                    if (item != null) put(favorites, item.optString("id"), System.currentTimeMillis());
                }
                put(out, favoriteKey, favorites.toString());
                editor.putString(favoriteKey, favorites.toString());
            }
            String historyKey = "cp.cinema.history:" + id + ":" + Integer.toHexString(accountHash);
            String progressKey = "cp.tizen.progress.v1:" + id;
            // History and progress are rebuilt only when at least one of the two keys is missing.
            if (out.has(historyKey) && out.has(progressKey)) continue;
            JSONArray history = new JSONArray();
            JSONObject progress = new JSONObject();
            String key = legacyPrefix + "watch_" + PlaybackHistory.identity(prefs.getString("playlist_url", ""));
            try {
                // Malformed JSON stops the loop, but the items built before the error are still
                // written below.
                JSONArray legacy = new JSONArray(prefs.getString(key, "[]"));
                for (int i = 0; i < legacy.length(); i++) {
                    JSONObject old = legacy.optJSONObject(i);
                    if (old == null) continue;
                    JSONObject item = atlasItem(source, new PlaylistParser.Entry(
                            old.optString("name"), old.optString("group"), old.optString("url"),
                            old.optString("logo")));
                    if (item == null) continue;
                    long position = old.optLong("position");
                    long duration = old.optLong("duration");
                    history.put(fields("item", item, "pos", position, "duration", duration));
                    // Only on-demand items that were not completed and whose position is above 10
                    // 000 become resumable progress.
                    if (!old.optBoolean("live") && !old.optBoolean("completed") && position > 10_000) {
                        put(progress, item.optString("id"), fields("item", item, "pos", position,
                                "dur", duration, "ts", old.optLong("time")));
                    }
                }
            } catch (JSONException ignored) {}
            if (!out.has(historyKey)) {
                put(out, historyKey, history.toString());
                editor.putString(historyKey, history.toString());
            }
            if (!out.has(progressKey)) {
                put(out, progressKey, progress.toString());
                editor.putString(progressKey, progress.toString());
            }
        }
        // A single apply covers every profile's writes.
        editor.apply();
    }

    /**
     * Turns a legacy stream URL into a page item, or null when it does not match the current
     * provider and credentials. The path must end in <branch>/<username>/<password>/<numeric
     * id>[.ext].
     */
    private JSONObject atlasItem(JSONObject source, PlaylistParser.Entry old) {
        HttpUrl url = HttpUrl.parse(old.url);
        if (!AtlasTransport.sameOrigin(url, provider)) return null;
        List<String> path = url.pathSegments();
        int size = path.size();
        if (size < 4 || !path.get(size - 3).equals(source.optString("username")) ||
                !path.get(size - 2).equals(source.optString("password"))) return null;
        String branch = path.get(size - 4);
        // Strips the extension: "123.mp4" gives "123". Only all-digit ids go on.
        String stream = path.get(size - 1).split("\\.", 2)[0];
        if (!stream.matches("[0-9]+")) return null;
        String kind;
        String idPrefix;
        switch (branch) {
            case "movie": kind = "vod"; idPrefix = kind; break;
            case "series": kind = "episode"; idPrefix = "ep"; break;
            case "live": kind = "live"; idPrefix = kind; break;
            default: return null;
        }
        String server = source.optString("server");
        String outputUrl = old.url;
        if (!source.optString("accessCode").isEmpty() && outputUrl.startsWith(server)) {
            outputUrl = "cp-host://" + outputUrl.substring(server.length());
        }
        String icon = old.logo;
        if (!source.optString("accessCode").isEmpty() && icon.startsWith(server)) {
            icon = "cp-host://" + icon.substring(server.length());
        }
        // Live items are flagged live and landscape; films and episodes are portrait.
        return fields("id", idPrefix + "-" + stream, "kind", kind, "title", old.name,
                "sub", old.group, "stream_id", stream, "url", outputUrl, "icon", icon,
                "live", kind.equals("live"), "portrait", !kind.equals("live"),
                "adult", ParentalControl.adult(old));
    }

    /**
     * Builds the device status for the page. The license is included only when its state has
     * serverNow and the server time is not Long.MAX_VALUE, and then serverNow is replaced with
     * that time.
     */
    private JSONObject meta() {
        JSONObject license = LicenseGate.state(this);
        long server = LicenseGate.serverTime(this);
        if (license.has("serverNow") && server != Long.MAX_VALUE) {
            put(license, "serverNow", server);
            if (prefs.getBoolean("device_banned", false)) put(license, "blocked", true);
        } else license = null;
        long expiry = prefs.getLong("atlas_source_expiry", 0L);
        // Precedence is blocked, then expired, then active, then inactive. Expiry is compared in
        // seconds, and 0 means none: an expiry of 1000 checked at 1500 s gives "expired".
        String status = prefs.getBoolean("device_banned", false) ? "blocked" :
                (expiry > 0 && System.currentTimeMillis() / 1000 >= expiry ? "expired" :
                (active ? "active" : "inactive"));
        return fields("deviceId", DeviceIdentity.id(this), "status", status,
                "license", license == null ? JSONObject.NULL : license, "expires", expiry,
                "version", versionName());
    }

    private String versionName() {
        // Gives "" if the package info cannot be found.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    /**
     * Used for both reading and writing page storage: keys must be non-null, at most 180
     * characters, and carry one of the allowed prefixes or be the license key.
     */
    private static boolean allowedStorage(String key) {
        return key != null && key.length() <= 180 &&
                (key.startsWith("cp.") || key.startsWith("evsanix.") || key.equals("mistic.license.v1"));
    }

    /**
     * Applies the page's saved lists to the native source. A missing items array changes nothing;
     * an empty one clears the source and every stored credential.
     */
    private void syncActiveList(String raw) {
        try {
            JSONObject container = new JSONObject(raw == null ? "{}" : raw);
            JSONArray items = container.optJSONArray("items");
            if (items == null) return;
            if (items.length() == 0) {
                active = false; provider = null; transport.clear();
                prefs.edit().remove("playlist_url").remove("access_code").remove("access_user")
                        .remove("access_password").remove("atlas_source_expiry").apply();
                return;
            }
            JSONObject selected = null;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // The loop does not stop at a match, so if ids repeat, the last matching item is
                // selected.
                if (item != null && item.optString("id").equals(container.optString("active"))) selected = item;
            }
            // An active id that matches no item leaves the session unchanged.
            if (selected == null) return;
            String code = selected.optString("accessCode");
            String user = selected.optString("username");
            String password = selected.optString("password");
            JSONObject target = selected;
            // Logs in on the worker only when the active entry's credentials differ from the
            // stored ones, or, with no access code, its server is not the current provider.
            // Failures leave the previous session as it was.
            if (!code.equals(prefs.getString("access_code", "")) ||
                    !user.equals(prefs.getString("access_user", "")) ||
                    !password.equals(prefs.getString("access_password", "")) || code.trim().isEmpty() &&
                    (provider == null || !provider.equals(HttpUrl.parse(selected.optString("server").trim()))))
                worker.execute(() -> { try { login(target); } catch (Exception ignored) {} });
        } catch (JSONException ignored) {}
    }

    /**
     * Blocking network work, so it must run on the worker. Every step before transport.clear() can
     * throw, and a throw there leaves the provider, active and prefs unchanged.
     */
    private JSONObject login(JSONObject credential) throws Exception {
        String code = credential.optString("accessCode").trim();
        String server = credential.optString("server");
        String username = credential.optString("username").trim();
        String password = credential.optString("password");
        if (!code.isEmpty()) {
            // An access code is normalized and resolved to its server address, with a 6-second
            // request control; a code overrides any server given.
            code = CodeResolver.normalize(code);
            try (NetworkClient.RequestControl resolve = new NetworkClient.RequestControl(6_000)) {
                server = CodeResolver.resolveDetails(this, code, resolve).dns;
            }
        }
        String url = ConnectionConfig.xtream(server, username, password, "hls");
        // The API response is capped at 256 KiB before it is validated and parsed.
        NetworkClient.Response response = NetworkClient.get(AccessValidator.apiAddress(url), 256 * 1024);
        AccessValidator.validateAccount(response.text, System.currentTimeMillis() / 1000);
        JSONObject account = new JSONObject(response.text).optJSONObject("user_info");
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) throw new IOException("Servidor indisponível.");
        // Unlike rawSource, this keeps the fragment and any trailing slash as HttpUrl prints them.
        HttpUrl secureProvider = parsed.newBuilder().removePathSegment(parsed.pathSize() - 1)
                .query(null).build();
        // Cached media mappings are cleared before the provider changes, so none of them stay tied
        // to the old server.
        transport.clear();
        provider = secureProvider;
        active = true;
        prefs.edit().putString("playlist_url", url).putString("source_type", "Servidor")
                .putString("access_code", code).putString("access_user", username)
                .putString("access_password", password).putString("resolved_dns", secureProvider.toString())
                .putString("license_access_mode", "partner").putLong("atlas_source_expiry",
                        account == null ? 0L : account.optLong("exp_date", 0L)).apply();
        TvSources.rememberValidated(this, url, "Servidor", code);
        JSONObject source = rawSource();
        if (source != null) {
            // Rewrites the fingerprint so that a later seedConnection(false) does not drop the
            // lists the page has just saved.
            storage.edit().putString("source_fingerprint", source.optString("accessCode") + "|" +
                    source.optString("server") + "|" + source.optString("username") + "|" +
                    Profiles.hash(source.optString("password"), pinSalt())).apply();
        }
        // Posted to the UI thread, where refresh also calls these.
        ui.post(() -> {
            DeviceSync.poll(AtlasActivity.this);
            ActivationTracker.schedule(AtlasActivity.this);
        });
        return meta();
    }

    /**
     * Runs on the worker through Bridge.request; the return value becomes "value" in the reply,
     * and an unknown action throws so the page gets the generic error.
     */
    private Object handle(JSONObject message) throws Exception {
        String code = prefs.getString("access_code", "");
        switch (message.optString("action")) {
            case "reference-meta": return meta();
            case "reference-layout": return "atlas";
            case "reference-config": {
                // Without an access code, the page gets an empty config and no fetch is made.
                if (code.isEmpty()) return new JSONObject();
                JSONObject envelope = RemoteConfig.fetcher.fetch(code);
                JSONObject config = envelope.optJSONObject("config");
                // Returns the inner "config" object when the envelope has one, and otherwise the
                // whole envelope.
                return config == null ? envelope : config;
            }
            case "reference-login": return login(message.getJSONObject("creds"));
            case "reference-license-refresh":
                ui.post(() -> DeviceSync.poll(AtlasActivity.this));
                return meta();
            case "reference-resolve":
                try (NetworkClient.RequestControl resolve = new NetworkClient.RequestControl(6_000)) {
                    return fields("host", CodeResolver.resolveDetails(this, message.optString("code"), resolve).dns);
                }
            case "reference-discovery": {
                // Any kind other than "games" asks for trending; the response is capped at 2 MiB.
                String type = "games".equals(message.optString("kind")) ? "games" : "trending";
                return new JSONObject(NetworkClient.get("https://discovery.example/api/discover/" + type, 2 * 1024 * 1024).text);
            }
            case "reference-update":
                // Returns at once; the update check itself runs later on the UI thread.
                ui.post(() -> updater.check(true));
                return fields("nativeUpdate", true);
            default: throw new IOException("Operação indisponível.");
        }
    }

    /**
     * Applies a managed device state. A ban marks the session inactive and asks the page to
     * refresh activation. A new endpoint replaces playlist_url and forces the source to be
     * reseeded.
     */
    void applyManagedDevice(JSONObject endpoint, boolean banned, int revision) {
        if (isFinishing() || isDestroyed()) return;
        transport.clear();
        if (banned) {
            active = false;
            if (web != null) web.evaluateJavascript("window.CP && CP.Activation.refresh().then(() => MisticLicense.render())", null);
            return;
        }
        // With no endpoint, only the transport cache is cleared.
        if (endpoint == null) return;
        try {
            String url = ConnectionConfig.xtream(endpoint.getString("dns"), endpoint.getString("user"),
                    endpoint.getString("password"), "hls");
            prefs.edit().putString("playlist_url", url).putString("source_type", "Servidor")
                    .putInt("device_revision", revision).remove("atlas_source_expiry").apply();
            TvSources.rememberValidated(this, url, "Servidor", endpoint.optString("code"));
            // Forced, so the source entry is rewritten and the lists are dropped even when the
            // fingerprint matches.
            seedConnection(true);
            // The page reloads so it calls initial() again with the new source, and refresh
            // restarts at once instead of waiting for the next 30-second tick.
            if (web != null) web.reload();
            ui.removeCallbacks(refresh); ui.post(refresh);
        } catch (Exception ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        updater.onResume();
        // Removing before posting keeps a single refresh chain and runs one check right away.
        ui.removeCallbacks(refresh);
        ui.post(refresh);
    }
    @Override protected void onPause() {
        ui.removeCallbacks(refresh);
        updater.onPause();
        if (web != null) {
            // The page's player is suspended before the WebView itself is paused.
            web.evaluateJavascript("window.CP && CP.Player.suspend()", null);
            web.onPause();
        }
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Drops refresh and any bridge replies still waiting to run on the UI thread.
        ui.removeCallbacksAndMessages(null);
        updater.close();
        transport.clear();
        // Interrupts the worker; Bridge.request checks isShutdown and refuses new work after this.
        worker.shutdownNow();
        // Setting web to null makes later posts that check it skip their work.
        if (web != null) { web.removeJavascriptInterface("MisticAtlas"); web.destroy(); web = null; }
        super.onDestroy();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        String key;
        // Maps remote keys to web key names; unmapped keys get the default handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: key = "ArrowUp"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: key = "ArrowDown"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; break;
            case KeyEvent.KEYCODE_DPAD_CENTER: key = "Enter"; break;
            // Back is consumed here, so it never finishes the activity directly; the page leaves
            // through Bridge.exit.
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE: key = "Escape"; break;
            case KeyEvent.KEYCODE_PROG_RED: key = "ColorF0Red"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "MediaPlayPause"; break;
            default: return super.dispatchKeyEvent(event);
        }
        if (web == null) return super.dispatchKeyEvent(event);
        // Both key-down and key-up are consumed, but only key-down is forwarded, so the page gets
        // one call per press and one for each auto-repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            web.evaluateJavascript("window.misticAtlasKey && misticAtlasKey(" + JSONObject.quote(key) + ")", null);
        return true;
    }

    /**
     * Methods called by page JavaScript; they do not run on the UI thread, so every UI change is
     * posted to ui.
     */
    private final class Bridge {
        @JavascriptInterface public String initial() { return AtlasActivity.this.initial().toString(); }
        @JavascriptInterface public String mapMediaUrl(String value) {
            // Null or over-long values, above 8192 characters, are mapped to "".
            if (value == null || value.length() > 8192) return "";
            return AtlasActivity.this.transport.map(value);
        }

        @JavascriptInterface public void saveStorage(String key, String value) {
            // Rejects keys that are not allowed and values over 6 Mi characters; a null value
            // removes the key.
            if (!allowedStorage(key) || value != null && value.length() > 6 * 1024 * 1024) return;
            if (value == null) AtlasActivity.this.storage.edit().remove(key).apply();
            else AtlasActivity.this.storage.edit().putString(key, value).apply();
            // Saving the lists can start a login on the worker through syncActiveList.
            if (key.equals(LISTS)) AtlasActivity.this.syncActiveList(value);
        }

        @JavascriptInterface public String hashPin(String pin) {
            // Only 4 to 8 digits are hashed, with the shared salt; anything else gives "".
            return pin != null && pin.matches("[0-9]{4,8}") ? Profiles.hash(pin, AtlasActivity.this.pinSalt()) : "";
        }

        /**
         * Checks the "evsanix-legacy:<id>" markers that initial() gives to profiles with a PIN;
         * "__parental__" checks the parental PIN, and unknown ids fail.
         */
        @JavascriptInterface public boolean verifyLegacyPin(String id, String pin) {
            if ("__parental__".equals(id)) {
                return ParentalControl.verify(AtlasActivity.this, pin);
            }
            JSONArray profiles = Profiles.list(AtlasActivity.this.prefs);
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.optJSONObject(index);
                if (profile != null && profile.optString("id").equals(id))
                    return Profiles.verifyPin(AtlasActivity.this, profile, pin);
            }
            return false;
        }

        @JavascriptInterface public void request(String requestId, String message) {
            // Requests with an id that is not 1 to 12 digits, a message over 32768 characters or a
            // stopped worker are dropped without a reply.
            if (requestId == null || !requestId.matches("[0-9]{1,12}") || message == null || message.length() > 32768
                    || AtlasActivity.this.worker.isShutdown()) return;
            AtlasActivity.this.worker.execute(() -> {
                JSONObject result;
                try { result = fields("ok", true, "value", AtlasActivity.this.handle(new JSONObject(message))); }
                catch (Exception e) {
                    // Only NetworkClient.Failure messages reach the page; every other error
                    // becomes the generic message.
                    String error = e instanceof NetworkClient.Failure ? e.getMessage() : "Operação indisponível.";
                    result = fields("ok", false, "error", error);
                }
                // The id is all digits and quoted, and the result is inserted as a JSON literal;
                // replies reach the page in worker order.
                String script = "window.misticAtlasReceive(" + JSONObject.quote(requestId) + "," + result + ")";
                AtlasActivity.this.ui.post(() -> {
                    if (AtlasActivity.this.web != null && !AtlasActivity.this.isDestroyed())
                        AtlasActivity.this.web.evaluateJavascript(script, null);
                });
            });
        }

        @JavascriptInterface public void toggleFullscreen() {
            AtlasActivity.this.ui.post(() -> {
                // The flag is flipped on the UI thread, and the page is told the new state.
                AtlasActivity.this.immersive = !AtlasActivity.this.immersive;
                AtlasActivity.this.immersiveMode();
                if (AtlasActivity.this.web != null)
                    AtlasActivity.this.web.evaluateJavascript("window.misticAtlasFullscreen(" + AtlasActivity.this.immersive + ")", null);
            });
        }

        @JavascriptInterface public void showKeyboard() {
            // Chamadas da interface javascript chegam fora da thread principal.
            AtlasActivity.this.ui.post(() -> {
                if (AtlasActivity.this.web == null || AtlasActivity.this.isFinishing()) return;
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (manager != null) manager.showSoftInput(AtlasActivity.this.web, InputMethodManager.SHOW_IMPLICIT);
            });
        }

        /**
         * Posted because finish must run on the UI thread.
         */
        @JavascriptInterface public void exit() { AtlasActivity.this.ui.post(AtlasActivity.this::finish); }
    }

    /**
     * Takes alternating key and value arguments, so an odd count or a key that is not a String
     * throws. A null value leaves the key out.
     */
    private static JSONObject fields(Object... values) {
        JSONObject result = new JSONObject();
        for (int index = 0; index < values.length; index += 2) put(result, (String) values[index], values[index + 1]);
        return result;
    }
    /**
     * Turns the checked JSONException, for example for non-finite numbers, into an unchecked one
     * so that callers need no try block.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
}
