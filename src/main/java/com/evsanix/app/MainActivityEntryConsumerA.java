package com.evsanix.app;

import java.util.function.Consumer;

/**
 * Adapts a MainActivity entry handler to Consumer so it can be passed where a consumer of
 * PlaylistParser.Entry is expected.
 */
public final class MainActivityEntryConsumerA implements Consumer {
    public final MainActivity activity;

    public MainActivityEntryConsumerA(MainActivity activity) {
        this.activity = activity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object entry) {
        // The cast throws ClassCastException if anything other than a PlaylistParser.Entry is
        // passed.
        this.activity.openFeatured((PlaylistParser.Entry) entry);
    }
}
