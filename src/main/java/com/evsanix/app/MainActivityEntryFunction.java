/*
 * Binds a MainActivity and one piece of text into a Function that maps each playlist entry to
 * provider details by calling the activity's featuredDetails with that text and the entry.
 */
package com.evsanix.app;

import java.util.function.Function;

public final class MainActivityEntryFunction implements Function<PlaylistParser.Entry, ProviderInfo.Details> {
    public final MainActivity activity;
    public final String text;

    public MainActivityEntryFunction(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final ProviderInfo.Details apply(PlaylistParser.Entry entry) {
        // The same captured text is used for every entry.
        return this.activity.featuredDetails(this.text, entry);
    }
}
