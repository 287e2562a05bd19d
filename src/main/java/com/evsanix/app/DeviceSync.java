/*
 * Reports this device to the panel and applies the answer: ban state, a license object and
 * optionally a managed access configuration. poll runs at most one request at a time on a single
 * background thread, guarded by the running flag that the worker's finally block resets. The
 * returned id goes to DeviceIdentity and the license to LicenseGate; a ban is recorded in
 * "evsanix", and a managed config is written into the same keys CodeResolver caches before deliver
 * hands it to the current activity on the UI thread. Exceptions are swallowed, and a non-200
 * status ends the poll without changes.
 */
package com.evsanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DeviceSync {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read and written only under the DeviceSync class lock: poll is static synchronized and the
     * worker clears it inside a synchronized block.
     */
    private static boolean running;

    static String platform(Context context) {
        // Picks the platform label from the manufacturer string, compared case-insensitively;
        // every other manufacturer reports the default label.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") ? "fireos" : "androidtv";
    }

    static synchronized void poll(Activity activity) {
        if (running) return;
        running = true;
        // Preferences are reached through the application context, while the activity itself is
        // still used for UI-thread callbacks.
        Context context = activity.getApplicationContext();
        worker.execute(() -> {
            try {
                SharedPreferences accessPrefs = context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
                // acknowledgedRevision sends the stored device_revision, defaulting to 0.
                JSONObject request = new JSONObject()
                        .put("deviceId", DeviceIdentity.id(context))
                        .put("deviceToken", DeviceIdentity.token(context))
                        .put("platform", platform(context))
                        .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("acknowledgedRevision", accessPrefs.getInt("device_revision", 0));
                HttpURLConnection connection = (HttpURLConnection) new URL(CodeResolver.PANEL + "/api/devices/sync").openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(7000);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) { output.write(request.toString().getBytes("UTF-8")); }
                    // Returning here still runs both finally blocks, so the connection is closed
                    // and running cleared.
                    if (connection.getResponseCode() != 200) return;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        for (int read; (read = input.read(buffer)) != -1;) {
                            // Caps the body at 16384 bytes; a larger response throws and is
                            // swallowed like any other error.
                            if (bytes.size() + read > 16384) throw new IOException();
                            bytes.write(buffer, 0, read);
                        }
                    }
                    JSONObject response = new JSONObject(bytes.toString("UTF-8"));
                    DeviceIdentity.accept(context, response.optString("deviceId"));
                    LicenseGate.accept(context, response.optJSONObject("license"));
                    // Either flag counts as blocked.
                    boolean blocked = response.optBoolean("banned") || response.optBoolean("disabled");
                    JSONObject config = response.optJSONObject("config");
                    if (blocked) {
                        accessPrefs.edit().putBoolean("device_banned", true).apply();
                        activity.runOnUiThread(() -> {
                            // licenseOnly shows the license screen instead of the blocked-device
                            // handling.
                            if (response.optBoolean("licenseOnly")) LicenseGate.show(activity);
                            else deliver(activity, null, true, 0);
                        });
                    } else {
                        // The previous ban flag is read before being cleared so an unban can be
                        // detected below.
                        boolean wasBanned = accessPrefs.getBoolean("device_banned", false);
                        accessPrefs.edit().putBoolean("device_banned", false).apply();
                        if (config != null) {
                            // getString throws if any of the four fields is missing, which ends
                            // the poll before the access keys below are written.
                            String code = config.getString("code"), dns = config.getString("dns"), user = config.getString("user"), password = config.getString("password");
                            // Stores the managed credentials and seeds the CodeResolver cache with
                            // a fresh timestamp, so a matching code is served from cache within
                            // the TTL; resolved_logo and resolved_config are left as they were,
                            // and the activation proof and account are cleared.
                            accessPrefs.edit()
                                    .putString("license_access_mode", "mac")
                                    .putString("access_code", code)
                                    .putString("access_user", user)
                                    .putString("access_password", password)
                                    .putString("resolved_code", code)
                                    .putString("resolved_dns", dns)
                                    .putLong("resolved_at", System.currentTimeMillis())
                                    .remove("activation_proof")
                                    .remove("activation_account")
                                    .apply();
                            int revision = response.optInt("revision");
                            activity.runOnUiThread(() -> deliver(activity, config, false, revision));
                        } else if (wasBanned) {
                            // After a ban is lifted with no config to apply, the activity is
                            // recreated.
                            activity.runOnUiThread(activity::recreate);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (DeviceSync.class) { running = false; }
            }
        });
    }

    /**
     * MainActivity and AtlasActivity apply the result themselves; any other activity is finished,
     * after first starting MainActivity when not blocked.
     */
    private static void deliver(Activity activity, JSONObject config, boolean blocked, int revision) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).applyManagedDevice(config, blocked, revision);
            return;
        }
        if (activity instanceof AtlasActivity) {
            ((AtlasActivity) activity).applyManagedDevice(config, blocked, revision);
            return;
        }
        if (!blocked) activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
