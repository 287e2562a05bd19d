/*
 * Draws a pulsing radial neon dot as a loading indicator that accessibility services announce as a
 * progress bar. addTo appends a full-width, 64dp-tall instance to a layout. setLoading(true)
 * reveals it after 180 ms, and setLoading(false) hides it at once and cancels any pending reveal.
 * When motion is enabled, onDraw scales the dot along a sine wave and schedules another frame
 * every 32 ms while the view is shown.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

final class NeonLoading extends View {
    private boolean animate;
    private float centerX;
    private float centerY;
    private float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Posted with a delay by setLoading and removed on hide and on detach, so a stale reveal
     * cannot show the view after it was hidden or detached.
     */
    private final Runnable reveal = () -> setVisibility(VISIBLE);

    NeonLoading(Context context, String description) {
        super(context);
        setContentDescription(description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        // Hidden until setLoading(true) reveals it.
        setVisibility(GONE);
    }

    static NeonLoading addTo(LinearLayout content, String description) {
        NeonLoading loading = new NeonLoading(content.getContext(), description);
        int size = EvsanixUi.dp(content.getContext(), 64.0f);
        content.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        return loading;
    }

    // Shows the indicator only after a short delay so quick loads don't flash it.
    void setLoading(boolean loading) {
        removeCallbacks(this.reveal);
        if (!loading) {
            setVisibility(GONE);
        } else if (getVisibility() != VISIBLE) {
            this.animate = TvCinema.motionEnabled(getContext());
            postDelayed(this.reveal, 180L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this.reveal);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.centerX = w / 2.0f;
        this.centerY = h / 2.0f;
        // The smaller half-dimension is used so the circle fits the view; the shader is centered
        // at the origin because onDraw translates to the center before drawing.
        this.radius = Math.min(this.centerX, this.centerY);
        if (this.radius > 0.0f) {
            this.paint.setShader(new RadialGradient(0.0f, 0.0f, this.radius, new int[]{0xfffff5ff, 0xffe6a6ff, 0xffae38ff, 0x667d16f5, 0x007d16f5}, new float[]{0.0f, 0.23f, 0.37f, 0.54f, 1.0f}, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.radius <= 0.0f) {
            return;
        }
        // One pulse lasts 1600 ms: at 400 ms the sine is 1 and the scale reaches 0.99, and at 1200
        // ms it is -1 and the scale is 0.81. Without motion the scale stays at 0.9.
        float wave = this.animate ? (float) Math.sin((Math.PI * (SystemClock.uptimeMillis() % 1600)) / 800.0d) : 0.0f;
        canvas.save();
        canvas.translate(this.centerX, this.centerY);
        float scale = 0.9f + (0.09f * wave);
        canvas.scale(scale, scale);
        canvas.drawCircle(0.0f, 0.0f, this.radius, this.paint);
        canvas.restore();
        // Frames are only rescheduled while animating and visible, so a hidden indicator stops
        // redrawing itself.
        if (this.animate && isShown() && getWindowVisibility() == VISIBLE) {
            postInvalidateDelayed(32L);
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reporting the ProgressBar class lets accessibility services treat this view as a
        // progress indicator.
        return ProgressBar.class.getName();
    }
}
