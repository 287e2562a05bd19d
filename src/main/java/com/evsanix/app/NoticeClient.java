/*
 * Fetches the notices for an access code from the panel and turns their JSON into Notice values.
 * It also writes them back to the same JSON shape for caching. Each Notice records its own
 * dismissal in SharedPreferences. Callers go through the swappable fetcher, whose default builds
 * the panel URL, reads a bounded response and hands its text to parse; encode is parse's inverse.
 */
package com.evsanix.app;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operator's notices for an access code, as the panel serves them and as MainActivity caches
 * them: {"notices":[{"id","title","message"}]}.
 */
final class NoticeClient {
    interface Fetcher { List<Notice> fetch(String code) throws IOException; }

    /**
     * Not final, so another Fetcher can replace the network fetch; it starts as fetch below.
     */
    static Fetcher fetcher = NoticeClient::fetch;

    static final class Notice {
        final String id;
        final String title;
        final String message;

        Notice(String id, String title, String message) { this.id = id; this.title = title; this.message = message; }

        boolean dismissed(SharedPreferences prefs, String code) { return prefs.getBoolean(key(code), false); }

        void dismiss(SharedPreferences prefs, String code) { prefs.edit().putBoolean(key(code), true).apply(); }

        /**
         * Dismissals are kept per access code; a notice without an id is known by its text.
         */
        private String key(String code) {
            // The newline keeps title "ab" with message "c" apart from title "a" with message "bc"
            // before hashing.
            String name = id.isEmpty() ? Integer.toHexString((title + "\n" + message).hashCode()) : id;
            // With id "a1" and code "ABC" the key is "notice_dismissed:ABC:a1".
            return "notice_dismissed:" + code + ":" + name;
        }
    }

    private NoticeClient() { }

    private static List<Notice> fetch(String code) throws IOException {
        // An empty code asks for the global notices. A malformed stored code is reported as
        // IOException, the only failure the caller handles.
        String suffix;
        try { suffix = code.isEmpty() ? "" : "?code=" + CodeResolver.normalize(code); }
        catch (IllegalArgumentException invalid) { throw new IOException(invalid.getMessage(), invalid); }
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(5000)) {
            // The body is capped at 64 * 1024 = 65,536 bytes and is parsed inside the callback,
            // before try-with-resources closes the control.
            return NetworkClient.readNative(CodeResolver.PANEL + "/api/notices" + suffix, 64 * 1024, control, (stream, type, finalUrl) -> parse(NetworkClient.text(stream, type, finalUrl)));
        }
    }

    static List<Notice> parse(String json) throws IOException {
        try {
            JSONArray items = new JSONObject(json).getJSONArray("notices");
            List<Notice> notices = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                // A missing id becomes "", which key() replaces with the text hash. A missing
                // title or message throws, so one bad item fails the whole list as IOException.
                notices.add(new Notice(item.optString("id"), item.getString("title"), item.getString("message")));
            }
            return notices;
        } catch (JSONException failure) { throw new IOException("Avisos inválidos", failure); }
    }

    static String encode(List<Notice> notices) {
        try {
            JSONArray items = new JSONArray();
            for (Notice notice : notices) {
                items.put(new JSONObject().put("id", notice.id).put("title", notice.title).put("message", notice.message));
            }
            return new JSONObject().put("notices", items).toString();
        } catch (JSONException failure) { throw new IllegalArgumentException(failure); }
    }
}
