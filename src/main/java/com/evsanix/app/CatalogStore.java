/*
 * Keeps one source's catalogue as an in-memory index built from a tab-separated file and answers
 * paged, filtered lookups from it. save writes the entries file and then a marker holding the
 * source plus a nanoTime stamp. data() rereads the marker on every call and rebuilds the Data
 * index only when the marker differs from the cached one, so a save through any instance reaches
 * all of them. Data splits entries into cards (one per series), live channels, episode lists,
 * shelves and group names, and every page, collection and recommendation query filters those. All
 * file access and cache updates hold the CACHE lock.
 */
package com.evsanix.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The imported catalogue of one source, kept as two flat files in its directory: entries.tsv
 * (name, group, url, logo per line) and the source marker, written last so an interrupted save
 * reads as no catalogue. Files are read once into memory and shared by every instance on the same
 * directory; nothing stays open.
 */
final class CatalogStore {
    /**
     * PAGE is the number of entries per page, SHELF the most entries on one kind's shelf, and
     * CANDIDATES the cap on recommendation candidates.
     */
    private static final int PAGE = 200, SHELF = 24, CANDIDATES = 1000;
    private static final String ENTRIES = "entries.tsv", SOURCE = "source";
    /**
     * Keyed by the directory's absolute path; read and written only while holding its own monitor,
     * in data() and save().
     */
    private static final Map<String, Data> CACHE = new HashMap<>();
    private final File directory;

    static final class Overview {
        final List<Shelf> shelves;
        /**
         * Keys 0 to 3; key 0 holds every group, and keys 1 to 3 hold the groups that have cards of
         * that kind, each in first-seen order.
         */
        private final Map<Integer, List<String>> categories;

        private Overview(List<Shelf> shelves, Map<Integer, List<String>> categories) {
            this.shelves = shelves;
            this.categories = categories;
        }

        /** Group names in catalogue order; kind 0 lists the groups of every kind. */
        List<String> categories(int kind) {
            // A kind outside 0 to 3 has no key and gets an empty list.
            List<String> names = categories.get(kind);
            return names == null ? Collections.emptyList() : names;
        }
    }

    static final class Shelf {
        final int kind;
        final List<PlaylistParser.Entry> items;

        private Shelf(int kind, List<PlaylistParser.Entry> items) {
            this.kind = kind;
            this.items = items;
        }
    }

    static final class Page {
        final List<PlaylistParser.Entry> entries;
        final long total, offset;

        private Page(List<PlaylistParser.Entry> entries, long total, long offset) {
            this.entries = entries;
            this.total = total;
            this.offset = offset;
        }
    }

    /** A listed entry: one per series, with its kind and search key worked out once. */
    private static final class Card {
        final PlaylistParser.Entry entry;
        final int kind;
        final String key;

        Card(PlaylistParser.Entry entry, int kind) {
            this.entry = entry;
            this.kind = kind;
            key = SearchText.key(entry.name);
        }
    }

    /**
     * Index built once per marker from the full entry list. Every field but collections is filled
     * in the constructor and only read afterwards.
     */
    private static final class Data {
        final String marker;
        final List<Card> cards = new ArrayList<>();
        final List<PlaylistParser.Entry> live = new ArrayList<>();
        /**
         * Keyed by SeriesEpisode.titleKey; each list holds all episodes in file order, including
         * the one that became the card.
         */
        final Map<String, List<PlaylistParser.Entry>> series = new HashMap<>();
        /**
         * Concurrent because collection() fills it lazily from callers, outside the CACHE lock.
         */
        final Map<String, List<Card>> collections = new ConcurrentHashMap<>();
        final Overview overview;

        Data(String marker, List<PlaylistParser.Entry> entries) {
            this.marker = marker;
            Map<Integer, Set<String>> groups = new HashMap<>();
            // Kind 0 collects groups of all kinds; ContentKind.of returns only 1, 2 or 3, so
            // groups.get(kind) is never null below.
            for (int kind = 0; kind <= 3; kind++) groups.put(kind, new LinkedHashSet<>());
            Map<Integer, List<PlaylistParser.Entry>> shelves = new LinkedHashMap<>();
            // The LinkedHashMap keeps the shelves in movie, series, live order.
            for (int kind = 1; kind <= 3; kind++) shelves.put(kind, new ArrayList<>());
            for (PlaylistParser.Entry entry : entries) {
                int kind = ContentKind.of(entry);
                if (kind == 3) live.add(entry);
                if (kind == 2) {
                    // Only the first episode of a series becomes its card.
                    List<PlaylistParser.Entry> episodes = series.get(SeriesEpisode.titleKey(entry));
                    if (episodes != null) {
                        episodes.add(entry);
                        // Skipping here also keeps a later episode out of the groups and the
                        // shelf, so only the first episode's group is listed.
                        continue;
                    }
                    series.put(SeriesEpisode.titleKey(entry), episodes = new ArrayList<>());
                    episodes.add(entry);
                }
                cards.add(new Card(entry, kind));
                groups.get(kind).add(entry.group);
                groups.get(0).add(entry.group);
                // Each shelf takes the first SHELF cards of its kind; with 30 movie cards, the
                // movie shelf holds cards 1 to 24.
                if (shelves.get(kind).size() < SHELF) shelves.get(kind).add(entry);
            }
            List<Shelf> shelfList = new ArrayList<>();
            for (Map.Entry<Integer, List<PlaylistParser.Entry>> shelf : shelves.entrySet()) {
                // A kind with no cards gets no shelf, so the overview has zero to three shelves.
                if (!shelf.getValue().isEmpty()) shelfList.add(new Shelf(shelf.getKey(), Collections.unmodifiableList(shelf.getValue())));
            }
            Map<Integer, List<String>> categories = new HashMap<>();
            for (Map.Entry<Integer, Set<String>> names : groups.entrySet()) {
                categories.put(names.getKey(), Collections.unmodifiableList(new ArrayList<>(names.getValue())));
            }
            overview = new Overview(Collections.unmodifiableList(shelfList), categories);
        }

        /** Cards of a collection, or with key "" the cards a kids profile may see. */
        List<Card> collection(String key) {
            // Each key's list is built once on first use and then shared by every later call.
            return collections.computeIfAbsent(key, ignored -> {
                List<Card> out = new ArrayList<>();
                for (Card card : cards) {
                    if (key.isEmpty() ? Profiles.childSafe(card.entry.name + " " + card.entry.group)
                            : ContentCollection.matches(key, card.entry)) out.add(card);
                }
                return out;
            });
        }
    }

    CatalogStore(File directory) {
        this.directory = directory;
    }

    boolean hasSource(String source) throws IOException {
        String marker = marker();
        // marker() returns only text that contains a newline, so the part before it is the saved
        // source; "src\n12345" compares "src".
        return marker != null && marker.substring(0, marker.indexOf('\n')).equals(source);
    }

    Overview overview() throws IOException {
        return data().overview;
    }

    /**
     * Replaces the stored catalogue. The marker goes first and comes back last, so readers see the
     * old catalogue, none, or the new one.
     */
    Overview save(String source, List<PlaylistParser.Entry> entries) throws IOException {
        // The nanoTime suffix makes each save's marker differ even for the same source, so data()
        // on every instance detects the replacement. The index is built before the lock is taken.
        Data data = new Data(source + "\n" + System.nanoTime(), entries);
        synchronized (CACHE) {
            // Holding the lock keeps data() from reading between the file writes below.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Não foi possível salvar o catálogo.");
            File temp = new File(directory, ENTRIES + ".tmp");
            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8))) {
                for (PlaylistParser.Entry entry : entries) {
                    // field() strips tabs and line breaks so each entry stays one line of exactly
                    // four fields for data() to split.
                    out.write(field(entry.name) + "\t" + field(entry.group) + "\t" + field(entry.url) + "\t" + field(entry.logo) + "\n");
                }
            }
            File marker = new File(directory, SOURCE);
            // With the marker gone, a save that stops before the rename below makes marker()
            // return null, so data() reports no catalogue rather than pairing an old marker with
            // new entries.
            marker.delete();
            if (!temp.renameTo(new File(directory, ENTRIES))) throw new IOException("Não foi possível salvar o catálogo.");
            File markerTemp = new File(directory, SOURCE + ".tmp");
            // Written to a temporary file and renamed, so marker() never reads a half-written
            // marker.
            try (FileOutputStream out = new FileOutputStream(markerTemp)) {
                out.write(data.marker.getBytes(StandardCharsets.UTF_8));
            }
            if (!markerTemp.renameTo(marker)) throw new IOException("Não foi possível salvar o catálogo.");
            // Caching the new index lets the next data() match this marker without rereading the
            // entries file.
            CACHE.put(directory.getAbsolutePath(), data);
        }
        return data.overview;
    }

    Page page(String query, String category, Set<String> onlyUrls, long offset, int kind) throws IOException {
        return page(data().cards, query, null, category, onlyUrls, offset, kind);
    }

    Page channelPage(String query, String category, Set<String> onlyUrls, long offset) throws IOException {
        return page(data().cards, query, null, category, onlyUrls, offset, 3);
    }

    /** Channels that carry any of the broadcasters named in the query ("ESPN, Premiere"). */
    Page broadcastPage(String query, String category, Set<String> onlyUrls, long offset) throws IOException {
        // The empty query matches every card, so only the broadcaster names filter, and at least
        // one of them must match the card's key.
        return page(data().cards, "", GameChannels.broadcasters(query), category, onlyUrls, offset, 3);
    }

    Page collectionPage(String collection, String query, String category, Set<String> onlyUrls, long offset, int kind) throws IOException {
        Data data = data();
        // A null collection pages over all cards.
        return page(collection == null ? data.cards : data.collection(collection), query, null, category, onlyUrls, offset, kind);
    }

    /** Only child-safe entries, within the collection when one is given. */
    Page kidsPage(String collection, String query, String category, Set<String> onlyUrls, long offset, int kind) throws IOException {
        // The child-safe list comes from the lazily built cache; the collection filter below runs
        // again on every call.
        List<Card> cards = data().collection("");
        if (collection != null) {
            List<Card> inside = new ArrayList<>();
            for (Card card : cards) if (ContentCollection.matches(collection, card.entry)) inside.add(card);
            cards = inside;
        }
        return page(cards, query, null, category, onlyUrls, offset, kind);
    }

    List<String> collectionCategories(String collection) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        // Group names in the first-seen order of the collection's cards, without repeats.
        for (Card card : data().collection(collection)) names.add(card.entry.group);
        return new ArrayList<>(names);
    }

    /** Every episode of the entry's series, by season and episode. */
    List<PlaylistParser.Entry> seriesEpisodes(PlaylistParser.Entry entry) throws IOException {
        List<PlaylistParser.Entry> episodes = data().series.get(SeriesEpisode.titleKey(entry));
        if (episodes == null) return new ArrayList<>();
        // Copied before sorting so the shared episode list keeps its file order.
        List<PlaylistParser.Entry> out = new ArrayList<>(episodes);
        out.sort((left, right) -> {
            SeriesEpisode a = SeriesEpisode.of(left.name), b = SeriesEpisode.of(right.name);
            // Season first, then episode: S2E1 sorts after S1E10.
            return a.season != b.season ? Integer.compare(a.season, b.season) : Integer.compare(a.episode, b.episode);
        });
        return out;
    }

    /** Titles of the seed's kind (movies and series for a channel), its own group first. */
    List<PlaylistParser.Entry> recommendationCandidates(PlaylistParser.Entry seed) throws IOException {
        int kind = ContentKind.of(seed);
        List<PlaylistParser.Entry> same = new ArrayList<>(), other = new ArrayList<>();
        for (Card card : data().cards) {
            // Live cards are never candidates; for a live seed every movie and series card passes,
            // and otherwise only cards of the seed's kind pass.
            if (card.kind == 3 || kind != 3 && card.kind != kind) continue;
            (card.entry.group.equals(seed.group) ? same : other).add(card.entry);
        }
        same.addAll(other);
        // Same-group titles come first, so the cap cuts other groups first. The sublist is copied
        // so the result does not keep the full list alive.
        return same.size() > CANDIDATES ? new ArrayList<>(same.subList(0, CANDIDATES)) : same;
    }

    /** The next (+1) or previous (-1) channel in catalogue order, wrapping around; null if none. */
    PlaylistParser.Entry adjacentChannel(PlaylistParser.Entry current, int direction) throws IOException {
        List<PlaylistParser.Entry> live = data().live;
        for (int i = 0; i < live.size(); i++) {
            // Channels are matched by url, and the first one with that url is used.
            if (live.get(i).url.equals(current.url)) {
                // floorMod wraps both ways: with 5 channels, index 4 plus 1 gives 0, and index 0
                // minus 1 gives 4.
                return live.size() < 2 ? null : live.get(Math.floorMod(i + direction, live.size()));
            }
        }
        // Also reached when the current entry's url is not among the live channels.
        return null;
    }

    private static Page page(List<Card> cards, String query, List<String> broadcasters, String category,
                             Set<String> onlyUrls, long offset, int kind) {
        // The query and the broadcaster names go through the same key function as Card.key, so
        // both sides compare alike.
        String words = SearchText.key(query);
        List<String> names = new ArrayList<>();
        if (broadcasters != null) for (String name : broadcasters) names.add(SearchText.key(name));
        List<PlaylistParser.Entry> found = new ArrayList<>();
        for (Card card : cards) {
            // Kind 0 accepts every kind; a null category or onlyUrls turns that filter off.
            if (kind != 0 && card.kind != kind) continue;
            if (category != null && !category.equals(card.entry.group)) continue;
            if (onlyUrls != null && !onlyUrls.contains(card.entry.url)) continue;
            if (!SearchText.matches(card.key, words)) continue;
            if (broadcasters != null && !anyMatch(card.key, names)) continue;
            found.add(card.entry);
        }
        // An offset past the end serves the first page, which tells the caller to start over.
        long served = offset > 0 && offset < found.size() ? offset : 0;
        int from = (int) served;
        // With 450 matches, offset 400 serves entries 400 to 449; offset 450 serves 0 to 199 and
        // reports offset 0.
        return new Page(new ArrayList<>(found.subList(from, Math.min(from + PAGE, found.size()))), found.size(), served);
    }

    private static boolean anyMatch(String key, List<String> names) {
        for (String name : names) if (SearchText.matches(key, name)) return true;
        return false;
    }

    private static String field(String value) {
        return value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** The marker's text, or null when no complete catalogue is stored. */
    private String marker() throws IOException {
        try (InputStream in = new FileInputStream(new File(directory, SOURCE))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the whole marker file, whatever its size.
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            String marker = out.toString("UTF-8");
            // Text without a newline counts as no catalogue, which also lets hasSource cut at the
            // newline.
            return marker.indexOf('\n') < 0 ? null : marker;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    private Data data() throws IOException {
        synchronized (CACHE) {
            String marker = marker();
            if (marker == null) throw new IOException("Nenhum catálogo salvo neste aparelho.");
            Data cached = CACHE.get(directory.getAbsolutePath());
            // An equal marker means the same save, so the cached index is still current.
            if (cached != null && cached.marker.equals(marker)) return cached;
            List<PlaylistParser.Entry> entries = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(directory, ENTRIES)), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The limit -1 keeps trailing empty fields, so an entry with an empty logo
                    // still splits into four parts; lines with any other count are skipped.
                    String[] parts = line.split("\t", -1);
                    if (parts.length == 4) entries.add(new PlaylistParser.Entry(parts[0], parts[1], parts[2], parts[3]));
                }
            }
            Data loaded = new Data(marker, entries);
            CACHE.put(directory.getAbsolutePath(), loaded);
            return loaded;
        }
    }
}
