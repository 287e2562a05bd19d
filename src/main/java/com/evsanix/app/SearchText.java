package com.evsanix.app;

import java.util.regex.Pattern;

/** Search keys that ignore accents, case and punctuation. */
final class SearchText {
    private static final Pattern OTHER = Pattern.compile("[^\\p{L}\\p{N}]+");

    private SearchText() {}

    /** "Lançamentos 2024!" becomes "lancamentos 2024". */
    static String key(String text) {
        if (text == null) return "";
        return OTHER.matcher(Recommendations.normalize(text)).replaceAll(" ").trim();
    }

    /** Every word of the query key appears in the text key. An empty query matches everything. */
    static boolean matches(String textKey, String queryKey) {
        if (queryKey.isEmpty()) return true;
        for (String word : queryKey.split(" ")) if (!textKey.contains(word)) return false;
        return true;
    }
}
