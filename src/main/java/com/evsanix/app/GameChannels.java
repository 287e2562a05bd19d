package com.evsanix.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Dates and broadcaster lists of the panel's games of the day. */
final class GameChannels {
    private GameChannels() {}

    /** Today in Brasília time, formatted like the feed's "date", e.g. 2024-06-30. */
    static String day() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return format.format(new Date());
    }

    /** "ESPN, Premiere, espn" gives [ESPN, Premiere]: trimmed, blanks dropped, repeats by search key. */
    static List<String> broadcasters(String channels) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String part : channels.split(",")) {
            String name = part.trim();
            String key = SearchText.key(name);
            if (!key.isEmpty() && seen.add(key)) out.add(name);
        }
        return out;
    }
}
