package com.evsanix.app;

import java.util.function.Predicate;

/**
 * Adapts a MainActivity entry check to Predicate so it can filter PlaylistParser.Entry values.
 */
public final class MainActivityEntryPredicate implements Predicate {
    public final MainActivity activity;

    public MainActivityEntryPredicate(MainActivity activity) {
        this.activity = activity;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object entry) {
        // The cast throws ClassCastException for a non-Entry argument. The result comes straight
        // from MainActivity.
        return this.activity.isFavorite((PlaylistParser.Entry) entry);
    }
}
