package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** PlayerActivity as MainActivity starts it, behind the licence gate, on stubs/provider's media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class PlayerTest {
    private final AppScreen screen = new AppScreen();
    private final Context context = screen.context;
    private long licensed;
    private static final String MOVIE = AppScreen.SERVER + "/movie/demo/demo123/101.mp4";

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void playsAMovieFromItsDetailPage() {
        screen.signedIn();
        screen.allowLicence();
        screen.click("Lançamentos");
        screen.await(() -> screen.tagged("tv_catalog_grid") != null && ((GridView) screen.tagged("tv_catalog_grid")).getCount() > 0);
        ((GridView) screen.tagged("tv_catalog_grid")).performItemClick(null, 0, 0);
        screen.idle();
        screen.click("▶ Play");
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(MOVIE, intent.getStringExtra("url"));
        screen.close();

        openPlayer(intent);
        // The provider's four-second file plays: its length shows and the clock runs.
        play(() -> screen.find("0:04") != null && screen.find("0:02") != null);
        assertNotNull(screen.find("Ⅱ"));
        screen.click("−10 s");
        assertNotNull(screen.find("0:00"));
        // Ten seconds on stops at the end, so the title ends and counts as watched.
        screen.click("+10 s");
        assertNull(screen.find("0:00"));
        play(() -> WatchHistory.all(Profiles.preferences(context)).get(0).completed);
        assertEquals("O Último Guardião", WatchHistory.all(Profiles.preferences(context)).get(0).entry.name);
    }

    @Test
    public void suggestsWhatToWatchNextNearTheEnd() {
        screen.signedIn();
        screen.close();
        // As an earlier run would have left them: autoplay off, motion reduced (so no entrance
        // animation moves the looper's clock, and the title with it), a resume point 0.4 s before the end.
        SharedPreferences prefs = Profiles.preferences(context);
        prefs.edit().putBoolean("autoplay", false).putBoolean("tv_reduce_motion", true).commit();
        PlaybackHistory.save(prefs, MOVIE, 3600, 4000, false);
        PlayerActivity player = openPlayer(new Intent(context, PlayerActivity.class).putExtra("name", "O Último Guardião")
                .putExtra("group", "Lançamentos").putExtra("url", MOVIE).putExtra("live", false));
        play(() -> screen.find("▶") != null && screen.find("0:03") != null);
        // The player checks for the end once a second from when it was let through; playing
        // across one check inside the last 0.4 s, then pausing there with the remote's key (the
        // rail may already hide "Ⅱ"), opens the rail. The player's own thread takes the pause
        // before the clock moves on, so the title stops short of its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1850 - (SystemClock.uptimeMillis() - licensed) % 1000));
        screen.click("▶");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        PlayerView video = AppScreen.first(player.getWindow().getDecorView(), PlayerView.class, view -> view.getPlayer() != null);
        shadowOf(((ExoPlayer) video.getPlayer()).getPlaybackLooper()).idle();
        play(() -> screen.tagged("tv_recommendations") != null);
        assertNotNull(screen.find("Para assistir a seguir"));

        screen.click("Alvo Duplo");
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(AppScreen.SERVER + "/movie/demo/demo123/111.mp4", next.getStringExtra("url"));
        assertFalse(next.getBooleanExtra("live", true));
        assertTrue(player.isFinishing());
    }

    @Test
    public void channelUpOnALiveChannelOpensTheNextOne() {
        screen.signedIn();
        screen.click("Canais ao Vivo");
        screen.await(() -> screen.tagged("tv_live_list") != null && ((ListView) screen.tagged("tv_live_list")).getCount() > 1);
        ListView channels = (ListView) screen.tagged("tv_live_list");
        PlaylistParser.Entry first = (PlaylistParser.Entry) channels.getItemAtPosition(0), second = (PlaylistParser.Entry) channels.getItemAtPosition(1);
        screen.close();
        PlayerActivity player = openPlayer(new Intent(context, PlayerActivity.class).putExtra("name", first.name)
                .putExtra("group", first.group).putExtra("logo", first.logo).putExtra("url", first.url).putExtra("live", true));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP));
        screen.await(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(second.name, next.getStringExtra("name"));
        assertEquals(second.url, next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("live", false));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aStreamTheProviderRefusesShowsWhyAndRetries() {
        openPlayer(new Intent(context, PlayerActivity.class).putExtra("name", "O Último Guardião")
                .putExtra("url", MOVIE.replace("demo123", "errada")).putExtra("live", false));
        String refused = "O servidor recusou o vídeo (HTTP 401). Confira o acesso.";
        play(() -> screen.find(refused) != null);
        screen.find("Tentar novamente").performClick();
        assertNull(screen.find(refused));
        assertNull(screen.find("Tentar novamente"));
        play(() -> screen.find(refused) != null && screen.find("Tentar novamente") != null);
    }

    /**
     * Starts the player with no licence stored, so it waits behind the gate; once the app's own
     * syncs (one from the gate, one on resume) are answered, refused by the stub panel, the test's
     * licence lets it through.
     */
    private PlayerActivity openPlayer(Intent intent) {
        context.getSharedPreferences("mistic_license", Context.MODE_PRIVATE).edit().clear().commit();
        PlayerActivity player = screen.open(PlayerActivity.class, intent);
        screen.await(() -> !syncing());
        licensed = SystemClock.uptimeMillis();
        screen.allowLicence();
        return player;
    }

    private static boolean syncing() {
        try {
            Field running = DeviceSync.class.getDeclaredField("running");
            running.setAccessible(true);
            synchronized (DeviceSync.class) { return running.getBoolean(null); }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Lets playback time pass (the looper's clock drives Media3) until done holds. */
    private void play(BooleanSupplier done) {
        screen.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }
}
