/*
 * Wraps MainActivity.isFavorite as a Predicate, so code that takes a Predicate can test playlist
 * entries with the activity's answer.
 */
package com.evsanix.app;

import java.util.function.Predicate;

public final class MainActivityEntryPredicate implements Predicate<PlaylistParser.Entry> {
    public final MainActivity activity;

    public MainActivityEntryPredicate(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean test(PlaylistParser.Entry entry) {
        return this.activity.isFavorite(entry);
    }
}
