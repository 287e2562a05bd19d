/*
 * Stores the last license answer from the server and estimates the server's current time from the
 * device's elapsed-time clock. From these it decides whether the app may be used and keeps a
 * full-screen block panel or a last-day trial banner in sync on every registered activity. `start`
 * registers an activity with its revocation callback and keeps a one-second tick that re-renders
 * every registered activity. `stop` clears all of its entries. `accept` saves a new answer, then
 * on the main thread re-renders and runs actions queued by `whenAllowed`. Per-activity state lives
 * in weak maps and sets, all touched from the main looper.
 */
package com.evsanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class LicenseGate {
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Registered activities and the callback run when a block panel first appears. Membership here
     * is also what keeps the tick running.
     */
    private static final Map<Activity, Runnable> revocations = new WeakHashMap<>();
    /**
     * At most one deferred action per activity. A later `whenAllowed` replaces the earlier action.
     */
    private static final Map<Activity, Runnable> pending = new WeakHashMap<>();
    /**
     * Last state key that a panel was built for, used to tell a real state change from a repeat
     * tick.
     */
    private static final Map<Activity, String> panelStates = new WeakHashMap<>();
    /**
     * Activities whose visible panel is the dismissible last-day modal rather than a block screen.
     */
    private static final Set<Activity> warningModals = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Activities where the user left the panel for partner login. `render` won't redraw a block
     * panel for them until `show` clears the mark.
     */
    private static final Set<Activity> setup = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<Activity, View> overlays = new WeakHashMap<>();
    private static final Map<Activity, View> warnings = new WeakHashMap<>();
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            // Iterates a copy because `render` may run callbacks that change the map mid-loop.
            for (Activity activity : new ArrayList<>(revocations.keySet())) render(activity);
            if (!revocations.isEmpty()) ui.postDelayed(this, 1_000);
        }
    };

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("mistic_license", Context.MODE_PRIVATE);
    }

    public static void accept(Context context, JSONObject payload) {
        // Answers without both timestamps are ignored, leaving the previous snapshot in force.
        if (payload == null || !payload.has("serverNow") || !payload.has("leaseUntil")) return;
        // Saves the elapsed time, wall time and boot count at receipt. `serverTime` uses them as
        // anchors for extrapolation.
        store(context).edit()
                .putString("snapshot", payload.toString())
                .putLong("receivedElapsed", SystemClock.elapsedRealtime())
                .putLong("receivedWall", System.currentTimeMillis())
                .putInt("boot", Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1))
                .apply();
        ui.post(() -> {
            for (Activity activity : new ArrayList<>(revocations.keySet())) render(activity);
            // Runs a queued action only once access is allowed and the activity is still alive.
            // Otherwise it stays queued for a later answer.
            for (Activity activity : new ArrayList<>(pending.keySet())) {
                if (!canUse(activity)) continue;
                Runnable action = pending.remove(activity);
                if (action != null && !activity.isFinishing() && !activity.isDestroyed()) action.run();
            }
        });
    }

    static JSONObject state(Context context) {
        // A corrupt or missing snapshot becomes an empty object, which `canUse` reads as blocked.
        try { return new JSONObject(store(context).getString("snapshot", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Returns `Long.MAX_VALUE` as "time unknown" when there is no anchor, the elapsed clock went
     * backwards, the boot count changed, or the wall clock is more than a minute before the
     * receipt time. Any of these makes `canUse` false. Otherwise the result is the server time
     * plus the time elapsed since receipt: serverNow 1_000_000 with anchor 5_000 and current
     * elapsed 65_000 gives 1_060_000.
     */
    static long serverTime(Context context) {
        SharedPreferences store = store(context);
        long anchor = store.getLong("receivedElapsed", -1L);
        long nowElapsed = SystemClock.elapsedRealtime();
        int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (anchor < 0 || nowElapsed < anchor || store.getInt("boot", -1) != boot || System.currentTimeMillis() < store.getLong("receivedWall", 0) - 60_000) {
            return Long.MAX_VALUE;
        }
        return state(context).optLong("serverNow", 0L) + (nowElapsed - anchor);
    }

    /**
     * Three checks must all pass: a missing "blocked" counts as blocked, a missing "leaseUntil"
     * counts as already expired, and a separate "device_banned" flag denies access on its own.
     */
    public static boolean canUse(Context context) {
        JSONObject state = state(context);
        return !state.optBoolean("blocked", true)
                && serverTime(context) < state.optLong("leaseUntil", 0L)
                && !context.getSharedPreferences("evsanix", Context.MODE_PRIVATE).getBoolean("device_banned", false);
    }

    /**
     * When denied, the action is queued, the panel shown and a sync requested. `accept` runs the
     * action once an allowed answer arrives.
     */
    public static void whenAllowed(Activity activity, Runnable action) {
        if (canUse(activity)) action.run();
        else { pending.put(activity, action); show(activity); DeviceSync.poll(activity); }
    }

    public static void start(Activity activity, Runnable onRevoked) {
        revocations.put(activity, onRevoked);
        render(activity);
        // Removing before posting keeps a single tick chain however many activities call `start`.
        ui.removeCallbacks(tick); ui.postDelayed(tick, 1_000);
    }

    public static void stop(Activity activity) {
        revocations.remove(activity); pending.remove(activity); setup.remove(activity); warningModals.remove(activity); panelStates.remove(activity);
        remove(overlays.remove(activity)); remove(warnings.remove(activity));
        // The tick stops rescheduling itself anyway when the map is empty. This removes the
        // pending post at once.
        if (revocations.isEmpty()) ui.removeCallbacks(tick);
    }

    /**
     * Hides the block panel and marks the activity as in setup, so ticks don't put the panel back
     * while access is still denied.
     */
    public static void allowSetup(Activity activity) { warningModals.remove(activity); setup.add(activity); remove(overlays.remove(activity)); }

    /**
     * While a panel is shown, every key is consumed so the screen beneath never receives input.
     * Back and Escape act on key-up only.
     */
    public static boolean handleKey(Activity activity, android.view.KeyEvent event) {
        View panel = overlays.get(activity);
        if (panel == null) return false;
        int key = event.getKeyCode();
        if (key == android.view.KeyEvent.KEYCODE_BACK || key == android.view.KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == android.view.KeyEvent.ACTION_UP) handleBack(activity);
            return true;
        }
        List<View> clickables = new ArrayList<>();
        clickable(panel, clickables);
        if (clickables.isEmpty()) return true;
        // Focus outside the collected list, or no focus, counts as the first item.
        int index = clickables.indexOf(panel.findFocus());
        if (index < 0) index = 0;
        View view = clickables.get(index);
        if (key == android.view.KeyEvent.KEYCODE_DPAD_UP || key == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                || key == android.view.KeyEvent.KEYCODE_DPAD_DOWN || key == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                // Up and Left step back and Down and Right step forward through the list in tree
                // order, clamped at both ends: with 4 items, Down on index 3 stays on 3.
                int direction = key == android.view.KeyEvent.KEYCODE_DPAD_UP || key == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                clickables.get(Math.max(0, Math.min(clickables.size() - 1, index + direction))).requestFocus();
            }
            return true;
        }
        if (key == android.view.KeyEvent.KEYCODE_DPAD_CENTER || key == android.view.KeyEvent.KEYCODE_ENTER || key == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Press state on key-down and the click on key-up mirror a touch tap, so one key press
            // clicks once.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) view.setPressed(true);
            if (event.getAction() == android.view.KeyEvent.ACTION_UP) { view.setPressed(false); view.performClick(); }
            return true;
        }
        return true;
    }

    /**
     * Depth-first, pre-order collection of clickable TextViews, which gives the panel's buttons in
     * layout order.
     */
    private static void clickable(View view, List<View> result) {
        if (view.isClickable() && view instanceof TextView) result.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickable(((ViewGroup) view).getChildAt(i), result);
    }
    /**
     * The last-day modal is simply dismissed, but a block panel can only be left by closing the
     * activity.
     */
    public static boolean handleBack(Activity activity) {
        if (!overlays.containsKey(activity)) return false;
        if (warningModals.remove(activity)) remove(overlays.remove(activity));
        else activity.finish();
        return true;
    }
    /**
     * Clearing the setup mark first lets `render` rebuild the panel.
     */
    public static void show(Activity activity) { setup.remove(activity); render(activity); }

    private static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    private static void render(Activity activity) {
        // Views are never attached to a finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        FrameLayout host = (FrameLayout) activity.findViewById(android.R.id.content);
        if (host == null) return;
        boolean allowed = canUse(activity);
        JSONObject state = state(activity);
        long now = serverTime(activity);
        // An open last-day modal is left untouched while the trial is still allowed.
        if (allowed && warningModals.contains(activity) && "trial".equals(state.optString("state"))) return;
        if (allowed) {
            warningModals.remove(activity);
            remove(overlays.remove(activity));
            setup.remove(activity);
            // The banner appears when a trial has a day or less left, 86_400_000 ms, and is added
            // only once per activity. For example, 3_600_000 ms left shows it, and later ticks
            // skip it.
            if ("trial".equals(state.optString("state")) && state.optLong("trialEndsAt", 0L) - now <= 86_400_000L && !warnings.containsKey(activity)) {
            TextView warning = EvsanixUi.text(activity, "Resta apenas 1 dia de teste gratuito · Ativar", 12, EvsanixUi.WHITE, true);
            warning.setTag("license_last_day");
                warning.setPadding(EvsanixUi.dp(activity, 15), EvsanixUi.dp(activity, 12), EvsanixUi.dp(activity, 15), EvsanixUi.dp(activity, 12));
                warning.setGravity(Gravity.CENTER);
                warning.setBackground(EvsanixUi.round(activity, 0xFF57357D, 12, true));
                // Tapping the banner opens the same panel as a dismissible modal rather than a
                // block screen.
                warning.setOnClickListener(view -> { setup.remove(activity); warningModals.add(activity); renderPanel(activity, host, state, true); });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
                params.setMargins(EvsanixUi.dp(activity, 16), EvsanixUi.dp(activity, 10), EvsanixUi.dp(activity, 16), 0);
                host.addView(warning, params); warnings.put(activity, warning);
            }
            return;
        }
        // Once access is denied, the trial banner is removed so only the block panel remains.
        remove(warnings.remove(activity));
        if (setup.contains(activity)) return;
        warningModals.remove(activity);
        // Example key "trial:false:false". The panel is rebuilt, and onRevoked run, only when the
        // key changes or the screen dropped the panel. Otherwise it keeps its text and focus.
        String stateKey = state.optString("state", "unknown") + ":" + (serverTime(activity) == Long.MAX_VALUE) + ":" + state.optBoolean("blocked");
        // A different state key drops the old panel so the code below builds one with the new
        // wording.
        if (overlays.containsKey(activity) && !stateKey.equals(panelStates.get(activity))) remove(overlays.remove(activity));
        panelStates.put(activity, stateKey);
        Runnable revoked = revocations.get(activity);
        // A panel still attached to this host means nothing changed, so the callback does not run
        // again.
        if (overlays.containsKey(activity) && overlays.get(activity).getParent() == host) return;
        if (revoked != null) revoked.run();
        renderPanel(activity, host, state, false);
    }

    private static void renderPanel(Activity activity, FrameLayout host, JSONObject state, boolean lastDayModal) {
        // Detaches any previous panel first, so each activity has at most one overlay.
        remove(overlays.remove(activity));
        // Access can't be settled without a fresh answer from the server
        boolean temporaryFailure = !(state.has("serverNow")
                && serverTime(activity) != Long.MAX_VALUE
                && (state.optBoolean("blocked")
                || serverTime(activity) < state.optLong("leaseUntil", 0L)
                || !state.isNull("expiresAt") && state.optLong("expiresAt", 0L) <= serverTime(activity)));
        LinearLayout dialog;
        FrameLayout panel = new FrameLayout(activity);
        panel.setTag("license_block_screen");
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF221739, 0xFF090E1C, 0xFF14243D}));
        // Clickable and focusable in touch mode, so touches and focus stay on the panel instead of
        // reaching views beneath it.
        panel.setClickable(true);
        panel.setFocusableInTouchMode(true);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        panel.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout page = EvsanixUi.column(activity);
        page.setGravity(Gravity.CENTER);
        page.setPadding(EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 24));
        scroll.addView(page);
        dialog = EvsanixUi.column(activity);
        dialog.setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setPadding(EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 25), EvsanixUi.dp(activity, 24), EvsanixUi.dp(activity, 25));
        dialog.setBackground(EvsanixUi.round(activity, 0xFF1C2034, 24, true));
        // The dialog is at most 620dp wide and leaves 48dp for the page's 24dp padding on each
        // side. On a 400dp-wide screen it gets 352dp.
        page.addView(dialog, new LinearLayout.LayoutParams(Math.min(EvsanixUi.dp(activity, 620), activity.getResources().getDisplayMetrics().widthPixels - EvsanixUi.dp(activity, 48)), -2));

        ImageView wordmark = new ImageView(activity);
        wordmark.setImageResource(R.drawable.mistic_menu_wordmark);
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dialog.addView(wordmark, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 180), EvsanixUi.dp(activity, 65)));

        // With "blocked" false, leaseUntil 100, server time 150 and expiresAt 500, the lease
        // lapsed before access ended, so `temporaryFailure` is true and the connect text is shown.
        // Otherwise "disabled", or a device ban while not blocked, reads as deactivated. A
        // positive `activatedAt` reads as an expired activation, and anything else as the end of
        // the trial.
        String reason = temporaryFailure
                ? "Conecte para verificar seu acesso."
                : "disabled".equals(state.optString("state")) || (!state.optBoolean("blocked") && activity.getSharedPreferences("evsanix", 0).getBoolean("device_banned", false)) ? "Este acesso está desativado." : (state.optLong("activatedAt", 0L) > 0 ? "Sua ativação venceu." : "Seu teste gratuito acabou.");
        TextView title = EvsanixUi.text(activity, lastDayModal ? "Resta apenas 1 dia de teste gratuito." : reason, 24, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2); titleParams.topMargin = EvsanixUi.dp(activity, 20); titleParams.bottomMargin = EvsanixUi.dp(activity, 15);
        dialog.addView(title, titleParams);
        TextView body = EvsanixUi.text(activity, temporaryFailure ? "Conecte o aparelho à internet e atualize a ativação para continuar." : "Entre em contato com seu fornecedor para ativar o MisticPlay. Informe o MAC abaixo.", 14, 0xFFC7BACF, false);
        body.setGravity(Gravity.CENTER); dialog.addView(body);
        TextView mac = EvsanixUi.text(activity, DeviceIdentity.id(activity), 23, EvsanixUi.WHITE, true);
        mac.setGravity(Gravity.CENTER); mac.setTag("license_mac"); mac.setPadding(0, EvsanixUi.dp(activity, 22), 0, EvsanixUi.dp(activity, 22));
        dialog.addView(mac);

        TextView refresh = EvsanixUi.button(activity, "Atualizar ativação", true);
        refresh.setTag("license_refresh");
        // Updates the body text at once. The panel is rebuilt only when a later render sees a
        // different state key.
        refresh.setOnClickListener(view -> { DeviceSync.poll(activity); body.setText("Consultando sua ativação. Confira também a conexão com a internet."); });
        dialog.addView(refresh, new LinearLayout.LayoutParams(-1, -2));
        TextView partnerEntry = EvsanixUi.button(activity, "Entrar com código parceiro", false);
        partnerEntry.setTag("license_partner_login");
        // Marks setup so ticks don't restore the panel during login. Outside `MainActivity`, it
        // opens `MainActivity` with the "license_login" flag and closes this screen.
        partnerEntry.setOnClickListener(view -> { remove(overlays.remove(activity)); setup.add(activity); if (activity instanceof MainActivity) ((MainActivity) activity).showLicenseLogin(); else { activity.startActivity(new Intent(activity, MainActivity.class).putExtra("license_login", true)); activity.finish(); } });
        LinearLayout.LayoutParams partnerParams = new LinearLayout.LayoutParams(-1, -2);
        partnerParams.topMargin = EvsanixUi.dp(activity, 10);
        dialog.addView(partnerEntry, partnerParams);
        if (lastDayModal) {
            TextView continueTrial = EvsanixUi.button(activity, "Continuar meu teste", false);
            // Only the modal is closed. The banner stays, since its entry in `warnings` is kept.
            continueTrial.setOnClickListener(view -> { warningModals.remove(activity); remove(overlays.remove(activity)); });
            dialog.addView(continueTrial, new LinearLayout.LayoutParams(-1, -2));
        }
        TextView close = EvsanixUi.button(activity, "Sair", false);
        close.setOnClickListener(view -> activity.finish()); dialog.addView(close, new LinearLayout.LayoutParams(-1, -2));
        host.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        overlays.put(activity, panel); List<View> clickables = new ArrayList<>(); clickable(panel, clickables);
        // Making the buttons focusable in touch mode lets `handleKey` move focus even after touch
        // input. The refresh button starts focused.
        for (View view : clickables) view.setFocusableInTouchMode(true); refresh.requestFocus();
    }
}
