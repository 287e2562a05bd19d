/*
 * Pads by 5% of width on the sides and 5% of height top and bottom. It applies this either to
 * player top and bottom bars on each layout of their root, or to a root view, where system window
 * insets win when larger.
 */
package com.evsanix.app;

import android.view.View;

/** Proportional safe-area padding for TV chrome. */
final class TvLayout {
    private TvLayout() {}

    /**
     * Rounds to the nearest pixel: a 1920 by 1080 area gives 96 and 54 px.
     */
    static int horizontal(int width) { return Math.round(width * 0.05f); }
    static int vertical(int height) { return Math.round(height * 0.05f); }

    static void playerChrome(View root, View top, View bottom) {
        root.addOnLayoutChangeListener((view, left, topEdge, right, bottomEdge,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottomEdge - topEdge;
            int x = horizontal(width), y = vertical(height);
            top.setPadding(x, y, x, EvsanixUi.dp(root.getContext(), 8));
            bottom.setPadding(x, EvsanixUi.dp(root.getContext(), 8), x, y);
        });
    }

    static void safeArea(View root, View stable) {
        // Latest left, top, right and bottom insets, shared by both listeners. apply waits until
        // stable has a size, and the layout listener reruns it only when that size changes.
        final int[] system = new int[4];
        Runnable apply = () -> {
            int width = stable.getWidth(), height = stable.getHeight();
            if (width <= 0 || height <= 0) return;
            int x = horizontal(width), y = vertical(height);
            root.setPadding(Math.max(x, system[0]), Math.max(y, system[1]),
                    Math.max(x, system[2]), Math.max(y, system[3]));
        };
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            system[0] = insets.getSystemWindowInsetLeft();
            system[1] = insets.getSystemWindowInsetTop();
            system[2] = insets.getSystemWindowInsetRight();
            system[3] = insets.getSystemWindowInsetBottom();
            apply.run();
            return insets;
        });
        stable.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                return;
            }
            apply.run();
        });
    }
}
