/*
 * Opens the settings screen while signed in, with one favourite stored and no licence allowed, and
 * checks the stream mode, performance mode, clearing favourites, a new parental PIN that then
 * opens an adult channel, and removing the saved list. openSettings stores the favourite before
 * signing in, then opens Configurações. close also resets ParentalControl. The dialog helpers
 * always act on the newest dialog, and type finds a field by its content description.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, parental control and saved lists, reached as a user does with the licence refused: the
 * licence panel's partner login signs in, and that session browses until something plays
 * (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class ParentalSettingsTest {
    private final AppScreen screen = new AppScreen();
    /**
     * These are the same profile preferences the app reads, taken from the screen's context.
     */
    private final SharedPreferences prefs = Profiles.preferences(screen.context);

    @Before
    public void openSettings() {
        // The favourite is movie 101 under the server, stored before sign-in so the screen finds
        // it already set.
        prefs.edit().putStringSet("favorites", Set.of(AppScreen.SERVER + "/movie/demo/demo123/101.mp4")).apply();
        screen.signedIn();
        screen.click("Configurações");
        assertNotNull(screen.tagged("tv_settings"));
    }

    @After
    public void close() {
        screen.close();
        // The static reset keeps a PIN set in one test from carrying into the next.
        ParentalControl.clear();
    }

    private AlertDialog dialog() {
        // The newest dialog of any kind is taken, and the cast throws if it is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the newest dialog's field labelled so (the label is its content description). */
    private void type(String label, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any content description that contains the label, ignoring
        // case, so "Nova senha" also matches "Confirmar nova senha"; get(0) takes the first match
        // in view order.
        dialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((EditText) found.get(0)).setText(text);
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's work finish before the next assertion.
        screen.idle();
    }

    @Test
    public void settingsStoreTheStreamModePerformanceModeAndClearFavourites() {
        // The second mode button, index 1, is Antispoiler.
        screen.tagged("tv_settings_mode_1").performClick();
        screen.idle();
        assertEquals("Antispoiler", prefs.getString("stream_mode", ""));
        // The button's content description reports that it is selected.
        assertTrue(screen.tagged("tv_settings_mode_1").getContentDescription().toString().startsWith("Antispoiler, selecionado"));
        screen.click("Modo Desempenho");
        assertTrue(prefs.getBoolean("tv_reduce_motion", false));
        assertNotNull(screen.find("Modo Desempenho: LIGADO"));
        screen.click("Limpar Favoritos");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming removes the favourites key entirely rather than leaving an empty set.
        assertFalse(prefs.contains("favorites"));
    }

    @Test
    public void aNewParentalPinGuardsAnAdultChannel() {
        // The current PIN is typed as "0000" and the new one twice as "4321".
        screen.click("Definir PIN");
        AlertDialog settings = dialog();
        type("Senha parental atual", "0000");
        type("Nova senha", "4321");
        type("Confirmar nova senha", "4321");
        press(settings, AlertDialog.BUTTON_POSITIVE);
        // The dialog closing is the sign that the new PIN was accepted.
        assertFalse(settings.isShowing());

        screen.click("Canais ao Vivo");
        screen.await(() -> ((ListView) screen.tagged("tv_live_list")).getCount() > 0);
        ListView channels = (ListView) screen.tagged("tv_live_list");
        int adult = 0;
        while (!((PlaylistParser.Entry) channels.getItemAtPosition(adult)).name.equals("Canal Privê")) adult++;
        // The row is clicked by position alone, with no child view passed.
        channels.performItemClick(null, adult, adult);
        screen.idle();
        AlertDialog gate = dialog();
        assertEquals("Controle parental · 18+", shadowOf(gate).getTitle().toString());
        type("Senha parental", "0000");
        press(gate, AlertDialog.BUTTON_POSITIVE);
        // The old PIN no longer works, so the gate stays open.
        assertTrue(gate.isShowing());
        type("Senha parental", "4321");
        press(gate, AlertDialog.BUTTON_POSITIVE);
        // The gate closes only once the new PIN is entered.
        assertFalse(gate.isShowing());
        // Past the gate the channel's preview needs the licence, which the panel refuses.
        assertNotNull(screen.tagged("license_block_screen"));
    }

    @Test
    public void removesTheSavedList() {
        screen.click("Minhas listas");
        assertNotNull(screen.find("Ativa agora"));
        // A long press on the first list's button opens its menu.
        screen.tagged("tv_list_use_0").performLongClick();
        screen.idle();
        // Item 1 is the menu's second option, and the confirmation dialog that follows is then
        // accepted.
        shadowOf(dialog()).clickOnItem(1);
        screen.idle();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(TvSources.get(screen.context, 0));
        // Once slot 0 is empty, its button to add a list takes its place.
        assertNotNull(screen.tagged("tv_list_add_0"));
    }
}
