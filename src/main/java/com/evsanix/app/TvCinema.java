/*
 * Shared motion helpers and drawables for the TV screens. Each animation and transition helper
 * first asks motionEnabled, which returns false when the "tv_reduce_motion" preference is set or,
 * from Android O on, when the system has animators turned off. In that case views keep their
 * current state and transitions get resource 0. The drawables are built through gradient with
 * corner sizes in dp, and panel and neon pick between two palettes depending on
 * TvAppLayout.aurora. Focus feedback uses StateListDrawable, with the focused state added before
 * the empty catch-all state.
 */
package com.evsanix.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.OneShotPreDrawListener;

final class TvCinema {
    private TvCinema() {
    }

    /**
     * The colors are laid out evenly along the orientation, first to last, and corner is in dp
     * rather than pixels.
     */
    static GradientDrawable gradient(GradientDrawable.Orientation orientation, int corner, Context context, int... colors) {
        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        drawable.setCornerRadius(EvsanixUi.dp(context, corner));
        return drawable;
    }

    /**
     * ValueAnimator.areAnimatorsEnabled only exists from API 26, so on older devices the
     * preference alone decides.
     */
    static boolean motionEnabled(Context context) {
        return !Profiles.preferences(context).getBoolean("tv_reduce_motion", false)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled());
    }

    /**
     * Waits until just before the view's next draw, so enter starts after layout. enter checks
     * motionEnabled again because the setting may change in between.
     */
    static void enterOnDraw(View view) {
        if (!motionEnabled(view.getContext())) return;
        OneShotPreDrawListener.add(view, () -> enter(view));
    }

    /**
     * Cancelling first keeps a running animation from overwriting the start values. The view
     * starts at alpha 0.16 and 8dp lower, then eases to full opacity and its resting position over
     * 245 ms.
     */
    static void enter(View view) {
        if (!motionEnabled(view.getContext())) return;
        view.animate().cancel();
        view.setAlpha(0.16F);
        view.setTranslationY(EvsanixUi.dp(view.getContext(), 8));
        view.animate().alpha(1F).translationY(0F).setDuration(245).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * AlphaAnimation is a view animation, so it fades only the drawing from 0.12 to 1 and never
     * changes the view's own alpha property.
     */
    static void reveal(View view) {
        if (!motionEnabled(view.getContext())) return;
        AlphaAnimation animation = new AlphaAnimation(0.12F, 1F);
        animation.setDuration(230);
        animation.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animation);
    }

    /**
     * Replaces any focus listener already set on the view. Gaining focus raises the view to 5dp
     * translationZ and 1.025 scale, and losing it returns to 0 and 1, over 160 ms.
     */
    static void cardFocus(View view) {
        view.setOnFocusChangeListener((target, focused) -> {
            target.animate().cancel();
            if (!motionEnabled(target.getContext())) return;
            target.animate().translationZ(EvsanixUi.dp(target.getContext(), focused ? 5 : 0))
                    .scaleX(focused ? 1.025F : 1F)
                    .scaleY(focused ? 1.025F : 1F).setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
        });
    }

    /**
     * overridePendingTransition applies to the transition just started, so this must run right
     * after startActivity. Passing 0 for both resources means no animation.
     */
    static void activityTransition(Activity activity) {
        boolean animate = motionEnabled(activity);
        activity.overridePendingTransition(animate ? R.anim.mistic_screen_enter : 0, animate ? R.anim.mistic_screen_hold : 0);
    }

    /**
     * Meant to follow finish: the screen underneath holds while the closing one plays the exit
     * animation.
     */
    static void activityReturn(Activity activity) {
        boolean animate = motionEnabled(activity);
        activity.overridePendingTransition(animate ? R.anim.mistic_screen_hold : 0, animate ? R.anim.mistic_screen_exit : 0);
    }

    /**
     * A null window is skipped, and resource 0 clears window animations when motion is off.
     */
    static void dialogTransition(Context context, Window window) {
        if (window != null) window.setWindowAnimations(motionEnabled(context) ? R.style.MisticDialogMotion : 0);
    }

    /**
     * The empty state array matches every state, so it must be added after the focused entry or it
     * would always win. The ring is a 3dp accent stroke shown only while focused.
     */
    static Drawable focusRing(Context context, int corner) {
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = EvsanixUi.round(context, Color.TRANSPARENT, corner, false);
        focused.setStroke(EvsanixUi.dp(context, 3), TvAppLayout.accent(context));
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[0], EvsanixUi.round(context, Color.TRANSPARENT, corner, false));
        return state;
    }

    /**
     * Unlike focusRing, the unfocused state still draws a thin 1dp border, and focus swaps it for
     * a 2dp accent stroke.
     */
    static Drawable posterEdge(Context context, int corner) {
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = EvsanixUi.round(context, Color.TRANSPARENT, corner, false);
        focused.setStroke(EvsanixUi.dp(context, 2), TvAppLayout.accent(context));
        GradientDrawable normal = EvsanixUi.round(context, Color.TRANSPARENT, corner, false);
        normal.setStroke(EvsanixUi.dp(context, 1), 0xFF68428B);
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[0], normal);
        return state;
    }

    /**
     * aurora is read separately for each of the three diagonal color stops and for the 1dp stroke.
     */
    static GradientDrawable panel(Context context, int corner) {
        GradientDrawable drawable = gradient(GradientDrawable.Orientation.TL_BR, corner, context,
                TvAppLayout.aurora(context) ? 0xF019333C : 0xFF241634, TvAppLayout.aurora(context) ? 0xF0122531 : 0xFF1B122B, TvAppLayout.aurora(context) ? 0xF009161F : 0xFF110D1C);
        drawable.setStroke(EvsanixUi.dp(context, 1), TvAppLayout.aurora(context) ? 0xFF457B72 : 0xFF4E3566);
        return drawable;
    }

    /**
     * Corner is fixed at 18dp, and the palette does not depend on aurora.
     */
    static GradientDrawable descriptionSurface(Context context) {
        GradientDrawable drawable = gradient(GradientDrawable.Orientation.LEFT_RIGHT, 18, context,
                0xD9191027, 0xAA160D21, 0x4D190E29);
        drawable.setStroke(EvsanixUi.dp(context, 1), 0x367E56A3);
        return drawable;
    }

    /**
     * TvDialogs uses this as the background of primary buttons.
     */
    static GradientDrawable neon(Context context, int corner) {
        GradientDrawable drawable = gradient(GradientDrawable.Orientation.TL_BR, corner, context,
                TvAppLayout.aurora(context) ? 0xFF236054 : 0xFFA022EC, TvAppLayout.aurora(context) ? 0xFF234752 : 0xFF6510B7, TvAppLayout.aurora(context) ? 0xFF345165 : 0xFF9F16EC);
        drawable.setStroke(EvsanixUi.dp(context, 1), TvAppLayout.aurora(context) ? 0xFFA6FFDE : 0xFFD865FF);
        return drawable;
    }

    static GradientDrawable edge(Context context, int corner) {
        GradientDrawable drawable = EvsanixUi.round(context, Color.TRANSPARENT, corner, false);
        drawable.setStroke(EvsanixUi.dp(context, 1), 0xFFAE43E8);
        return drawable;
    }

    /**
     * The last stop has zero alpha, so the backdrop fades to fully transparent toward the right
     * edge.
     */
    static GradientDrawable backdrop(Context context) {
        return gradient(GradientDrawable.Orientation.LEFT_RIGHT, 0, context,
                0xFF090713, 0xEE100A19, 0x40120D25, 0x00000000);
    }
}
