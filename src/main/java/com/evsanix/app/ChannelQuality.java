/*
 * Removes quality tags such as HD, 4K, 1080p, 60 fps and superscript marks from channel names,
 * then drops brackets left empty and separators at the edges. If nothing remains, the trimmed
 * original is returned.
 */
package com.evsanix.app;

import java.util.regex.Pattern;

/** Channel names without the quality tags providers add ("ESPN FHD", "Globo [HD]"). */
final class ChannelQuality {
    private static final Pattern TAGS = Pattern.compile(
            "(?i)(?<![\\p{L}\\p{N}])(?:full\\s*hd|fhd|uhd|hd|sd|4k|8k|hevc|h\\.?26[45]|\\d{2,3}\\s*fps|\\d{3,4}p)(?![\\p{L}\\p{N}])|[²³¹ᴴᴰ]+");
    private static final Pattern EMPTY_BRACKETS = Pattern.compile("\\(\\s*\\)|\\[\\s*]|\\{\\s*}");

    private ChannelQuality() {}

    static String name(String raw) {
        String clean = EMPTY_BRACKETS.matcher(TAGS.matcher(raw).replaceAll(" ")).replaceAll(" ");
        clean = clean.replaceAll("\\s+", " ").replaceAll("^[\\s|:-]+|[\\s|:-]+$", "");
        return clean.isEmpty() ? raw.trim() : clean;
    }
}
