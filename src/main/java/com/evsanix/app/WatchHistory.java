/*
 * Keeps a newest-first list of watched titles for the current source, one JSON object per URL, in
 * a single string preference. save writes the new item first and copies older ones behind it,
 * skipping its own URL, so a rewatched title moves to the front. all reads the array back into
 * Items, and continuing keeps those that PlaybackHistory still holds a resume point for. The key
 * is recomputed from playlist_url on every call.
 */
package com.evsanix.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What was watched, newest first, one item per URL. Stored per source under "watch_" +
 * PlaybackHistory.identity(playlist_url) as the JSON array AtlasActivity migrates, and per profile
 * through Profiles.Scoped.
 */
final class WatchHistory {
    /**
     * Counts the new item, so at most 99 older ones are kept.
     */
    private static final int LIMIT = 100;

    private WatchHistory() {}

    /**
     * A history row as read back; completed is the value stored at save time, not recomputed.
     */
    static final class Item {
        final PlaylistParser.Entry entry;
        final long position, duration;
        final boolean live, completed;

        Item(PlaylistParser.Entry entry, long position, long duration, boolean live, boolean completed) {
            this.entry = entry;
            this.position = position;
            this.duration = duration;
            this.live = live;
            this.completed = completed;
        }
    }

    /** Live items keep no position; an unknown duration is stored as 0. */
    static void save(SharedPreferences prefs, PlaylistParser.Entry entry, long position, long duration,
                     boolean live, boolean completed) {
        if (entry == null || entry.url.isEmpty()) return;
        long known = Math.max(0, duration);
        long at = live ? 0 : Math.max(0, position);
        JSONArray next = new JSONArray();
        // Completed when the caller says so or PlaybackHistory.finished holds: duration 600000 and
        // position 580000 leave 20000 ms, within min(60000, 30000), so it counts; an unknown
        // duration of 0 never counts.
        try {
            next.put(new JSONObject().put("name", entry.name).put("group", entry.group)
                    .put("url", entry.url).put("logo", entry.logo).put("position", at)
                    .put("duration", known).put("live", live)
                    .put("completed", !live && (completed || PlaybackHistory.finished(at, known)))
                    .put("time", System.currentTimeMillis()));
        } catch (JSONException ignored) {
            return;
        }
        JSONArray stored = read(prefs);
        // Old items fill in behind the new one until the array holds LIMIT, so the oldest beyond
        // that are dropped; entries that are not objects are dropped too.
        for (int i = 0; i < stored.length() && next.length() < LIMIT; i++) {
            JSONObject old = stored.optJSONObject(i);
            if (old != null && !entry.url.equals(old.optString("url"))) next.put(old);
        }
        prefs.edit().putString(key(prefs), next.toString()).apply();
    }

    static List<Item> all(SharedPreferences prefs) {
        List<Item> items = new ArrayList<>();
        JSONArray stored = read(prefs);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            if (item == null || item.optString("url").isEmpty()) continue;
            items.add(new Item(new PlaylistParser.Entry(item.optString("name"), item.optString("group"),
                    item.optString("url"), item.optString("logo")), item.optLong("position"),
                    item.optLong("duration"), item.optBoolean("live"), item.optBoolean("completed")));
        }
        return items;
    }

    /**
     * Unfinished on-demand titles that still have a resume point, so clearing PlaybackHistory
     * empties this list while the history keeps its items.
     */
    static List<Item> continuing(SharedPreferences prefs) {
        List<Item> items = new ArrayList<>();
        for (Item item : all(prefs)) {
            if (!item.live && !item.completed && PlaybackHistory.position(prefs, item.entry.url) > 0) items.add(item);
        }
        return items;
    }

    /**
     * Sources with the same playlist_url share one list, and the key holds the URL's hash rather
     * than the URL itself.
     */
    private static String key(SharedPreferences prefs) {
        return "watch_" + PlaybackHistory.identity(prefs.getString("playlist_url", ""));
    }

    /**
     * A missing key reads as empty; a value that is not valid JSON or not a string also reads as
     * empty, and the next save then overwrites it.
     */
    private static JSONArray read(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString(key(prefs), "[]"));
        } catch (JSONException | ClassCastException ignored) {
            return new JSONArray();
        }
    }
}
