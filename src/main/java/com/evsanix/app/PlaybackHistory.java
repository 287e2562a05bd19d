package com.evsanix.app;

import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resume points, one "progress_" key per title URL holding {position, duration, time}. The keys
 * are per profile through Profiles.Scoped.
 */
final class PlaybackHistory {
    private static final String PREFIX = "progress_";
    private static final int LIMIT = 200;

    private PlaybackHistory() {}

    /** 0 when the title has no resume point. */
    static long position(SharedPreferences prefs, String url) {
        if (url == null) return 0;
        try {
            String stored = prefs.getString(PREFIX + identity(url), null);
            return stored == null ? 0 : new JSONObject(stored).optLong("position");
        } catch (JSONException | ClassCastException ignored) {
            return 0;
        }
    }

    /**
     * Live streams, position 0 and a position at or near the end drop the resume point, so a
     * finished title starts again from the beginning. An unknown duration leaves it unchanged.
     */
    static void save(SharedPreferences prefs, String url, long position, long duration, boolean live) {
        if (url == null || url.isEmpty()) return;
        String key = PREFIX + identity(url);
        if (!live && duration <= 0) return;
        if (live || position <= 0 || finished(position, duration)) {
            if (prefs.contains(key)) prefs.edit().remove(key).apply();
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(key)) {
            // Oldest points beyond the limit go, by their stored time.
            List<Map.Entry<String, Long>> points = points(prefs);
            points.sort((a, b) -> Long.compare(a.getValue(), b.getValue()));
            for (int i = 0; i <= points.size() - LIMIT; i++) editor.remove(points.get(i).getKey());
        }
        try {
            editor.putString(key, new JSONObject().put("position", position).put("duration", duration)
                    .put("time", System.currentTimeMillis()).toString());
        } catch (JSONException ignored) {}
        editor.apply();
    }

    /** True when fewer than a minute, or the last 5 %, remain. */
    static boolean finished(long position, long duration) {
        return duration > 0 && duration - position <= Math.min(60_000, duration / 20);
    }

    static void clear(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Long> point : points(prefs)) editor.remove(point.getKey());
        editor.apply();
    }

    static int count(SharedPreferences prefs) {
        return points(prefs).size();
    }

    /** Lowercase hex SHA-256 of the value; it names stored keys, so it must never change. */
    static String identity(String value) {
        return ProviderInfo.hash(value);
    }

    private static List<Map.Entry<String, Long>> points(SharedPreferences prefs) {
        List<Map.Entry<String, Long>> points = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(PREFIX)) continue;
            long time = 0;
            try { time = new JSONObject(String.valueOf(entry.getValue())).optLong("time"); } catch (JSONException ignored) {}
            points.add(new AbstractMap.SimpleEntry<>(entry.getKey(), time));
        }
        return points;
    }
}
