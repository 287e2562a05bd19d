/*
 * Stores an access code, starts MainActivity and follows the panel's notice from its banner,
 * through its dialog, to a dismissal that is saved in the cached notices under that access code. A
 * second test checks that a stored code with a space makes the fetcher throw IOException. await
 * runs the main looper and polls until a value appears; find searches the view tree for visible
 * text.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticeClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void thePanelsNoticeIsShownAsTheBannerAndStaysDismissed() throws Exception {
        // commit writes synchronously, so the code is already stored when setup creates and
        // resumes the activity.
        context.getSharedPreferences("evsanix", Context.MODE_PRIVATE).edit().putString("access_code", "DEMO2024").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The banner's text is the notice title wrapped as "● AVISO: <title>  ›".
        TextView banner = await(() -> find(activity.getWindow().getDecorView(), "● AVISO: Bem-vindo  ›"));
        banner.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bem-vindo", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, which includes hiding the banner.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        SharedPreferences prefs = Profiles.preferences(context);
        // The cached notices are parsed from the "notice_cache" string, which defaults to empty.
        List<NoticeClient.Notice> cached = NoticeClient.parse(prefs.getString("notice_cache", ""));
        assertTrue(cached.get(0).dismissed(prefs, "DEMO2024"));
        // Dismissals are kept per access code.
        assertTrue(!cached.get(0).dismissed(prefs, "OTHER1"));
        // Running the activity through its ending lifecycle keeps it from outliving the test.
        controller.pause().stop().destroy();
    }

    @Test(expected = java.io.IOException.class)
    public void aMalformedStoredCodeFailsAsIOException() throws Exception {
        NoticeClient.fetcher.fetch("a b");
    }

    static <T> T await(Callable<T> condition) throws Exception {
        // Up to 300 tries 50 ms apart, about 15 s, with the main looper drained before each check;
        // the first non-null value is returned.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static TextView find(View view, String text) {
        // The text must match exactly and the view itself must be VISIBLE; its parents' visibility
        // is not checked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.getVisibility() == View.VISIBLE) return (TextView) view;
        // The search is depth-first, so the first match in child order wins.
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
