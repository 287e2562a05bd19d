package com.evsanix.app;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Adapts a MainActivity handler to Consumer so it can receive String results.
 */
public final class MainActivityStringConsumer implements Consumer {
    public final MainActivity activity;

    public MainActivityStringConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object result) {
        // The cast throws ClassCastException if the result is not a String. A null result passes
        // through.
        MainActivity.$r8$lambda$bk5tp_Mot3C7UPQFDZ9DsL6z7Y0(this.activity, (String) result);
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
