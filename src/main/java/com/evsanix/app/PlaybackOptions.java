package com.evsanix.app;

import android.content.SharedPreferences;
import android.net.Uri;

final class PlaybackOptions {
    static final String[] IDS = { "evsanix", "android" };
    static final String[] LABELS = { "MisticPlay (Media3)", "Player nativo do Android" };

    /**
     * Any stored value other than "android", including a missing one, resolves to "evsanix".
     */
    static String engine(SharedPreferences preferences) {
        return "android".equals(preferences.getString("player_engine", "evsanix"))
                ? "android" : "evsanix";
    }

    /**
     * Position in IDS and LABELS.
     */
    static int index(SharedPreferences preferences) {
        return engine(preferences).equals("android") ? 1 : 0;
    }

    /** Switches the extension of /live/ stream paths to the selected stream format. */
    static String address(String url, boolean live, String output) {
        if (!live) return url;
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();
        if (path == null || !path.matches("/live/[^/]+/[^/]+/[^/]+\\.(ts|m3u8)")) return url;
        return uri.buildUpon()
                .encodedPath(path.replaceFirst("\\.(ts|m3u8)$",
                        output.equals("hls") ? ".m3u8" : ".ts"))
                .build().toString();
    }
}
