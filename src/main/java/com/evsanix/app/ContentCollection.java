/*
 * Maps collection keys to display titles and decides whether a playlist entry belongs to a
 * collection by matching accent-stripped, lower-cased group and name text against keyword lists.
 * KEYS holds six keys, while title and matches also handle "kids", "sports" and "anime". matches
 * uses ContentKind.of to split kind 3 from the rest: sports and football accept only kind 3, every
 * other non-null key excludes it, and a null key matches everything.
 */
package com.evsanix.app;

import java.text.Normalizer;
import java.util.Locale;

public final class ContentCollection {
    public static final String[] KEYS = { "football", "netflix", "globoplay", "novelas", "disney", "hbo" };
    private ContentCollection() { }

    public static String title(String key) {
        switch (key) {
            case "football": return "Futebol";
            case "netflix": return "Netflix";
            case "globoplay": return "Globoplay";
            case "novelas": return "Novelas";
            case "kids": return "Kids";
            case "sports": return "Esportes";
            case "anime": return "Animes";
            case "disney": return "Disney";
            case "hbo": return "HBO+";
            // Unknown keys get a generic fallback title instead of failing.
            default: return "Coleção";
        }
    }

    /**
     * NFD splits accented letters into base letter plus combining marks and removing \p{M} drops
     * the marks, so "Animê" becomes "anime" and "Campeões" becomes "campeoes".
     */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    public static boolean category(String key, String group) {
        String value = normalize(group);
        switch (key) {
            case "sports": return value.matches(".*(esport|sport|futebol|football|soccer|premiere|ufc|combate|espn|dazn|tennis|tenis|basquete|nba|formula|sportv|bandsports|caze.?tv|conmebol|champions|libertadores|nfl|nosso futebol).*");
            case "anime": return value.matches(".*(anime|animê|crunchyroll|funimation|japanimation).*");
            case "football": return value.matches(".*(futebol|football|soccer|jogos do dia|jogos rota|premiere|champions|libertadores|brasileirao|copa do mundo|liga dos campeoes).*");
            case "netflix": return value.contains("netflix");
            case "globoplay": return value.contains("globoplay") || value.contains("globo play");
            case "novelas": return value.contains("novela");
            case "disney": return value.contains("disney");
            // The word boundaries keep "hbo" from matching inside a longer word.
            case "hbo": return value.matches(".*\\bhbo\\b.*") || value.contains("hbo+") || value.contains("hbo max");
            default: return false;
        }
    }

    /**
     * A null key means no collection filter.
     */
    public static boolean matches(String key, PlaylistParser.Entry entry) {
        if (key == null) return true;
        int kind = ContentKind.of(entry);
        if (key.equals("anime")) return kind != 3 && (category(key, entry.group) || category(key, entry.name));
        // Kids relies on Profiles.childSafe over name and group joined by a space rather than on
        // category keywords.
        if (key.equals("kids")) return kind != 3 && Profiles.childSafe(entry.name + " " + entry.group);
        if (key.equals("sports")) return kind == 3 && (category(key, entry.group) || category(key, entry.name));
        if (key.equals("football")) {
            if (kind != 3) return false;
            String value = normalize(entry.name);
            // Combat-sport words in the name veto a football match even when the group would
            // accept it; e.g. a channel "UFC 300" normalizes to "ufc 300", hits \bufc\b and is
            // rejected.
            if (value.matches(".*\\b(ufc|mma|lutas?|fight|combate|wwe|boxe|boxing)\\b.*")) return false;
            if (category(key, entry.group)) return true;
            // Otherwise a channel name containing a broadcaster or football word qualifies, so
            // football channels listed under a generic group are still found.
            return value.matches(".*\\b(premiere|sportv|espn|bandsports|band sports|tnt sports|tntsports|dazn|cazetv|caze tv|futebol|football|soccer|conmebol)\\b.*");
        }
        // Remaining keys match on the group only.
        return kind != 3 && category(key, entry.group);
    }
}
