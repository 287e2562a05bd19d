package com.evsanix.app;

import j$.util.function.Predicate$_CC;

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
        return MainActivity.$r8$lambda$IQJxvhvC9QerHF9PnXjrE0i9L3Y(this.activity, (PlaylistParser.Entry) entry);
    }

    @Override // java.util.function.Predicate
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // java.util.function.Predicate
    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override // java.util.function.Predicate
    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
}
