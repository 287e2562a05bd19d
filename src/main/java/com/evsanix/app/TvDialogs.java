/*
 * Builds and styles the app's TV dialogs. builder gives the themed AlertDialog.Builder, and field
 * and form build the dialog's body. finishStyle then sets the window's motion, panel background,
 * keyboard mode and width, and restyles the dialog's buttons. It has to run once the dialog
 * exists, since AlertDialog.getButton returns null before that. action creates standalone buttons,
 * and both paths go through styleAction so every button looks the same.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class TvDialogs {
    private TvDialogs() {
    }

    static AlertDialog.Builder builder(Activity activity) {
        return new AlertDialog.Builder(activity, R.style.MisticProfileDialog);
    }

    /**
     * The content description repeats the label so accessibility services can announce the field.
     */
    static EditText field(Activity activity, String label, int inputType) {
        EditText field = EvsanixUi.input(activity, label, inputType);
        field.setContentDescription(label);
        return field;
    }

    /**
     * Every child gets full width and an 8dp bottom margin in one padded column. The ScrollView
     * lets tall forms scroll on short screens.
     */
    static ScrollView form(Activity activity, View... children) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = EvsanixUi.column(activity);
        content.setPadding(EvsanixUi.dp(activity, 20), EvsanixUi.dp(activity, 10), EvsanixUi.dp(activity, 20), EvsanixUi.dp(activity, 8));
        for (View child : children) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = EvsanixUi.dp(activity, 8);
            content.addView(child, params);
        }
        scroll.addView(content);
        return scroll;
    }

    /**
     * Example: with screenWidthDp 960 and widthDp 520, available is 928, target is 520 and
     * minWidth is min(148, max(80, 228)) = 148. With screenWidthDp 300, target drops to 268 and
     * minWidth becomes max(80, 102) = 102.
     */
    static void finishStyle(Activity activity, AlertDialog dialog, int widthDp) {
        Window window = dialog.getWindow();
        TvCinema.dialogTransition(activity, window);
        window.setBackgroundDrawable(TvCinema.panel(activity, 22));
        // The keyboard stays hidden when the dialog opens, and the window resizes if the keyboard
        // is shown later.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The max with 1 keeps the width positive on screens narrower than the 32dp margin.
        int available = Math.max(1, activity.getResources().getConfiguration().screenWidthDp - 32);
        int target = Math.min(widthDp, available);
        window.setLayout(EvsanixUi.dp(activity, target), WindowManager.LayoutParams.WRAP_CONTENT);
        int minWidth = Math.min(148, Math.max(80, (target - 64) / 2));
        int[] buttonIds = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int buttonId : buttonIds) {
            Button button = dialog.getButton(buttonId);
            // Buttons the dialog never created or has hidden are left alone.
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            styleAction(button, buttonId == AlertDialog.BUTTON_POSITIVE, minWidth);
            ViewGroup.LayoutParams params = button.getLayoutParams();
            // Wrapping content lets the minimum width from styleAction control the size instead of
            // the dialog's own button layout.
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
                margin.setMargins(EvsanixUi.dp(activity, 4), EvsanixUi.dp(activity, 4), EvsanixUi.dp(activity, 4), EvsanixUi.dp(activity, 4));
            }
            button.setLayoutParams(params);
        }
    }

    /**
     * A standalone button with a 96dp minimum width, whose clicks run the given Runnable.
     */
    static Button action(Activity activity, String label, boolean primary, Runnable click) {
        Button button = new Button(activity);
        button.setText(label);
        styleAction(button, primary, 96);
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Both setMinWidth and setMinimumWidth are set because TextView and View each keep their own
     * minimum. Clearing the background tint and the state list animator keeps the theme from
     * tinting the custom background or animating elevation. The focus ring sits in the foreground
     * over the neon or panel background.
     */
    private static void styleAction(Button button, boolean primary, int minimumWidthDp) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setEllipsize(null);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(15);
        button.setTextColor(EvsanixUi.WHITE);
        button.setMinWidth(EvsanixUi.dp(context, minimumWidthDp));
        button.setMinimumWidth(EvsanixUi.dp(context, minimumWidthDp));
        button.setMinHeight(EvsanixUi.dp(context, 48));
        button.setMinimumHeight(EvsanixUi.dp(context, 48));
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setBackground(primary ? TvCinema.neon(context, 12) : TvCinema.panel(context, 12));
        EvsanixUi.remoteTarget(button, 12);
        button.setForeground(TvCinema.focusRing(context, 12));
        button.setPadding(EvsanixUi.dp(context, 14), EvsanixUi.dp(context, 8), EvsanixUi.dp(context, 14), EvsanixUi.dp(context, 8));
    }
}
