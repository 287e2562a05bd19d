/*
 * Builds a short catalog of live channels, movies and series from a source address by querying its
 * JSON API, instead of parsing a full playlist. `read` starts one `load` task per content type on
 * a three-thread pool. It then streams their results to the consumer in live, movie, series order
 * on the calling thread. Each `load` fetches the category names, then the items, and turns every
 * item with a numeric id into a `PlaylistParser.Entry`. Each entry's playback URL is rebuilt from
 * the source's host, path and credentials. Series URLs carry a marker suffix that `series` later
 * checks.
 */
package com.evsanix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class FastCatalog {
    /**
     * True only for URLs built by `load` for the series type, whose marker suffix is appended
     * last.
     */
    static boolean series(PlaylistParser.Entry entry) { return entry.url.endsWith("?evsanix_series=1"); }

    /**
     * Fails early when `AccessValidator.apiAddress` yields no API address. All three requests run
     * in parallel, but results are delivered in array order, so movies are consumed only after
     * every live entry. Any failure, including a timeout, an interrupted wait or an exception from
     * the consumer, is rethrown as one `IOException`. Entries already handed to the consumer stay
     * delivered.
     */
    static long read(String source, PlaylistParser.EntryConsumer consumer, NetworkClient.RequestControl control) throws IOException {
        String api = AccessValidator.apiAddress(source);
        if (api == null) throw new IOException("Fonte inválida");
        ExecutorService pool = Executors.newFixedThreadPool(3);
        List<Future<List<PlaylistParser.Entry>>> futures = new ArrayList<>();
        long count = 0;
        try {
            for (String type : new String[]{"live", "movie", "series"}) futures.add(pool.submit(() -> load(api, source, type)));
            // Each wait is capped at 18 seconds from the moment that future is reached. A later
            // type may already have finished while an earlier one is still being consumed.
            for (Future<List<PlaylistParser.Entry>> future : futures) for (PlaylistParser.Entry entry : future.get(18, TimeUnit.SECONDS)) {
                control.progress();
                consumer.accept(entry);
                count++;
            }
        } catch (Exception exception) {
            throw new IOException("Não foi possível carregar o catálogo resumido da fonte.", exception);
        } finally {
            // Cancelling every future and then calling `shutdownNow` interrupts loads still
            // running after an error, so no pool thread outlives the call.
            for (Future<List<PlaylistParser.Entry>> future : futures) future.cancel(true);
            pool.shutdownNow();
        }
        return count;
    }

    /**
     * Buffers the whole response in memory and decodes it as UTF-8, with a 48 MiB limit passed to
     * `readNative`.
     */
    private static String json(String url, NetworkClient.RequestControl control) throws IOException {
        return NetworkClient.readNative(url, 48L * 1024 * 1024, control, (input, contentType, finalUrl) -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        });
    }

    /**
     * Runs on a pool thread with its own 18-second request control, which the try block closes
     * when the type is done. Movies use the "vod" action name, so a movie load asks for
     * `get_vod_categories` and then `get_vod_streams`, while series use `get_series`.
     */
    private static List<PlaylistParser.Entry> load(String api, String server, String type) throws Exception {
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(18_000)) {
            String categoryAction = type.equals("movie") ? "vod" : type;
            Map<String, String> categories = new HashMap<>();
            // Appending "&action=..." relies on the API address already carrying a query string.
            JSONArray categoryItems = new JSONArray(json(api + "&action=get_" + categoryAction + "_categories", control));
            for (int i = 0; i < categoryItems.length(); i++) {
                JSONObject item = categoryItems.optJSONObject(i);
                // Maps category id to its name, with "Sem categoria" used when an item has no
                // name. Non-object array elements are skipped.
                if (item != null) categories.put(item.optString("category_id"), item.optString("category_name", "Sem categoria"));
            }
            String action = type.equals("series") ? "get_series" : "get_" + categoryAction + "_streams";
            JSONArray items = new JSONArray(json(api + "&action=" + action, control));
            URI uri = URI.create(server);
            String path = uri.getRawPath();
            int slash = path.lastIndexOf('/');
            String base = uri.getScheme() + "://" + uri.getRawAuthority() + path.substring(0, slash);
            String user = "", password = "";
            for (String part : uri.getRawQuery().split("&")) {
                String[] pair = part.split("=", 2);
                // Credentials are copied raw from the query, still percent-encoded, and placed
                // into the path as they are.
                if (pair[0].equals("username")) user = pair[1];
                if (pair[0].equals("password")) password = pair[1];
            }
            List<PlaylistParser.Entry> entries = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString(type.equals("series") ? "series_id" : "stream_id");
                // Items whose id is missing or not all digits are dropped, so every URL ends in a
                // numeric id.
                if (!id.matches("[0-9]+")) continue;
                String ext = type.equals("live") ? "m3u8" : item.optString("container_extension", "mp4");
                // Live streams always use m3u8. Otherwise the item's extension is used, but an
                // empty or odd value such as "" or "m3u8?x" falls back to "mp4". The default in
                // `optString` only covers a missing key.
                if (!ext.matches("[A-Za-z0-9]{2,5}")) ext = "mp4";
                entries.add(new PlaylistParser.Entry(item.optString("name", "Sem título"),
                        categories.getOrDefault(item.optString("category_id"), type.equals("series") ? "Séries" : type.equals("movie") ? "Filmes" : "Canais"),
                        base + "/" + type + "/" + user + "/" + password + "/" + id + "." + ext + (type.equals("series") ? "?evsanix_series=1" : ""),
                        item.optString(type.equals("series") ? "cover" : "stream_icon", "")));
            }
            return entries;
        }
    }
}
