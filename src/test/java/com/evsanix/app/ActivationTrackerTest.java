/*
 * Drives ActivationTracker.schedule against a stored direct Xtream login whose report the stub
 * panel refuses. It checks which activation keys the tracker leaves in the evsanix preferences.
 * Each schedule runs in the background, so finished waits for the tracker's private running flag
 * to clear before any assertion.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTrackerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("evsanix", Context.MODE_PRIVATE);

    @Test
    public void thePanelsRefusalKeepsOnlyTheAttemptAndIsNotRetriedAtOnce() throws Exception {
        prefs.edit().putString("playlist_url", "http://localhost:8090/get.php?username=demo&password=demo123&type=m3u_plus&output=m3u8")
                .putString("access_user", "demo").putString("license_access_mode", "direct").commit();
        // A report scheduled by an earlier test would swallow this call.
        finished();
        ActivationTracker.schedule(activity);
        finished();
        // A refused report records only when it was tried and for which account; the success,
        // account and proof keys stay absent.
        String account = prefs.getString("activation_attempt_account", "");
        long attempt = prefs.getLong("activation_attempt", 0L);
        assertFalse(account.isEmpty());
        assertTrue(attempt > 0);
        assertFalse(prefs.contains("activation_account"));
        assertFalse(prefs.contains("activation_success"));
        assertFalse(prefs.contains("activation_proof"));

        ActivationTracker.schedule(activity);
        finished();
        // Scheduling again for the same account leaves the attempt time unchanged, so no second
        // report was sent.
        assertEquals(attempt, prefs.getLong("activation_attempt", 0L));
        // Another account is reported at once.
        prefs.edit().putString("access_user", "outro").commit();
        ActivationTracker.schedule(activity);
        finished();
        // The attempt account now differs from the first one, showing that a new report went out
        // without waiting.
        assertFalse(account.equals(prefs.getString("activation_attempt_account", "")));
        // A reported account is reported again once DeviceIdentity makes a new token.
        prefs.edit().putString("activation_account", prefs.getString("activation_attempt_account", ""))
                .putLong("activation_success", 1L).commit();
        activity.getSharedPreferences("evsanix_device", Context.MODE_PRIVATE).edit().putString("token", "bad").commit();
        ActivationTracker.schedule(activity);
        finished();
        assertTrue(prefs.getLong("activation_attempt", 0L) > 0);
    }

    /**
     * Polls the static running flag under the ActivationTracker class lock; the supplier yields
     * null while the flag is set and true once it is clear. Reflection is needed because the field
     * is private.
     */
    private static void finished() throws Exception {
        Field running = ActivationTracker.class.getDeclaredField("running");
        running.setAccessible(true);
        NoticeClientTest.await(() -> {
            synchronized (ActivationTracker.class) { return running.getBoolean(null) ? null : true; }
        });
    }
}
