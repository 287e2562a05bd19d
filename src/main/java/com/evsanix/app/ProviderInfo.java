/*
 * Fetches provider metadata over the server's API address: movie and series details, series
 * episode lists and short programme guides. Every request goes through json(), which serves a
 * cached copy named by the SHA-256 of the URL when it is fresh, small enough and parseable.
 * Otherwise json() downloads the body, checks that it parses, stores it through a temp file and
 * rename, and then trim() shrinks the directory back under its size limit. Series requests use the
 * entry's own URL id when FastCatalog.series accepts the entry, or else match its title against
 * the full get_series catalog. details() also records genre and plot per entry URL in a per-server
 * recommendation index, and all reads and writes of that index hold the class lock.
 */
package com.evsanix.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ProviderInfo {
    /**
     * Cache freshness windows in milliseconds: 24 hours for catalog and info responses, one minute
     * for guide data.
     */
    private static final long LIST_MAX_AGE = 24L * 60L * 60L * 1000L;
    private static final long EPG_MAX_AGE = 60L * 1000L;
    /**
     * Limit for the whole directory, checked by trim() after each write; recommendation index and
     * leftover temp files count toward it too.
     */
    private static final long TOTAL_MAX_BYTES = 48L * 1024L * 1024L;
    /**
     * A larger index is ignored on read, so the next remember() starts over from an empty map.
     */
    private static final long RECOMMENDATION_INDEX_MAX_BYTES = 2L * 1024L * 1024L;
    /**
     * Upper bound on index entries, counting the entry being written.
     */
    private static final int MAX_RECOMMENDATION_ENTRIES = 300;
    private final File directory;

    /**
     * Each field holds the first usable value among its candidate keys as chosen by value(), or an
     * empty string, so none is null.
     */
    public static final class Details {
        public final String plot;
        public final String cast;
        public final String director;
        public final String genre;
        public final String date;
        public final String duration;
        public final String rating;
        public final String cover;
        public final String backdrop;

        Details(JSONObject info) {
            plot = value(info, "plot", "description");
            cast = value(info, "cast", "actors");
            director = value(info, "director");
            genre = value(info, "genre");
            date = value(info, "releasedate", "releaseDate", "release_date");
            duration = value(info, "duration");
            rating = value(info, "rating");
            cover = value(info, "movie_image", "cover", "stream_icon");
            // backdrop_path may be an array, in which case its first element is used, or a single
            // string or number.
            final JSONArray backdrops = info.optJSONArray("backdrop_path");
            backdrop = backdrops == null ? value(info, "backdrop_path") : backdrops.optString(0, "");
        }

        /**
         * Because no field is null, the joined text is empty only when every field is empty.
         */
        public boolean empty() {
            return (plot + cast + director + genre + date + duration + rating + cover + backdrop).isEmpty();
        }
    }

    /**
     * Guide rows may carry base64 text, which decode() turns into text only when the result looks
     * like plain text; timestamps arrive in seconds and are stored in milliseconds.
     */
    public static final class Programme {
        public final String title;
        public final String description;
        public final long start;
        public final long end;

        Programme(JSONObject item) {
            title = decode(value(item, "title"));
            description = decode(value(item, "description"));
            start = item.optLong("start_timestamp", 0L) * 1000L;
            // stop_timestamp is preferred and end_timestamp is the fallback; a missing value gives
            // 0, which epg() filters out.
            end = item.optLong("stop_timestamp", item.optLong("end_timestamp", 0L)) * 1000L;
        }
    }

    public ProviderInfo(File directory) {
        this.directory = directory;
    }

    public Details details(String server, PlaylistParser.Entry entry) throws IOException {
        final String api = AccessValidator.apiAddress(server);
        final String id = streamId(entry.url);
        // Without an API address or a numeric id in the entry URL, all-empty details are returned
        // and nothing is remembered.
        if (api == null || id.isEmpty()) return new Details(new JSONObject());
        final JSONObject root;
        // Kind 1 uses get_vod_info with the URL id; every other kind is handled as a series.
        if (ContentKind.of(entry) == 1) {
            final String payload = json(api + "&action=get_vod_info&vod_id=" + id, LIST_MAX_AGE, 4 * 1024 * 1024);
            root = new JSONObjectSafe(payload).object;
        } else {
            final String seriesId;
            if (FastCatalog.series(entry)) {
                seriesId = id;
            } else {
                final String catalog = json(api + "&action=get_series", LIST_MAX_AGE, 24 * 1024 * 1024);
                seriesId = seriesId(new JSONObjectSafe(catalog).array, entry);
            }
            // No match, or a title matching two different series, yields empty details.
            if (seriesId.isEmpty()) return new Details(new JSONObject());
            final String payload = json(api + "&action=get_series_info&series_id=" + seriesId,
                    LIST_MAX_AGE, 8 * 1024 * 1024);
            root = new JSONObjectSafe(payload).object;
        }
        // A response with no info object still produces empty details, and these are remembered as
        // well.
        final JSONObject info = root.optJSONObject("info");
        final Details details = new Details(info == null ? new JSONObject() : info);
        remember(server, entry, details);
        return details;
    }

    /**
     * Builds playable entries from get_series_info, one per valid episode, named after the series
     * title with an SxxEyy suffix and sorted by season and episode.
     */
    public List<PlaylistParser.Entry> episodes(String server, PlaylistParser.Entry entry) throws IOException {
        final String api = AccessValidator.apiAddress(server);
        if (api == null) return Collections.emptyList();
        final String seriesId;
        if (FastCatalog.series(entry)) {
            seriesId = streamId(entry.url);
        } else {
            final String catalog = json(api + "&action=get_series", LIST_MAX_AGE, 24 * 1024 * 1024);
            seriesId = seriesId(new JSONObjectSafe(catalog).array, entry);
        }
        if (seriesId.isEmpty()) return Collections.emptyList();
        final String seriesTitle = SeriesEpisode.of(entry.name).title;
        final String payload = json(api + "&action=get_series_info&series_id=" + seriesId,
                LIST_MAX_AGE, 16 * 1024 * 1024);
        final JSONObject info = new JSONObjectSafe(payload).object;
        final JSONObject seasons = info.optJSONObject("episodes");
        final List<PlaylistParser.Entry> episodes = new ArrayList<>();
        if (seasons == null) return episodes;
        try {
            final String base = entry.url.substring(0, entry.url.lastIndexOf('/') + 1);
            Iterator<String> seasonKeys = seasons.keys();
            while (seasonKeys.hasNext()) {
                String season = seasonKeys.next();
                JSONArray items = seasons.optJSONArray(season);
                if (items == null) continue;
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    String episodeId = item.optString("id");
                    String extension = item.optString("container_extension", "mp4");
                    // Only a numeric id and a 2 to 5 character alphanumeric extension are put into
                    // the built URL; other rows are skipped.
                    if (!episodeId.matches("[0-9]+") || !extension.matches("[A-Za-z0-9]{2,5}")) continue;
                    int seasonNumber;
                    // Season keys that are not integers count as season 1.
                    try {
                        seasonNumber = Integer.parseInt(season);
                    } catch (Exception ignored) {
                        seasonNumber = 1;
                    }
                    // Without episode_num, the 1-based position in the season array is used, e.g.
                    // index 4 becomes episode 5.
                    int episodeNumber = item.optInt("episode_num", i + 1);
                    // Season 2, episode 5 of "Show" gives "Show S02E05"; Locale.ROOT keeps the
                    // digits ASCII.
                    String episodeName = seriesTitle + String.format(Locale.ROOT,
                            " S%02dE%02d", seasonNumber, episodeNumber);
                    episodes.add(new PlaylistParser.Entry(episodeName, entry.group,
                            base + episodeId + "." + extension,
                            episodeArtwork(item, api, entry.logo)));
                }
            }
        } catch (RuntimeException exception) {
            // Runtime failures while walking the payload surface as IOException, the only checked
            // failure callers must handle.
            throw new IOException("Episódios inválidos", exception);
        }
        // Ordering comes from SeriesEpisode.of reading the generated names back, not from the
        // order of the season keys.
        episodes.sort((first, second) -> {
            SeriesEpisode left = SeriesEpisode.of(first.name);
            SeriesEpisode right = SeriesEpisode.of(second.name);
            return left.season == right.season ? Integer.compare(left.episode, right.episode)
                    : Integer.compare(left.season, right.season);
        });
        return episodes;
    }

    /**
     * Unlike episodes(), the series id always comes from matching the title against the catalog;
     * the input list is returned as is when empty or when no series matches.
     */
    List<PlaylistParser.Entry> withEpisodeArtwork(String server, PlaylistParser.Entry entry,
                                                 List<PlaylistParser.Entry> episodes) throws IOException {
        if (episodes.isEmpty()) return episodes;
        final String api = AccessValidator.apiAddress(server);
        if (api == null) return episodes;
        final String catalog = json(api + "&action=get_series", LIST_MAX_AGE, 24 * 1024 * 1024);
        final String seriesId = seriesId(new JSONObjectSafe(catalog).array, entry);
        if (seriesId.isEmpty()) return episodes;
        final String payload = json(api + "&action=get_series_info&series_id=" + seriesId,
                LIST_MAX_AGE, 16 * 1024 * 1024);
        final JSONObject seasons = new JSONObjectSafe(payload).object.optJSONObject("episodes");
        if (seasons == null) return episodes;
        final Map<String, String> logos = new HashMap<>();
        final Iterator<String> seasonKeys = seasons.keys();
        while (seasonKeys.hasNext()) {
            final JSONArray items = seasons.optJSONArray(seasonKeys.next());
            if (items == null) continue;
            for (int i = 0; i < items.length(); ++i) {
                final JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // An empty fallback keeps episodes without their own artwork out of the map; a
                // repeated id keeps the last artwork seen.
                final String logo = episodeArtwork(item, api, "");
                if (!logo.isEmpty()) logos.put(item.optString("id"), logo);
            }
        }
        final List<PlaylistParser.Entry> result = new ArrayList<>(episodes.size());
        for (PlaylistParser.Entry episode : episodes) {
            // Episodes are matched by the numeric id in their URL, and entries with no artwork
            // stay unchanged.
            final String logo = logos.get(streamId(episode.url));
            result.add(logo == null ? episode : new PlaylistParser.Entry(episode.name,
                    episode.group, episode.url, logo));
        }
        return result;
    }

    /**
     * Artwork fields inside the nested info object win over those on the episode row itself.
     */
    private static String episodeArtwork(JSONObject item, String api, String fallback) {
        final JSONObject info = item.optJSONObject("info");
        String raw = info == null ? "" : value(info, "movie_image", "still_path", "cover", "stream_icon");
        if (raw.isEmpty()) raw = value(item, "movie_image", "still_path", "cover", "stream_icon");
        if (raw.isEmpty()) return fallback;
        try {
            final URI resolved = URI.create(api).resolve(raw);
            return resolved.getHost() != null && ("https".equalsIgnoreCase(resolved.getScheme())
                    || "http".equalsIgnoreCase(resolved.getScheme())) ? resolved.toString() : fallback;
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Reads the per-server index of genre and plot keyed by entry URL; a missing or unreadable
     * file gives an empty map.
     */
    public Map<String, Recommendations.Description> recommendationMetadata(String server) {
        final Map<String, Recommendations.Description> result = new HashMap<>();
        synchronized (ProviderInfo.class) {
            try {
                final File index = new File(directory, "recommend-" + hash(server) + ".json");
                if (index.length() > RECOMMENDATION_INDEX_MAX_BYTES) return result;
                final JSONObject root = new JSONObject(readCache(index));
                final Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    final String url = keys.next();
                    // A malformed item throws here, ending the read with the entries gathered so
                    // far.
                    final JSONObject item = root.getJSONObject(url);
                    result.put(url, new Recommendations.Description(
                            item.optString("genre"), item.optString("plot")));
                }
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Rewrites the whole index: earlier entries except this URL, then this entry; the class lock
     * is reentrant, so the nested read inside it does not block.
     */
    private void remember(String server, PlaylistParser.Entry entry, Details details) {
        synchronized (ProviderInfo.class) {
            try {
                final Map<String, Recommendations.Description> existing =
                        recommendationMetadata(server);
                final JSONObject root = new JSONObject();
                int inserted = 0;
                for (Map.Entry<String, Recommendations.Description> item : existing.entrySet()) {
                    if (item.getKey().equals(entry.url)) continue;
                    // The post-increment check keeps at most 299 earlier entries, leaving room for
                    // the new one; which entries are dropped follows HashMap iteration order, not
                    // age.
                    if (inserted++ >= MAX_RECOMMENDATION_ENTRIES - 1) break;
                    root.put(item.getKey(), new JSONObject()
                            .put("genre", item.getValue().genre)
                            .put("plot", item.getValue().plot));
                }
                root.put(entry.url, new JSONObject()
                        .put("genre", details.genre)
                        .put("plot", details.plot.length() > 4_000
                                ? details.plot.substring(0, 4_000) : details.plot));
                if (!directory.isDirectory() && !directory.mkdirs()) return;
                final File next = File.createTempFile("recommend-", ".tmp", directory);
                try (FileOutputStream output = new FileOutputStream(next)) {
                    output.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
                final File target = new File(directory, "recommend-" + hash(server) + ".json");
                // If the rename fails, the temp file is deleted and the old index stays in place.
                if (!next.renameTo(target)) next.delete();
                trim();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Requests up to eight guide rows and keeps those with a title, a start, an end after the
     * start, and an end after afterMillis, sorted by start time.
     */
    public List<Programme> epg(String server, PlaylistParser.Entry entry, long afterMillis) throws IOException {
        final String api = AccessValidator.apiAddress(server);
        final String id = streamId(entry.url);
        if (api == null || id.isEmpty()) return Collections.emptyList();
        final String url = api + "&action=get_short_epg&stream_id=" + id + "&limit=8";
        final String payload = json(url, EPG_MAX_AGE, 2 * 1024 * 1024);
        // A response that is a top-level array leaves the object empty, so no rows are read.
        final JSONArray rows = new JSONObjectSafe(payload).object.optJSONArray("epg_listings");
        final List<Programme> result = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.length(); ++i) {
                JSONObject item = rows.optJSONObject(i);
                if (item == null) continue;
                Programme programme = new Programme(item);
                if (!programme.title.isEmpty() && programme.start > 0L
                        && programme.end > programme.start && programme.end > afterMillis) {
                    result.add(programme);
                }
            }
        }
        result.sort(Comparator.comparingLong(item -> item.start));
        return result;
    }

    /**
     * Returns the last path segment without its extension when it is all digits: ".../123.ts"
     * gives "123" and ".../abc.mp4" gives "".
     */
    static String streamId(String url) {
        try {
            final String path = URI.create(url).getPath();
            final String name = path.substring(path.lastIndexOf('/') + 1)
                    .replaceFirst("\\.[^.]+$", "");
            return name.matches("[0-9]+") ? name : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Tries an exact normalised title match first, and only if nothing matches, a match with
     * repeated years collapsed.
     */
    static String seriesId(JSONArray rows, PlaylistParser.Entry entry) {
        String title = key(SeriesEpisode.of(entry.name).title);
        String match = matchSeries(rows, title, false);
        if (!match.isEmpty()) return match.equals("ambiguous") ? "" : match;
        match = matchSeries(rows, title, true);
        return match.equals("ambiguous") ? "" : match;
    }

    private static String matchSeries(JSONArray rows, String title, boolean ignoreYears) {
        if (ignoreYears) title = withoutRepeatedYears(title);
        String match = "";
        for (int i = 0; i < rows.length(); ++i) {
            JSONObject item = rows.optJSONObject(i);
            if (item == null) continue;
            String candidate = key(value(item, "name"));
            if (ignoreYears) candidate = withoutRepeatedYears(candidate);
            if (!candidate.equals(title)) continue;
            String id = value(item, "series_id");
            if (!id.matches("[0-9]+")) continue;
            // Two rows with the same name but different numeric ids give the "ambiguous" marker;
            // repeated rows with one id do not.
            if (!match.isEmpty() && !match.equals(id)) return "ambiguous";
            match = id;
        }
        return match;
    }

    // Collapses a trailing year repeated in parentheses, e.g. "Show 2020 (2020)" -> "Show 2020".
    private static String withoutRepeatedYears(String value) {
        // The lookbehind keeps a longer digit run such as 12020 from matching, and the
        // backreference leaves "Show 2020 (2021)" unchanged.
        return value.replaceAll(
                "(?<![0-9])((?:19|20)[0-9]{2})(?:\\s*\\(\\1\\))+$", "$1");
    }

    private static String key(String value) {
        // NFKC folds compatibility characters, and then spacing and case are evened out, e.g. "
        // The  Office " becomes "the office".
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Names are tried in priority order; only strings and numbers count, and blank, "null" and
     * "N/A" are treated as missing, while the number 0 gives "0".
     */
    static String value(JSONObject item, String... names) {
        for (String name : names) {
            Object value = item.opt(name);
            if (value instanceof String || value instanceof Number) {
                String text = value.toString().trim();
                if (!text.isEmpty() && !text.equals("null") && !text.equals("N/A")) return text;
            }
        }
        return "";
    }

    static String decode(String value) {
        // Only text in the base64 alphabet whose length is a multiple of four is tried; ordinary
        // words can pass this test, so the decoded text is checked next.
        if (value.isEmpty() || !value.matches("[A-Za-z0-9+/]+={0,2}") || value.length() % 4 != 0) {
            return value;
        }
        try {
            final String decoded = new String(Base64.decode(value, Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            // Invalid UTF-8 shows up as replacement characters, which means the input was not
            // encoded text.
            if (decoded.indexOf('\uFFFD') >= 0) return value;
            // Any control character other than newline, carriage return or tab rejects the decoded
            // text.
            for (char character : decoded.toCharArray()) {
                if (Character.isISOControl(character)
                        && character != '\n' && character != '\r' && character != '\t') {
                    return value;
                }
            }
            return decoded;
        } catch (IllegalArgumentException ignored) {
            return value;
        }
    }

    /**
     * Returns a response body that parses as JSON, from the cache or the network, and throws
     * IOException when the fetched body does not parse.
     */
    private String json(String url, long maxAge, int maxBytes) throws IOException {
        final File file = new File(directory, hash(url) + ".json");
        final long now = System.currentTimeMillis();
        // A hit needs a modification time not in the future, an age under maxAge and a size within
        // maxBytes; a cached file that fails to parse is fetched again.
        if (file.isFile() && file.lastModified() <= now && now - file.lastModified() < maxAge
                && file.length() <= maxBytes) {
            try {
                final String payload = readCache(file);
                new JSONObjectSafe(payload);
                return payload;
            } catch (IOException ignored) {}
        }
        String payload;
        // The request gets a 25 second control, and the reader buffers the whole body as UTF-8.
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(25_000L)) {
            payload = NetworkClient.read(url, maxBytes, control, (input, type, finalUrl) -> {
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            });
        }
        // Checked before caching, so a body that does not parse is never written.
        new JSONObjectSafe(payload);
        // If the directory cannot be created, the payload is still returned, just uncached.
        if (!directory.isDirectory() && !directory.mkdirs()) return payload;
        try {
            final File next = File.createTempFile("info-", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(next)) {
                output.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            if (!next.renameTo(file)) next.delete();
            trim();
        } catch (IOException ignored) {}
        return payload;
    }

    /**
     * Reads a whole file as UTF-8 with no size cap; callers check the length first.
     */
    private static String readCache(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }

    /**
     * Deletes files from the oldest modification time up until the total is at most 48 MiB; a file
     * that fails to delete still counts toward the total.
     */
    private void trim() {
        final File[] files = directory.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0L;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= TOTAL_MAX_BYTES) return;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    /**
     * Gives the SHA-256 digest as 64 lowercase hex characters, used to name cache and index files.
     */
    static String hash(String value) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder();
            for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.toString();
        } catch (Exception exception) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Parses the first JSON value in a payload; an object or array fills the matching field, and
     * the other stays empty.
     */
    private static final class JSONObjectSafe {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();

        JSONObjectSafe(String payload) throws IOException {
            try {
                final Object value = new JSONTokener(payload).nextValue();
                if (value instanceof JSONObject) object = (JSONObject) value;
                else if (value instanceof JSONArray) array = (JSONArray) value;
                else throw new JSONException("body");
            } catch (JSONException exception) {
                throw new IOException("Formato de informações inválido.");
            }
        }
    }
}
