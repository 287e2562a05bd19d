/*
 * A full-screen view that draws the brand logo centered on a dark background. Being clickable, it
 * consumes touches so views beneath it receive none.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class StartupSplash extends View {
    /**
     * RemoteConfig.splashDuration uses this as its default and raises it to at least 2000 ms.
     */
    public static final long DURATION_MS = 900;
    private final BrandDrawable logo;

    public StartupSplash(Context context) {
        super(context);
        logo = new BrandDrawable(context.getResources());
        setBackgroundColor(0xFF0D0914);
        setClickable(true);
        setContentDescription("Abrindo MisticPlay");
    }

    public void refreshBrand() {
        invalidate();
    }

    public void setContentProgress(float value) {
        invalidate();
    }

    public void setProgress(float value) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The logo width is three fifths of the view, capped at 300dp, and its height keeps the
        // logo's aspect ratio. A 1920-pixel-wide view at density 2 gives min(1152, 600) = 600.
        int targetWidth = Math.min((getWidth() * 3) / 5, EvsanixUi.dp(getContext(), 300));
        int targetHeight = logo.getIntrinsicHeight() * targetWidth / logo.getIntrinsicWidth();
        logo.setBounds((getWidth() - targetWidth) / 2, (getHeight() - targetHeight) / 2,
                (getWidth() + targetWidth) / 2, (getHeight() + targetHeight) / 2);
        logo.draw(canvas);
    }
}
