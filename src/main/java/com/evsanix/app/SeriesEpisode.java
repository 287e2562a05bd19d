package com.evsanix.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Series title, season and episode read from an entry name such as "Show S02E05". */
final class SeriesEpisode {
    // S02E05, S02 E05, T02E05, S02.E05, S02-EP05 and 2x05, not inside a longer word.
    private static final Pattern MARKER = Pattern.compile(
            "(?i)(?<![\\p{L}\\p{N}])(?:[ST](\\d{1,3})\\s*[._-]?\\s*EP?(\\d{1,4})|(\\d{1,2})x(\\d{1,3}))(?![\\p{L}\\p{N}])");
    private static final String SEPARATORS = "[\\s._|:()\\[\\]-]+";

    final String title;
    final int season, episode;
    final boolean identified;

    private SeriesEpisode(String title, int season, int episode, boolean identified) {
        this.title = title;
        this.season = season;
        this.episode = episode;
        this.identified = identified;
    }

    /**
     * The title is the text before the marker; text after it (an episode title) is dropped. A
     * name without a marker is its own title, season 1, episode 0.
     */
    static SeriesEpisode of(String name) {
        Matcher found = MARKER.matcher(name);
        if (!found.find()) return new SeriesEpisode(name.trim(), 1, 0, false);
        String title = name.substring(0, found.start()).replaceFirst(SEPARATORS + "$", "").trim();
        if (title.isEmpty()) title = name.substring(found.end()).replaceFirst("^" + SEPARATORS, "").trim();
        boolean letters = found.group(1) != null;
        return new SeriesEpisode(title,
                Integer.parseInt(letters ? found.group(1) : found.group(3)),
                Integer.parseInt(letters ? found.group(2) : found.group(4)), true);
    }

    static String titleKey(PlaylistParser.Entry entry) {
        return titleKey(of(entry.name));
    }

    static String titleKey(SeriesEpisode episode) {
        return SearchText.key(episode.title);
    }
}
