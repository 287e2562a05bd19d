/*
 * Full-screen loading overlay: a StartupSplash fills the background and a column pinned to the
 * bottom shows an animated loader, a wait message and a cancel button that runs the supplied
 * callback. setClickable(true) makes the overlay consume touches so views underneath cannot be
 * pressed while it is shown. Status text is not drawn; status stores it as the view's content
 * description for accessibility services.
 */
package com.evsanix.app;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ContentLoading extends FrameLayout {
    private final StartupSplash visual;
    private final TextView stop;
    ContentLoading(Context context, Runnable cancel) {
        super(context);
        setClickable(true);
        visual = new StartupSplash(context);
        addView(visual, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = EvsanixUi.column(context);
        content.setGravity(Gravity.CENTER);
        content.setPadding(EvsanixUi.dp(context, 12), 0, EvsanixUi.dp(context, 12), EvsanixUi.dp(context, 12));
        // Gravity.BOTTOM pins the column over the lower part of the splash while it wraps its own
        // height.
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        NeonLoading.addTo(content, "Carregando conteúdos").setLoading(true);
        TextView title = EvsanixUi.text(context, "Carregando conteúdos, aguarde", 15, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        stop = EvsanixUi.button(context, "Cancelar carregamento", false);
        stop.setTextSize(11);
        stop.setOnClickListener(view -> cancel.run());
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stopParams.topMargin = EvsanixUi.dp(context, 8);
        content.addView(stop, stopParams);
    }
    void status(String status) { setContentDescription(status); }
    void focusCancel() { stop.requestFocus(); }
    /**
     * Delegates to the splash so a changed brand is redrawn without rebuilding the overlay.
     */
    void refreshBrand() { visual.refreshBrand(); }
}
