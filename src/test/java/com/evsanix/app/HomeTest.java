/*
 * Drives the home screen through AppScreen in a 960 by 540 dp configuration. Before each test it
 * signs in and allows the licence, and afterwards it closes. Checks look for exact visible text
 * with shown, or for views by tag with app.tagged. app.await and app.idle let background loading
 * and clicks settle. The tests cover the hero and carousels, the hero's list button, and how
 * WatchHistory and PlaybackHistory records feed the continue-watching shelf, the resume button and
 * the history screen.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home, its hero and carousels, and what the watch history feeds, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class HomeTest {
    /**
     * The movie the hero features, which is also the key stored in favourites.
     */
    private static final String MOVIE = "http://localhost:8090/movie/demo/demo123/101.mp4";
    private final AppScreen app = new AppScreen();

    @Before
    public void signIn() {
        app.signedIn();
        app.allowLicence();
    }

    @After
    public void close() {
        app.close();
    }

    /** The exact text shown, not a view whose text merely contains it. */
    private static TextView shown(View view, String text) {
        // Invisible or gone views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals needs the whole text to match, so "Em alta" does not match "Em Alta no
        // Mistic Play  ›".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        // Searches depth-first and returns the first match.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private TextView shown(String text) {
        return shown(app.activity.getWindow().getDecorView(), text);
    }

    @Test
    public void homeShowsTheHeroRowsAndThePanelsCarousels() {
        View hero = app.tagged("tv_featured");
        assertNotNull(shown(hero, "O Último Guardião"));
        assertNotNull(shown(hero, "▶ Assistir Agora"));
        // Carousel headings end in two spaces and a ›.
        assertNotNull(shown("Em Alta no Mistic Play  ›"));
        assertNotNull(shown("Canais ao Vivo  ›"));
        assertNotNull(app.find("Premiere 2 FHD"));
        // Today's games and the trending row appear later than the hero, so the test waits for
        // them.
        app.await(() -> shown("Jogos de hoje") != null && shown("Em alta") != null);
        assertNotNull(shown("Leões do Norte × Águias FC"));
        // A trending card searches the catalogue for its title.
        app.click("Fronteira Sul. Buscar no meu catálogo");
        // The search results include the series card for the trending title.
        app.await(() -> app.find("Fronteira Sul, Série") != null);
        // The home rows are hidden once the results show.
        assertNull(shown("Jogos de hoje"));
    }

    @Test
    public void heroListButtonStoresTheFavouriteInsteadOfPlaying() {
        TextView list = (TextView) app.tagged("tv_hero_favorite");
        assertEquals("＋ Minha Lista", list.getText().toString());
        list.performClick();
        app.idle();
        assertEquals("✓ Minha lista", list.getText().toString());
        // The favourite is stored in the profile's preferences as the movie's URL.
        assertEquals(Collections.singleton(MOVIE), Profiles.preferences(app.context).getStringSet("favorites", null));
        // The list button starts no activity, so nothing plays.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void watchHistoryFeedsContinueWatchingAndTheHistoryScreen() {
        SharedPreferences prefs = Profiles.preferences(app.context);
        // What PlayerActivity stores at a checkpoint: 30 min into 1 h 52 min, and a live channel.
        PlaylistParser.Entry movie = new PlaylistParser.Entry("O Último Guardião", "Lançamentos", MOVIE, "");
        WatchHistory.save(prefs, movie, 1_800_000, 6_720_000, false, false);
        PlaybackHistory.save(prefs, MOVIE, 1_800_000, 6_720_000, false);
        // A live channel saved at position 0 with its live flag set.
        WatchHistory.save(prefs, new PlaylistParser.Entry("ESPN HD", "Esportes", "http://localhost:8090/live/demo/demo123/1.ts", ""), 0, 0, true, false);
        // Going back home rebuilds the shelf from the saved history.
        app.tagged("tv_nav_0").performClick();
        app.idle();
        View shelf = app.tagged("tv_continue");
        // Only the movie appears on the shelf; the live channel does not.
        assertEquals(1, ((ViewGroup) shelf).getChildCount());
        // 6,720,000 ms minus 1,800,000 ms is 4,920,000 ms, or 82 minutes, shown as 1:22:00.
        assertNotNull(shown(shelf, "1:22:00 restantes"));
        ((ViewGroup) shelf).getChildAt(0).performClick();
        app.idle();
        // The stored playback position turns the detail's watch button into a resume button.
        assertEquals("▶ Retomar", ((TextView) app.tagged("tv_detail_watch")).getText().toString());

        app.activity.onBackPressed();
        app.idle();
        app.tagged("tv_nav_14").performClick();
        app.idle();
        assertNotNull(shown("Histórico"));
        // History is split into sections by kind: the movie appears under 1 and the channel under
        // 3. Kind 2 has nothing, so it shows the placeholder.
        assertNotNull(shown(app.tagged("tv_history_kind_1"), "O Último Guardião"));
        assertNotNull(shown(app.tagged("tv_history_kind_3"), "ESPN HD"));
        assertNotNull(shown(app.tagged("tv_history_kind_2"), "Nenhum conteúdo assistido nesta seção."));
    }
}
