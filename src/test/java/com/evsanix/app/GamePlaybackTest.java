/*
 * Runs GamePlayback end to end against the stub provider. open imports the catalogue through
 * CatalogImportService and waits for the import to finish without error. It then passes
 * GamePlayback a single-thread executor, a main-looper Handler and a game given as JSON with home,
 * away and a comma-separated channel list. played collects every entry handed to the play
 * callback. One matching channel plays directly, several are offered in a list dialog, and none
 * brings a toast.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamePlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<PlaylistParser.Entry> played = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, 50 ms apart, which is about 15 seconds. Each round idles the main
        // looper so posted callbacks run. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Imports the stub provider's catalogue and opens the game whose broadcasters are given. */
    private Activity open(String channels) throws Exception {
        CatalogImportService.start(context, ConnectionConfig.xtream("http://localhost:8090", "demo", "demo123", "mpegts"),
                "Servidor", "", "demo", "demo123", "mpegts", true);
        // The import state is static, so completion is read by polling it.
        waitFor(() -> !CatalogImportService.state.running);
        assertNull(CatalogImportService.state.error);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GamePlayback.open(activity, Profiles.preferences(context), new CatalogStore(new File(context.getFilesDir(), "catalog")),
                worker, new Handler(Looper.getMainLooper()),
                new JSONObject().put("home", "Flamengo").put("away", "Palmeiras").put("channels", channels), played::add);
        return activity;
    }

    @Test
    public void aGameOpensTheChannelThatBroadcastsIt() throws Exception {
        open("BandSports");
        waitFor(() -> !played.isEmpty());
        assertEquals("BandSports", played.get(0).name);
        // Only the channel's stream prefix is checked, which leaves the file extension open.
        assertTrue(played.get(0).url.startsWith("http://localhost:8090/live/demo/demo123/7."));
    }

    @Test
    public void severalChannelsAreOfferedAndNoneIsReported() throws Exception {
        open("ESPN, Premiere");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The two names "ESPN, Premiere" match four channels, each offered as a row.
        assertEquals(4, choice.getListView().getAdapter().getCount());
        // Clicking the second row plays ESPN 2 HD.
        choice.getListView().performItemClick(null, 1, 1);
        assertEquals("ESPN 2 HD", played.get(0).name);
        open("Canal Inexistente");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Nenhum canal da sua lista transmite este jogo.", ShadowToast.getTextOfLatestToast());
        // The unmatched game adds nothing to played.
        assertEquals(1, played.size());
    }
}
