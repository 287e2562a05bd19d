/*
 * Draws a brand bitmap, either the bundled wordmark or a custom decoded logo, scaled to fit and
 * centered inside its bounds while keeping its aspect ratio. The viewport always covers the whole
 * bitmap and serves as both the source rectangle and the intrinsic size.
 */
package com.evsanix.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class BrandDrawable extends Drawable {
    private final Bitmap original;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG |
            Paint.FILTER_BITMAP_FLAG);
    private final Rect viewport = new Rect();
    private boolean custom;

    public BrandDrawable(Resources resources) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Turns off density scaling so the intrinsic size equals the resource's pixel size.
        o.inScaled = false;
        original = BitmapFactory.decodeResource(resources, R.drawable.mistic_menu_wordmark, o);
        viewport.set(0, 0, original.getWidth(), original.getHeight());
    }

    public BrandDrawable(Bitmap bitmap) {
        original = bitmap;
        // Marks the drawable so isCustom lets callers tell a downloaded logo from the default.
        custom = true;
        viewport.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public boolean isCustom() { return custom; }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Fit the bitmap inside the bounds, centered, keeping its aspect ratio
        float scale = Math.min((float) bounds.width() / viewport.width(),
                (float) bounds.height() / viewport.height());
        // With bounds of 300x100 and a 600x100 bitmap, scale is min(0.5, 1) = 0.5, so the image
        // draws at 300x50 with 25 px of space above and below.
        float width = viewport.width() * scale;
        float height = viewport.height() * scale;
        canvas.drawBitmap(original, viewport, new RectF(
                bounds.exactCenterX() - width / 2, bounds.exactCenterY() - height / 2,
                bounds.exactCenterX() + width / 2, bounds.exactCenterY() + height / 2), paint);
    }

    @Override public int getIntrinsicWidth() { return viewport.width(); }
    @Override public int getIntrinsicHeight() { return viewport.height(); }
    /**
     * Alpha and the color filter are stored on the shared paint, so they apply to every later
     * draw; invalidateSelf asks the host to redraw.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Reported as translucent because a logo bitmap can have transparent pixels.
     */
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    public void screenBlend() {}
}
