package com.evsanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * Reports the account signed in on this device to the panel, once per account. Only a panel that
 * accepts the report makes it count; every try is recorded so a refused or failed one is retried
 * at most hourly.
 */
final class ActivationTracker {
    private static final long RETRY_MS = 60 * 60 * 1000L;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock, as in DeviceSync: calls made while a report runs are dropped.
     */
    private static boolean running;

    private ActivationTracker() { }

    static synchronized void schedule(Activity activity) {
        if (running) return;
        running = true;
        Context context = activity.getApplicationContext();
        worker.execute(() -> {
            try { report(context); }
            catch (Exception ignored) {}
            finally { synchronized (ActivationTracker.class) { running = false; } }
        });
    }

    private static void report(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
        HttpUrl playlist = HttpUrl.parse(prefs.getString("playlist_url", ""));
        if (playlist == null) return;
        // The server is the playlist address without its script name and query, so the password
        // in the query is never sent.
        String server = playlist.newBuilder().removePathSegment(playlist.pathSize() - 1).query(null).fragment(null)
                .build().toString().replaceFirst("/+$", "");
        String mode = prefs.getString("license_access_mode", "");
        String code = prefs.getString("access_code", "");
        String user = prefs.getString("access_user", "");
        String account = ProviderInfo.hash(mode + "|" + code + "|" + user + "|" + server);
        // Read first: a new device token clears activation_success and activation_attempt.
        String deviceId = DeviceIdentity.id(context);
        String deviceToken = DeviceIdentity.token(context);
        if (account.equals(prefs.getString("activation_account", "")) && prefs.getLong("activation_success", 0L) > 0) return;
        if (account.equals(prefs.getString("activation_attempt_account", ""))
                && Math.abs(System.currentTimeMillis() - prefs.getLong("activation_attempt", 0L)) < RETRY_MS) return;
        prefs.edit().putString("activation_attempt_account", account)
                .putLong("activation_attempt", System.currentTimeMillis()).commit();
        JSONObject request = new JSONObject()
                .put("deviceId", deviceId)
                .put("deviceToken", deviceToken)
                .put("platform", DeviceSync.platform(context))
                .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                .put("mode", mode)
                .put("code", code)
                .put("user", user)
                .put("server", server);
        HttpURLConnection connection = (HttpURLConnection) new URL(CodeResolver.PANEL + "/api/devices/activation").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(request.toString().getBytes(StandardCharsets.UTF_8)); }
            // A refusal keeps only the attempt written above.
            if (connection.getResponseCode() != 200) return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (bytes.size() + read > 16384) return;
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(bytes.toString("UTF-8"));
            if (!response.optBoolean("activated")) return;
            // The account may have changed while the report ran; the answer belongs to the old one.
            if (!account.equals(prefs.getString("activation_attempt_account", ""))) return;
            prefs.edit().putString("activation_account", account)
                    .putLong("activation_success", System.currentTimeMillis())
                    .putString("activation_proof", response.optString("proof"))
                    .apply();
        } finally {
            connection.disconnect();
        }
    }
}
