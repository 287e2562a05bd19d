/*
 * Checks how AppUpdater reacts to the version the panel offers, from an activity whose installed
 * versionCode each test sets. When the offer is newer, a dialog appears. When the installed
 * version is not older, only a toast appears. Both tests call check(true) and then poll with
 * NoticeClientTest.await, because the result is not ready when check returns.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void offersTheNewerVersionThePanelNames() throws Exception {
        // The activity starts with versionCode 1, so the version the panel offers counts as newer.
        assertEquals(1, activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        AppUpdater updater = new AppUpdater(activity);
        updater.check(true);
        AlertDialog dialog = NoticeClientTest.await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Atualização disponível", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Correções de estabilidade"));
        updater.close();
        // close dismisses the dialog that check opened.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void saysUpToDateWhenTheInstalledVersionIsNotOlder() throws Exception {
        // Setting the installed versionCode to 2 means the offered version is no longer newer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        AppUpdater updater = new AppUpdater(activity);
        updater.check(true);
        NoticeClientTest.await(ShadowToast::getTextOfLatestToast);
        assertEquals("O aplicativo já está atualizado.", ShadowToast.getTextOfLatestToast());
        // In the up-to-date case the toast is the only feedback and no dialog is created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        updater.close();
    }
}
