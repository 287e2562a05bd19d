package com.evsanix.app;

import j$.util.function.Function$_CC;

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
        return MainActivity.$r8$lambda$sXgq8a7yJBszL_pk_GJHarrgWTk(this.activity, this.text, (PlaylistParser.Entry) entry);
    }

    @Override // java.util.function.Function
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.Function
    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
