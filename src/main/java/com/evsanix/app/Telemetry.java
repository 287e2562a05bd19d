/*
 * Sends usage events as JSON POSTs on a background thread, unless the "telemetry" preference is
 * false. Each event carries the value, the stream mode and the app version, and any failure is
 * ignored.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class Telemetry {
    /**
     * Runs at most one worker with 64 waiting tasks, and further events are silently discarded.
     * With a core size of zero, the idle thread ends after 30 seconds.
     */
    static final ExecutorService queue = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), new ThreadPoolExecutor.DiscardPolicy());

    static void emit(Context context, String event, long value) {
        // The application context keeps the queued task from holding a reference to an activity.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("telemetry", true)) return;
        queue.execute(() -> {
            try (Response response = SecureDns.PANEL.newCall(new Request.Builder()
                    .url("https://panel.example/api/telemetry")
                    .post(RequestBody.create(new JSONObject().put("platform", "android-tv")
                            .put("event", event).put("value", Math.max(0, Math.min(86_400_000L, value)))
                            .put("mode", prefs.getString("stream_mode", "Estabilidade"))
                            .put("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).toString(),
                            MediaType.parse("application/json"))).build()).execute()) {
                // The response is only closed; its body is not read.
            } catch (Exception ignored) {
            }
        });
    }
}
