package com.evsanix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens in tests as a user would: finds views by text or tag, clicks and waits. */
final class AppScreen {
    static final String SERVER = "http://localhost:8090";
    static final String SOURCE = SERVER + "/get.php?username=demo&password=demo123&type=m3u_plus&output=ts";

    final Context context = RuntimeEnvironment.getApplication();
    ActivityController<? extends Activity> controller;
    Activity activity;

    <T extends Activity> T open(Class<T> type, Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        idle();
        return type.cast(activity);
    }

    MainActivity openMain() {
        return open(MainActivity.class, new Intent(context, MainActivity.class));
    }

    void close() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** The view that shows the text (or content description) in the activity or its newest dialog. */
    View find(String text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Clicks the view showing the text, or the row or card around it that takes the click. */
    void click(String text) {
        View view = find(text);
        assertTrue("no view shows " + text, view != null);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The first view of the type, at or under view, that passes the test. */
    static <T extends View> T first(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    View tagged(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while worker threads reach the stubs. */
    void await(BooleanSupplier done) {
        long until = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    /** Fills the login form (reached from the licence panel's "Entrar com código parceiro") and enters. */
    void signIn(String server, String user, String password) {
        View form = tagged("tv_login_form");
        ArrayList<View> fields = new ArrayList<>();
        for (String label : new String[]{"URL / CÓDIGO", "USUÁRIO", "SENHA"}) form.findViewsWithText(fields, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((EditText) fields.get(0)).setText(server);
        ((EditText) fields.get(1)).setText(user);
        ((EditText) fields.get(2)).setText(password);
        click("ENTRAR NO PLAYER");
    }

    /** Signs in to stubs/provider from the login form and waits for the home. */
    MainActivity signedIn() {
        CatalogImportService.state = null;
        MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class).putExtra("license_login", true));
        signIn(SERVER, "demo", "demo123");
        await(() -> tagged("tv_featured") != null);
        dismissDialogs();
        return main;
    }

    void dismissDialogs() {
        Dialog dialog;
        while ((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()) { dialog.dismiss(); idle(); }
    }

    /**
     * The test's own licence: a lease valid for a day, stored as DeviceSync would store the panel's
     * answer. The stub panel itself always refuses, so a test stores this after the app's first sync.
     */
    void allowLicence() {
        await(() -> context.getSharedPreferences("mistic_license", Context.MODE_PRIVATE).contains("snapshot"));
        try {
            long now = System.currentTimeMillis();
            LicenseGate.accept(context, new JSONObject().put("blocked", false).put("state", "active")
                    .put("serverNow", now).put("leaseUntil", now + 86_400_000L));
        } catch (Exception e) { throw new AssertionError(e); }
        idle();
    }
}
