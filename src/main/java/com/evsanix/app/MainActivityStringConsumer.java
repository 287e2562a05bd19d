/*
 * Forwards each string passed to accept to MainActivity.onSettingsAction, so code that takes a
 * string Consumer can deliver values to the activity.
 */
package com.evsanix.app;

import java.util.function.Consumer;

public final class MainActivityStringConsumer implements Consumer<String> {
    public final MainActivity activity;

    public MainActivityStringConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(String result) {
        this.activity.onSettingsAction(result);
    }
}
