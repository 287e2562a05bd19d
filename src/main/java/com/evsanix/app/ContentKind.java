package com.evsanix.app;

import java.util.Locale;

/** Kind of an entry: 1 movie, 2 series (card or episode), 3 live channel. */
final class ContentKind {
    private ContentKind() {}

    /**
     * Xtream paths name the kind (/movie/, /series/, /live/). Other addresses count as live unless
     * they end in a video file, which is a series episode when its name carries one.
     */
    static int of(PlaylistParser.Entry entry) {
        String path = entry.url;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        path = path.toLowerCase(Locale.ROOT);
        if (path.contains("/series/")) return 2;
        if (path.contains("/movie/")) return 1;
        if (path.contains("/live/")) return 3;
        if (!path.matches(".*\\.(mp4|mkv|avi|mov|m4v|wmv|flv|webm|mpg|mpeg|divx)$")) return 3;
        return SeriesEpisode.of(entry.name).identified ? 2 : 1;
    }

    static String label(int kind) {
        return kind == 1 ? "Filme" : kind == 2 ? "Série" : "Ao vivo";
    }

    static String title(int kind) {
        return kind == 1 ? "Filmes" : kind == 2 ? "Séries" : "Canais";
    }
}
