package com.evsanix.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an M3U playlist into entries.
 */
final class PlaylistParser {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    private PlaylistParser() {}

    /**
     * Reads "#EXTINF:-1 tvg-logo="…" group-title="…",Name" followed by the stream URL. The name
     * falls back to tvg-name, then to the URL; the group to "Sem categoria" and the logo to "".
     * Returns how many entries were handed on.
     */
    static long parse(InputStream input, EntryConsumer consumer) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String info = null;
        long count = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                info = line;
            } else if (!line.startsWith("#")) {
                consumer.accept(entry(info, line));
                count++;
                info = null;
            }
        }
        return count;
    }

    private static Entry entry(String info, String url) {
        String name = "", group = "", logo = "", title = "";
        if (info != null) {
            Matcher attributes = ATTRIBUTE.matcher(info);
            while (attributes.find()) {
                if (attributes.group(1).equals("group-title")) group = attributes.group(2).trim();
                else if (attributes.group(1).equals("tvg-logo")) logo = attributes.group(2).trim();
                else if (attributes.group(1).equals("tvg-name")) title = attributes.group(2).trim();
            }
            // The name follows the first comma outside quoted attribute values.
            boolean quoted = false;
            for (int i = 0; i < info.length(); i++) {
                char c = info.charAt(i);
                if (c == '"') quoted = !quoted;
                else if (c == ',' && !quoted) { name = info.substring(i + 1).trim(); break; }
            }
        }
        if (name.isEmpty()) name = title.isEmpty() ? url : title;
        return new Entry(name, group.isEmpty() ? "Sem categoria" : group, url, logo);
    }

    /** Receives each entry as it is read. */
    interface EntryConsumer {
        void accept(Entry entry) throws java.io.IOException;
    }

    /** One playlist item. The url is its identity. */
    static final class Entry {
        final String name, group, url, logo;

        Entry(String name, String group, String url, String logo) {
            this.name = name;
            this.group = group;
            this.url = url;
            this.logo = logo == null ? "" : logo;
        }
    }
}
