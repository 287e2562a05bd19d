/*
 * Shows a full-screen entry chooser with two focusable cards, one for activation and one for
 * login, placed at fixed dp coordinates on a 960×540 design surface. onLayout scales that surface
 * uniformly to fit the view and centres it. Each card runs its Runnable on click and takes focus
 * on hover. D-pad focus only moves left and right between the two cards; up and down keep focus
 * where it is.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class EntryChoiceView extends FrameLayout {
    /**
     * Holds all content at design size; only this view is scaled in onLayout.
     */
    private final FrameLayout surface;
    /**
     * Kept so focusActivation can give the activation card initial focus.
     */
    private final FrameLayout activation;

    EntryChoiceView(final Context context, final Runnable activate, final Runnable login) {
        super(context);
        // Clipping is disabled so focus backgrounds and scaled content can draw past their
        // parents' bounds.
        setClipChildren(false);
        setClipToPadding(false);
        surface = new FrameLayout(context);
        surface.setClipChildren(false);
        surface.setClipToPadding(false);
        // The surface is always measured at 960×540 dp, whatever size this view has.
        addView(surface, new FrameLayout.LayoutParams(EvsanixUi.dp(context, 960), EvsanixUi.dp(context, 540)));

        final ImageView wordmark = new ImageView(context);
        wordmark.setImageResource(R.drawable.mistic_menu_wordmark);
        wordmark.setScaleType(ImageView.ScaleType.FIT_START);
        place(surface, wordmark, 80, 76, 168, 54);
        place(surface, copy("Como você quer entrar?", 32, true), 80, 140, 800, 41);
        place(surface, copy("Ative com o seu MAC ou entre com os dados do provedor.", 15, false), 80, 186, 800, 25);

        activation = card(true, activate);
        final FrameLayout loginCard = card(false, login);
        place(surface, activation, 80, 216, 391, 174);
        place(surface, loginCard, 489, 216, 391, 174);
        // Generated ids are needed because the next-focus setters take view ids.
        activation.setId(View.generateViewId());
        loginCard.setId(View.generateViewId());
        activation.setNextFocusRightId(loginCard.getId());
        loginCard.setNextFocusLeftId(activation.getId());
        // Pointing the outer directions at the card itself keeps D-pad focus from leaving the
        // pair.
        activation.setNextFocusLeftId(activation.getId());
        loginCard.setNextFocusRightId(loginCard.getId());
        for (final FrameLayout button : new FrameLayout[]{activation, loginCard}) {
            button.setNextFocusUpId(button.getId());
            button.setNextFocusDownId(button.getId());
        }
        setBackground(TvCinema.gradient(GradientDrawable.Orientation.TL_BR, 0,
            context, 0xff251431, 0xff0d0914, 0xff160e25));
    }

    private TextView copy(final String text, final int size, final boolean strong) {
        final TextView view = EvsanixUi.text(getContext(), text, size, EvsanixUi.WHITE, strong);
        view.setIncludeFontPadding(false);
        return view;
    }

    private void place(final FrameLayout target, final View child,
            final int left, final int top, final int width, final int height) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            EvsanixUi.dp(getContext(), width), EvsanixUi.dp(getContext(), height));
        params.leftMargin = EvsanixUi.dp(getContext(), left);
        params.topMargin = EvsanixUi.dp(getContext(), top);
        target.addView(child, params);
    }

    private FrameLayout card(final boolean activation, final Runnable action) {
        final FrameLayout card = new FrameLayout(getContext());
        // Tags tell the two cards apart without holding references.
        card.setTag(activation ? "tv_entry_activate" : "tv_entry_login");
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        card.setClipChildren(false);
        card.setContentDescription(activation
            ? "Ver código de ativação por MAC" : "Entrar com login e senha");
        card.setBackground(EvsanixUi.focusBackground(getContext(),
            TvCinema.panel(getContext(), 18), 18));
        card.setOnHoverListener((view, event) -> {
            // Hover only moves focus; returning false leaves the event to normal handling.
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocus();
            return false;
        });
        card.setOnClickListener(view -> action.run());

        final FrameLayout badge = new FrameLayout(getContext());
        final GradientDrawable badgeBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xff8b55d8, activation ? 0xff5c368b : 0xff693b9c});
        badgeBackground.setCornerRadius(EvsanixUi.dp(getContext(), 13));
        badge.setBackground(badgeBackground);
        place(card, badge, 18, 16, 42, 42);
        place(badge, new EvsanixUi.Icon(getContext(), activation ? "entry-shield" : "entry-person", EvsanixUi.WHITE),
            10, 9, 23, 24);

        final TextView segment = copy(activation ? "COMPREI DE UM REVENDEDOR" : "TENHO MEU PROVEDOR", 9, true);
        segment.setGravity(Gravity.CENTER);
        segment.setBackground(EvsanixUi.round(getContext(), 0xff4d3267, 11, false));
        // The badge width differs because the two labels differ in length.
        place(card, segment, 18, 67, activation ? 167 : 136, 20);
        place(card, copy(activation ? "Ver código de ativação" : "Entrar com login e senha", 15, true), 18, 98, 355, 23);
        final TextView body = copy(activation
            ? "Envie o MAC da TV ao seu revendedor para ativar seu acesso."
            : "Use a URL ou o código, o usuário e a senha do seu provedor.", 12, false);
        body.setLineSpacing(EvsanixUi.dp(getContext(), 2), 1);
        place(card, body, 18, 126, 355, 42);
        final TextView arrow = copy("›", 30, true);
        arrow.setGravity(Gravity.CENTER);
        place(card, arrow, 347, 24, 24, 34);
        return card;
    }

    void focusActivation() { activation.requestFocus(); }

    // Scales the fixed 960x540 design to fit the view and centres it.
    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The smaller ratio keeps the whole design visible. At density 1 a 1920×1200 px view gives
        // min(2, 2.22) = 2; the scaled height is 1080, so translationY = (1200 − 1080) / 2 = 60
        // and the content is letterboxed vertically.
        final float scale = Math.min((right - left) / (float)EvsanixUi.dp(getContext(), 960),
            (bottom - top) / (float)EvsanixUi.dp(getContext(), 540));
        // Pivot at the top-left so the translation below centres the scaled surface from its
        // origin.
        surface.setPivotX(0);
        surface.setPivotY(0);
        surface.setScaleX(scale);
        surface.setScaleY(scale);
        surface.setTranslationX(((right - left) - surface.getMeasuredWidth() * scale) / 2f);
        surface.setTranslationY(((bottom - top) - surface.getMeasuredHeight() * scale) / 2f);
    }
}
