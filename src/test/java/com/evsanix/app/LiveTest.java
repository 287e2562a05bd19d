/*
 * Checks the live channel list: its 200-item paging, filtering by category, the preview panel with
 * its short guide, and the second click on the same channel that starts PlayerActivity; it also
 * checks that the sports screen shows the game list beside the sports channels. The channels
 * helper waits until the list holds an exact count, which makes it the wait for each page load.
 * The choose helper clicks a row and returns that row's entry. The line helper looks for text by
 * prefix through AppScreen.first.
 */
package com.evsanix.app;

import static com.evsanix.app.AppScreen.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live channels with their preview and short EPG, and the sports screen, from stubs/provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class LiveTest {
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

    private ListView channels(int count) {
        // The count must match exactly, so while a page is still loading the wait goes on, and a
        // list that grows past the count also keeps waiting.
        app.await(() -> app.tagged("tv_live_list") != null && ((ListView) app.tagged("tv_live_list")).getCount() == count);
        return (ListView) app.tagged("tv_live_list");
    }

    private PlaylistParser.Entry choose(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        app.idle();
        // The entry is read after the click, from the same adapter position.
        return (PlaylistParser.Entry) list.getItemAtPosition(position);
    }

    /** The first text in the view that starts with the prefix. */
    private static TextView line(View view, String prefix) {
        return first(view, TextView.class, text -> text.getText().toString().startsWith(prefix));
    }

    @Test
    public void aChannelPreviewsWithItsGuideAndASecondOkPlaysIt() {
        app.tagged("tv_nav_1").performClick();
        app.idle();
        // Channels come in pages of 200; the next page loads as the list scrolls to its end.
        ListView list = channels(200);
        // Changing category starts the list again from its first page of 200.
        app.tagged("tv_category_Variedades").performClick();
        app.idle();
        list = channels(200);
        // Selecting the last loaded row, index 199, reaches the end of the list; the category
        // holds 230 channels, so the second page adds 30.
        list.setSelection(199);
        list = channels(230);
        app.tagged("tv_category_Esportes").performClick();
        app.idle();
        list = channels(8);
        PlaylistParser.Entry espn = choose(list, 0);
        assertEquals("ESPN HD", espn.name);
        // The lines about the channel sit beside the preview frame, inside the frame's parent, so
        // that parent is the view searched.
        View info = (View) app.tagged("live_preview_frame").getParent();
        assertNotNull(line(info, "ESPN HD"));
        // A PlayerView with a player attached shows that the preview is actually playing.
        assertNotNull(first(info, PlayerView.class, view -> view.getPlayer() != null));
        // The guide lines arrive after the preview starts, so they are awaited rather than
        // asserted at once.
        app.await(() -> line(info, "Agora • ") != null);
        String now = line(info, "Agora • ").getText().toString();
        // The title is whatever follows the last " • "; for "Agora • X • Y" that gives Y, which
        // then has to appear in the line "Y ao vivo em ESPN HD.".
        String title = now.substring(now.lastIndexOf(" • ") + 3);
        assertNotNull(line(info, title + " ao vivo em ESPN HD."));
        assertNotNull(line(info, "A seguir • "));
        // The first click only previews, so no activity has been started yet.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        choose(list, 0);
        Intent player = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(espn.url, player.getStringExtra("url"));
        // The url extra is the entry's own URL, while playback_url is the provider's live .ts path
        // that is actually played.
        assertEquals("http://localhost:8090/live/demo/demo123/1.ts", player.getStringExtra("playback_url"));
        assertTrue(player.getBooleanExtra("live", false));
    }

    @Test
    public void sportsShowTodaysGamesAboveTheSportsChannels() {
        app.tagged("tv_nav_4").performClick();
        app.idle();
        ListView list = channels(8);
        // Every row on the sports screen belongs to the Esportes group.
        for (int i = 0; i < 8; i++) assertEquals("Esportes", ((PlaylistParser.Entry) list.getItemAtPosition(i)).group);
        assertNotNull(app.find("Canais de esportes"));
        // The games load separately from the channels, so they are waited for.
        app.await(() -> app.find("Real Vale × Esporte Clube Lago") != null);
        assertNotNull(app.find("21:45 • Liga dos Campeões"));
    }
}
