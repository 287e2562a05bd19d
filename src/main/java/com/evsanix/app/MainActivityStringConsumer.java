package com.evsanix.app;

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
        this.activity.onSettingsAction((String) result);
    }
}
