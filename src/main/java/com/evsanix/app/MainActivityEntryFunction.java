package com.evsanix.app;

import java.util.function.Function;

/**
 * Maps a PlaylistParser.Entry through MainActivity, passing along the text captured when this
 * object was built.
 */
public final class MainActivityEntryFunction implements Function {
    public final MainActivity activity;
    public final String text;

    public MainActivityEntryFunction(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override // java.util.function.Function
    public final Object apply(Object entry) {
        // The same captured text is used for every entry. A non-Entry argument throws
        // ClassCastException.
        return this.activity.featuredDetails(this.text, (PlaylistParser.Entry) entry);
    }
}
