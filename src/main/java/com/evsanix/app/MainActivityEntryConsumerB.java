/*
 * Adapts a MainActivity into a Consumer that hands each accepted playlist entry to the activity's
 * openFeaturedAlt method.
 */
package com.evsanix.app;

import java.util.function.Consumer;

public final class MainActivityEntryConsumerB implements Consumer<PlaylistParser.Entry> {
    public final MainActivity activity;

    public MainActivityEntryConsumerB(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(PlaylistParser.Entry entry) {
        this.activity.openFeaturedAlt(entry);
    }
}
