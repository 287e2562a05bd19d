/*
 * Ranks catalog entries by how many normalized words they share with the entry being watched, and
 * finds the next or the last episode of a series. Text is stripped of accents and lowercased, then
 * split into word sets. Stop words and words of two letters or fewer are dropped, and so are
 * all-digit words. select scores candidates on shared group, genre, plot and title words, keeping
 * one best entry per identity. nextEpisode, lastEpisode and isFinale compare SeriesEpisode parses
 * of entry names by season, then by episode.
 */
package com.evsanix.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class Recommendations {
    /**
     * Splits on any run of characters outside a-z and 0-9, so it only works after normalize has
     * removed accents and lowercased the text; "Ação!" is split as "acao".
     */
    private static final Pattern WORDS = Pattern.compile("[^a-z0-9]+");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "de", "da", "do", "dos", "das", "em", "com", "uma", "para", "que", "por", "the",
            "and", "um", "seu", "sua", "filme", "serie", "series", "filmes", "netflix", "disney", "globoplay", "hbo"));
    /**
     * These words are removed only from group tokens, so broad groups such as quality or language
     * labels add nothing to the category score.
     */
    private static final Set<String> GENERAL_CATEGORIES = new HashSet<>(Arrays.asList(
            "filmes", "series", "movie", "vod", "catalogo", "lancamentos", "recentes", "todos",
            "novidades", "hd", "fhd", "uhd", "hdr", "hevc", "avc", "dublado", "legendado",
            "nacional", "netflix", "disney", "hbo", "globoplay"));

    private Recommendations() {
    }

    /**
     * NFD decomposes accented letters into a base letter plus combining marks, and MARKS then
     * deletes those marks; "Série" becomes "serie". Locale.ROOT keeps lowercasing independent of
     * the device language.
     */
    static String normalize(String value) {
        return MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
    }

    static Set<String> tokens(String value) {
        HashSet<String> out = new HashSet<>();
        for (String token : WORDS.split(normalize(value))) {
            // For "O Poderoso Chefão 2024", this keeps "poderoso" and "chefao". "o" is too short
            // and "2024" is all digits, and the empty piece that split yields for a leading
            // separator is dropped by the length check.
            if (token.length() > 2 && !STOP.contains(token) && !token.matches("[0-9]+")) out.add(token);
        }
        return out;
    }

    /**
     * Entries with the same kind and title key share an identity. select skips entries sharing the
     * current entry's identity and keeps one entry per identity.
     */
    static String identity(PlaylistParser.Entry e) {
        return ContentKind.of(e) + ":" + SeriesEpisode.titleKey(e);
    }

    private static Set<String> categoryTerms(String value) {
        Set<String> out = tokens(value);
        out.removeAll(GENERAL_CATEGORIES);
        return out;
    }

    private static int overlap(Set<String> left, Set<String> right) {
        int out = 0;
        for (String token : left) if (right.contains(token)) out++;
        return out;
    }

    public static final class Description {
        public final String genre;
        public final String plot;

        public Description(String genre, String plot) {
            this.genre = genre;
            this.plot = plot;
        }
    }

    /**
     * Returns at most limit entries, ordered by score from highest. A negative limit gives an
     * empty list. Descriptions are looked up by entry url, and an entry without one is scored on
     * its group and title only.
     */
    public static List<PlaylistParser.Entry> select(PlaylistParser.Entry current, List<PlaylistParser.Entry> catalog, Set<String> hidden, Map<String, Description> descriptions, int limit) {
        Description currentDetails = descriptions.get(current.url);
        Set<String> currentGenre = tokens(currentDetails == null ? "" : currentDetails.genre);
        Set<String> currentPlot = tokens(currentDetails == null ? "" : currentDetails.plot);
        Set<String> currentTitle = tokens(SeriesEpisode.of(current.name).title);
        Set<String> currentCategory = categoryTerms(current.group);
        Map<String, PlaylistParser.Entry> best = new LinkedHashMap<>();
        Map<String, Integer> scores = new HashMap<>();
        String currentId = identity(current);
        for (PlaylistParser.Entry candidate : catalog) {
            // Skips entries of kind 3, entries sharing the current identity, and any identity
            // listed in hidden.
            if (ContentKind.of(candidate) == 3 || identity(candidate).equals(currentId) || hidden.contains(identity(candidate))) continue;
            Description candidateDetails = descriptions.get(candidate.url);
            Set<String> category = categoryTerms(candidate.group);
            Set<String> genre = tokens(candidateDetails == null ? "" : candidateDetails.genre);
            int sharedGenre = overlap(currentGenre, genre);
            // When both entries have genre words but share none, the candidate is dropped
            // outright. If either genre is missing, this filter does not apply.
            if (!currentGenre.isEmpty() && !genre.isEmpty() && sharedGenre == 0) continue;
            // Each shared category word is worth 15. A word in one entry's genre and the other's
            // group is worth 12, and a shared title word is worth 4. One shared category word plus
            // one shared title word gives 19.
            int score = overlap(currentCategory, category) * 15 + overlap(currentGenre, category) * 12 + overlap(currentCategory, genre) * 12 + overlap(currentTitle, tokens(SeriesEpisode.of(candidate.name).title)) * 4;
            if (candidateDetails != null) {
                // Two shared genre words add 50. Shared plot words are capped at 12, so plot adds
                // at most 36.
                score += sharedGenre * 25 + Math.min(12, overlap(currentPlot, tokens(candidateDetails.plot))) * 3;
            }
            if (score <= 0) continue;
            String id = identity(candidate);
            // Keeps the highest-scoring entry per identity. On a tie the earlier catalog entry
            // stays, and LinkedHashMap keeps first-insertion order.
            if (!scores.containsKey(id) || score > scores.get(id)) {
                scores.put(id, score);
                best.put(id, candidate);
            }
        }
        ArrayList<PlaylistParser.Entry> out = new ArrayList<>(best.values());
        // Sorts by score from highest, then by name ignoring case.
        out.sort((left, right) -> {
            int byScore = Integer.compare(scores.get(identity(right)), scores.get(identity(left)));
            return byScore != 0 ? byScore : left.name.compareToIgnoreCase(right.name);
        });
        // Copies the subList view so the returned list is independent of out.
        return new ArrayList<>(out.subList(0, Math.min(Math.max(0, limit), out.size())));
    }

    /**
     * Returns the same-title entry with the smallest season and episode strictly after the current
     * one, or null. If current is S1E5 and the catalog holds S1E7, S2E1 and S1E6, the result is
     * S1E6.
     */
    public static PlaylistParser.Entry nextEpisode(PlaylistParser.Entry current, List<PlaylistParser.Entry> catalog) {
        SeriesEpisode cur = SeriesEpisode.of(current.name); if (!cur.identified) return null;
        PlaylistParser.Entry best = null; SeriesEpisode bestInfo = null;
        for (PlaylistParser.Entry candidate : catalog) {
            SeriesEpisode c = SeriesEpisode.of(candidate.name); if (!c.identified || !SeriesEpisode.titleKey(c).equals(SeriesEpisode.titleKey(cur))) continue;
            boolean later = c.season > cur.season || (c.season == cur.season && c.episode > cur.episode); if (!later) continue;
            if (bestInfo == null || c.season < bestInfo.season || (c.season == bestInfo.season && c.episode < bestInfo.episode)) { best = candidate; bestInfo = c; }
        }
        return best;
    }

    /**
     * Picks the highest season and episode among all identified entries without comparing titles.
     * On a tie the first entry wins.
     */
    static PlaylistParser.Entry lastEpisode(List<PlaylistParser.Entry> catalog) {
        PlaylistParser.Entry best = null; SeriesEpisode bestInfo = null;
        for (PlaylistParser.Entry candidate : catalog) {
            SeriesEpisode c = SeriesEpisode.of(candidate.name); if (!c.identified) continue;
            if (bestInfo == null || c.season > bestInfo.season || (c.season == bestInfo.season && c.episode > bestInfo.episode)) { bestInfo = c; best = candidate; }
        }
        return best;
    }

    /**
     * Because lastEpisode ignores titles, another series with a later season or episode in the
     * catalog makes this false.
     */
    static boolean isFinale(PlaylistParser.Entry current, List<PlaylistParser.Entry> catalog) {
        PlaylistParser.Entry finale = lastEpisode(catalog); if (finale == null) return false;
        SeriesEpisode cur = SeriesEpisode.of(current.name), last = SeriesEpisode.of(finale.name);
        return cur.identified && cur.season == last.season && cur.episode == last.episode && SeriesEpisode.titleKey(cur).equals(SeriesEpisode.titleKey(last));
    }
}
