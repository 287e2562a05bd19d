/*
 * Checks, under Robolectric, how resume points (PlaybackHistory) and the viewing list
 * (WatchHistory) are kept in the active profile's preferences. The cases are the player restoring
 * a position, a finished title restarting, the settings action clearing only resume points, and
 * deduplicated history kept per profile. The player test polls with waitFor, because its history
 * item appears only after a wait.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest {
    private static final String MOVIE = "http://localhost:8090/movie/demo/demo123/101.mp4";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Profiles.preferences(context);
    private final PlaylistParser.Entry movie = new PlaylistParser.Entry("O Último Guardião", "Filmes Ação", MOVIE, "");

    /**
     * Up to 200 rounds of a 50 ms sleep plus a main-looper run, about 10 s, then asserts, so a
     * condition never met fails instead of hanging.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void thePlayerResumesATitleWhereItStopped() throws Exception {
        // The stub's sample film lasts 4 s; the player stopped at 2 s.
        PlaybackHistory.save(prefs, MOVIE, 2000, 4000, false);
        long now = System.currentTimeMillis();
        // A lease one hour (3,600,000 ms) past now, stored as if the panel had answered, lets the
        // player past the licence gate.
        LicenseGate.accept(context, new JSONObject().put("blocked", false).put("serverNow", now).put("leaseUntil", now + 3_600_000));
        Intent intent = new Intent(context, PlayerActivity.class).putExtra("name", movie.name).putExtra("group", movie.group)
                .putExtra("logo", movie.logo).putExtra("url", MOVIE).putExtra("live", false)
                .putExtra("playback_url", PlaybackOptions.address(MOVIE, false, "mpegts"));
        // Started but not resumed: the resumed player's licence poll would meet the panel's refusal.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).create().start();
        waitFor(() -> !WatchHistory.all(prefs).isEmpty());
        WatchHistory.Item item = WatchHistory.all(prefs).get(0);
        assertEquals(MOVIE, item.entry.url);
        // Resumed from the stored 2000 ms rather than from 0.
        assertTrue(item.position >= 2000 && item.position < 4000);
        player.stop().destroy();
        // With a 4000 ms duration the end zone is min(60000, 4000 / 20) = 200 ms, so a point
        // survives only below 3800 ms; stopping did not count as finished.
        assertTrue(PlaybackHistory.position(prefs, MOVIE) >= 2000);
        assertEquals(MOVIE, WatchHistory.continuing(prefs).get(0).entry.url);
    }

    @Test
    public void aFinishedTitleStartsAgainFromTheBeginning() {
        // 1000 ms remain, more than 200, so this point is stored.
        PlaybackHistory.save(prefs, MOVIE, 3000, 4000, false);
        // What the player stores once the title ends.
        WatchHistory.save(prefs, movie, 4000, 4000, false, true);
        // Math.max gives 5000, past the 4000 duration: 4000 - 5000 = -1000 <= 200, so the point is
        // removed and position reads 0.
        PlaybackHistory.save(prefs, MOVIE, Math.max(5000, 4000), 4000, false);
        assertEquals(0, PlaybackHistory.position(prefs, MOVIE));
        assertTrue(WatchHistory.all(prefs).get(0).completed);
        assertTrue(WatchHistory.continuing(prefs).isEmpty());
    }

    @Test
    public void theSettingsActionEmptiesTheContinueShelfButKeepsTheHistory() {
        WatchHistory.save(prefs, movie, 2000, 4000, false, false);
        PlaybackHistory.save(prefs, MOVIE, 2000, 4000, false);
        assertEquals(1, WatchHistory.continuing(prefs).size());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        // Clears every resume point while the history list keeps its one item.
        main.get().onSettingsAction("continue");
        main.stop().destroy();
        assertTrue(WatchHistory.continuing(prefs).isEmpty());
        assertEquals(0, PlaybackHistory.count(prefs));
        assertEquals(1, WatchHistory.all(prefs).size());
    }

    @Test
    public void historyIsKeptPerProfileNewestFirstWithoutRepeats() {
        WatchHistory.save(prefs, movie, 1000, 4000, false, false);
        PlaylistParser.Entry channel = new PlaylistParser.Entry("ESPN HD", "Esportes", "http://localhost:8090/live/demo/demo123/1.ts", "");
        WatchHistory.save(prefs, channel, 0, 0, true, false);
        // Saving the movie again moves it to the front instead of adding a second item, hence two
        // items with the movie first.
        WatchHistory.save(prefs, movie, 1500, 4000, false, false);
        assertEquals(MOVIE, WatchHistory.all(prefs).get(0).entry.url);
        assertEquals(2, WatchHistory.all(prefs).size());
        // Live drops the point whatever the position; the early return on duration 0 applies only
        // when live is false.
        PlaybackHistory.save(prefs, channel.url, 9000, 0, true);
        assertEquals(0, PlaybackHistory.position(prefs, channel.url));
        // commit writes at once, so the next preferences lookup already sees profile "kids1" and
        // its own empty store.
        Profiles.raw(context).edit().putString("active_profile", "kids1").commit();
        SharedPreferences other = Profiles.preferences(context);
        assertTrue(WatchHistory.all(other).isEmpty());
        assertFalse(WatchHistory.all(prefs).isEmpty());
    }
}
