/*
 * Covers the app's first start when the panel refuses the licence and nothing is set up. The
 * splash hands off to MainActivity, and the refusal panel shows the device ID and leads to the
 * partner login. The entry choice leads to both the activation screen and the login form. The
 * panel still covers the profile picker after a configuration change, and partnerLogin is the
 * shared path into the login form.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start with the panel's licence refused (bash stubs/start.sh): nothing set up yet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class StartJobsTest {
    private final AppScreen screen = new AppScreen();

    @After
    public void close() {
        screen.close();
    }

    /** The panel's refusal covers MainActivity; its "Entrar com código parceiro" opens the login form. */
    private void partnerLogin() {
        screen.openMain();
        screen.await(() -> screen.find("Este acesso está desativado.") != null);
        // The panel's MAC field shows the same device ID that DeviceIdentity gives.
        assertEquals(DeviceIdentity.id(screen.context), ((TextView) screen.tagged("license_mac")).getText().toString());
        screen.click("Entrar com código parceiro");
    }

    @Test
    public void theSplashOpensMainActivityWhenNothingIsSetUp() {
        ProfileActivity splash = screen.open(ProfileActivity.class, new Intent(screen.context, ProfileActivity.class));
        screen.await(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLicencePanelOpensThePartnerLogin() {
        partnerLogin();
        assertNull(screen.tagged("license_block_screen"));
        assertNotNull(screen.tagged("tv_login_form"));
    }

    @Test
    public void theEntryChoiceOpensTheActivationScreenAndTheLogin() {
        partnerLogin();
        // Back from the login form lands on the entry choice, and back from the activation screen
        // returns there too.
        screen.activity.onBackPressed();
        screen.idle();
        assertNotNull(screen.find("Como você quer entrar?"));
        screen.click("Ver código de ativação");
        assertEquals(DeviceIdentity.id(screen.context), ((TextView) screen.tagged("tv_activation_mac")).getText().toString());
        // The ID is six upper-case two-digit hex pairs joined by colons.
        assertTrue(DeviceIdentity.id(screen.context).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        screen.activity.onBackPressed();
        screen.idle();
        screen.click("Entrar com login e senha");
        assertNotNull(screen.tagged("tv_login_form"));
        assertNull(screen.tagged("license_block_screen"));
    }

    /** A keyboard plugged in redraws the picker through setContentView, which dropped the panel for good. */
    @Test
    public void theLicencePanelStillCoversThePickerAfterAConfigurationChange() {
        // A saved source keeps the picker open, so the panel can be seen over it.
        Profiles.raw(screen.context).edit().putString("playlist_url", AppScreen.SOURCE).apply();
        screen.open(ProfileActivity.class, new Intent(screen.context, ProfileActivity.class));
        screen.await(() -> screen.find("Quem está assistindo?") != null && screen.find("Este acesso está desativado.") != null);
        Configuration keyboard = new Configuration(screen.activity.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        // The QWERTY keyboard value drives the activity through a configuration change, and after
        // one second of looper time the block screen must still be there.
        screen.controller.configurationChange(keyboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(screen.tagged("license_block_screen"));
    }
}
