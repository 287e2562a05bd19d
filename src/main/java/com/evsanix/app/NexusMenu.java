/*
 * Builds a side navigation menu that animates between an open width and a 62dp rail, with a brand
 * area on top and a scrolling column of entries below. A single opening value from 0 (collapsed)
 * to 1 (open) drives everything: applyOpening cross-fades the wordmark and symbol, resizes the
 * brand slot, updates each entry's label and padding, sets the menu's own layout width and
 * redraws. setExpanded either applies the end value directly or animates toward it over 220 ms
 * when motion is enabled. onDraw paints either a flat gradient with a thin border line or a dark
 * gradient with glowing curved strokes, chosen by TvAppLayout.aurora.
 */
package com.evsanix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class NexusMenu extends LinearLayout {
    /**
     * Paired by index with NEON_WIDTH: each pass draws a narrower, more opaque stroke than the
     * last, stacking four layers into a glow around a 1dp core line.
     */
    private static final int[] NEON_ALPHA = {17, 42, 103, 235};
    private static final float[] NEON_WIDTH = {14.0f, 7.0f, 3.0f, 1.0f};
    /**
     * Collapsed rail width in dp.
     */
    private static final int RAIL_WIDTH = 62;
    private final ImageView symbol;
    private final ImageView wordmark;
    private final Path edge = new Path();
    private final Path ribbons = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout entries;
    private final int brandHeight;
    private final int openWidth;
    private ValueAnimator transition;
    private boolean expanded = true;
    /**
     * 0 is fully collapsed and 1 fully open; values in between only occur during the transition.
     */
    private float opening = 1.0f;

    NexusMenu(Context context, boolean expanded) {
        super(context);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        Configuration configuration = getResources().getConfiguration();
        // Open width is 16.4% of the screen width in dp, clamped to 168..252; a 960dp-wide screen
        // gives round(157.44) = 157, which is raised to 168.
        this.openWidth = Math.max(168, Math.min(252, Math.round(configuration.screenWidthDp * 0.164f)));
        // Brand height is 24% of the screen height, capped at 142dp; a 540dp-tall screen gives
        // round(129.6) = 130.
        this.brandHeight = Math.min(142, Math.round(configuration.screenHeightDp * 0.24f));
        FrameLayout brand = new FrameLayout(context);
        brand.setContentDescription("Mistic Play");
        this.wordmark = addBrand(brand, R.drawable.mistic_menu_wordmark, this.openWidth - 24, 72);
        this.symbol = addBrand(brand, R.drawable.mistic_menu_symbol, 38, 38);
        addView(brand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(context, this.brandHeight)));
        ScrollView scroll = new ScrollView(context);
        scroll.setFocusable(false);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 lets the scroll view take all the space below the brand.
        addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.entries = EvsanixUi.column(context);
        this.entries.setPadding(EvsanixUi.dp(context, 7.0f), 0, EvsanixUi.dp(context, 8.0f), EvsanixUi.dp(context, 5.0f));
        scroll.addView(this.entries, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.expanded = expanded;
        // Applies the starting state without animation; the menu's own width is set only when
        // layout params exist, which they do not yet during construction.
        applyOpening(expanded ? 1.0f : 0.0f);
    }

    private ImageView addBrand(FrameLayout parent, int image, int width, int height) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(image);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The images are hidden from accessibility. The brand frame carries the description instead.
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Both images are centered in the same slot so they can cross-fade.
        parent.addView(view, new FrameLayout.LayoutParams(EvsanixUi.dp(getContext(), width), EvsanixUi.dp(getContext(), height), Gravity.CENTER));
        return view;
    }

    /**
     * Builds the selected-entry background: a single neon drawable in aurora mode, otherwise an
     * outer purple gradient with a darker inner gradient inset by 2dp and outlined by a 1dp light
     * stroke.
     */
    static LayerDrawable selection(Context context) {
        if (TvAppLayout.aurora(context)) {
            return new LayerDrawable(new Drawable[]{TvCinema.neon(context, 14)});
        }
        GradientDrawable glass = TvCinema.gradient(GradientDrawable.Orientation.TOP_BOTTOM, 14, context, 0xffb84ef5, 0xff56128d, 0xffab3cef);
        GradientDrawable inner = TvCinema.gradient(GradientDrawable.Orientation.TOP_BOTTOM, 12, context, 0xff8a27c0, 0xff401169, 0xff6f2398);
        inner.setStroke(EvsanixUi.dp(context, 1.0f), 0xffd583ff);
        return new LayerDrawable(new Drawable[]{glass, new InsetDrawable(inner, EvsanixUi.dp(context, 2.0f))});
    }

    LinearLayout entries() {
        return this.entries;
    }

    boolean isExpanded() {
        return this.expanded;
    }

    // Interpolates between the collapsed rail width and the open width.
    int currentWidth() {
        // With openWidth 200 and opening 0.5 this gives (200 - 62) * 0.5 + 62 = 131dp, returned in
        // pixels.
        return EvsanixUi.dp(getContext(), (this.openWidth - RAIL_WIDTH) * this.opening + RAIL_WIDTH);
    }

    /**
     * updateEntry treats the item's second child as its label, so each item needs at least two
     * children.
     */
    void addEntry(LinearLayout item, LinearLayout.LayoutParams params) {
        this.entries.addView(item, params);
        updateEntry(item);
    }

    void setExpanded(boolean expanded) {
        // A call with the current state does nothing, so a running animation is not restarted.
        if (expanded == this.expanded) {
            return;
        }
        this.expanded = expanded;
        if (this.transition != null) {
            this.transition.cancel();
        }
        final float target = expanded ? 1.0f : 0.0f;
        if (!TvCinema.motionEnabled(getContext())) {
            applyOpening(target);
            return;
        }
        // Starting from the current opening rather than the old end value lets a reversal midway
        // continue smoothly instead of jumping.
        this.transition = ValueAnimator.ofFloat(this.opening, target);
        this.transition.setDuration(220L);
        this.transition.setInterpolator(new DecelerateInterpolator());
        this.transition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                NexusMenu.this.applyOpening(((Float) animation.getAnimatedValue()).floatValue());
            }
        });
        this.transition.start();
    }

    private void applyOpening(float value) {
        this.opening = value;
        this.wordmark.setAlpha(value);
        this.symbol.setAlpha(1.0f - value);
        // INVISIBLE keeps layout space. An image is hidden only at its fully transparent end.
        this.wordmark.setVisibility(value == 0.0f ? INVISIBLE : VISIBLE);
        this.symbol.setVisibility(value == 1.0f ? INVISIBLE : VISIBLE);
        View logoSlot = (View) this.wordmark.getParent();
        // The brand slot moves from 63dp collapsed to brandHeight open; with brandHeight 130 and
        // opening 0.5 that is 96.5dp.
        int logoHeight = EvsanixUi.dp(getContext(), ((this.brandHeight - 63) * value) + 63.0f);
        // Layout is requested only when the height actually changes, sparing a relayout on frames
        // where it stays the same.
        if (logoSlot.getLayoutParams().height != logoHeight) {
            logoSlot.getLayoutParams().height = logoHeight;
            logoSlot.requestLayout();
        }
        for (int index = 0; index < this.entries.getChildCount(); index++) {
            updateEntry((LinearLayout) this.entries.getChildAt(index));
        }
        // Writing the width into the menu's own layout params makes the parent lay it out at the
        // interpolated width on each step.
        if (getLayoutParams() != null && getLayoutParams().width != currentWidth()) {
            getLayoutParams().width = currentWidth();
            requestLayout();
        }
        invalidate();
    }

    // Fades out the label and centers the icon once the menu is mostly collapsed.
    private void updateEntry(LinearLayout item) {
        View label = item.getChildAt(1);
        // Label alpha stays 0 until opening passes 0.38 and reaches 1 when fully open; at opening
        // 0.69 it is 0.5.
        float alpha = Math.max(0.0f, (this.opening - 0.38f) / 0.62f);
        label.setAlpha(alpha);
        // At or below the same threshold the label leaves the layout and the icon is centered with
        // no padding; above it the item is start-aligned with 13dp on the left and half that on
        // the right.
        label.setVisibility(this.opening <= 0.38f ? GONE : VISIBLE);
        item.setGravity(Gravity.CENTER_VERTICAL | (this.opening <= 0.38f ? Gravity.CENTER_HORIZONTAL : Gravity.START));
        int side = EvsanixUi.dp(getContext(), this.opening <= 0.38f ? 0.0f : 13.0f);
        item.setPadding(side, 0, side / 2, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.transition != null) {
            // Cancelling stops further updates from resizing a view that has left the window.
            this.transition.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // Aurora style is a translucent diagonal gradient with a 1dp line along the right edge,
        // with no curves.
        if (TvAppLayout.aurora(getContext())) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setShader(new LinearGradient(0.0f, 0.0f, width, height, 0xf5101d2a, 0xf215332f, Shader.TileMode.CLAMP));
            canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
            this.paint.setShader(null);
            this.paint.setColor(0x9974d4bd);
            this.paint.setStrokeWidth(EvsanixUi.dp(getContext(), 1.0f));
            canvas.drawLine(width - 1, 0.0f, width - 1, height, this.paint);
            return;
        }
        // Path points are fractions of a divider 3dp left of the right edge and of the full
        // height, so the shape follows the menu as its width changes; edge control points above
        // 1.0 bulge past the divider toward the border.
        float dividerX = width - EvsanixUi.dp(getContext(), 3.0f);
        float modelHeight = height;
        this.edge.reset();
        float edgeTop = 0.92f * dividerX;
        this.edge.moveTo(edgeTop, 0.0f);
        this.edge.cubicTo(1.17f * dividerX, 0.08f * modelHeight, 0.8f * dividerX, 0.2f * modelHeight, 0.9f * dividerX, 0.34f * modelHeight);
        this.edge.cubicTo(1.02f * dividerX, 0.51f * modelHeight, 1.07f * dividerX, 0.67f * modelHeight, 0.91f * dividerX, 0.82f * modelHeight);
        this.edge.cubicTo(0.83f * dividerX, 0.91f * modelHeight, 1.07f * dividerX, 0.96f * modelHeight, 0.99f * dividerX, modelHeight);
        this.ribbons.reset();
        this.ribbons.moveTo(0.0f, 0.14f * modelHeight);
        this.ribbons.cubicTo(0.1f * dividerX, 0.18f * modelHeight, 0.43f * dividerX, 0.24f * modelHeight, 0.67f * dividerX, 0.27f * modelHeight);
        this.ribbons.moveTo(0.0f, 0.91f * modelHeight);
        this.ribbons.cubicTo(0.12f * dividerX, 0.95f * modelHeight, 0.31f * dividerX, 0.97f * modelHeight, 0.48f * dividerX, modelHeight);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setShader(new LinearGradient(0.0f, 0.0f, width, height, new int[]{0xff180c35, 0xff090715, 0xff100a23, 0xff261044}, new float[]{0.0f, 0.28f, 0.7f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
        this.paint.setShader(null);
        this.paint.setStyle(Paint.Style.STROKE);
        // Four passes, widest and faintest first; the last pass switches to a lighter color for
        // the bright core.
        for (int index = 0; index < 4; index++) {
            this.paint.setColor(index == 3 ? 0xffd18aff : 0xff9b36ff);
            this.paint.setAlpha(NEON_ALPHA[index]);
            this.paint.setStrokeWidth(EvsanixUi.dp(getContext(), NEON_WIDTH[index]));
            canvas.drawPath(this.edge, this.paint);
            // Ribbons fade with the opening and stay below full strength even when open; for the
            // core pass at opening 1 the alpha is round(235 * 0.67) = 157.
            this.paint.setAlpha(Math.round(NEON_ALPHA[index] * this.opening * 0.67f));
            canvas.drawPath(this.ribbons, this.paint);
        }
        // Restores full alpha and fill style because the same paint is reused on the next draw.
        this.paint.setAlpha(255);
        this.paint.setStyle(Paint.Style.FILL);
    }
}
