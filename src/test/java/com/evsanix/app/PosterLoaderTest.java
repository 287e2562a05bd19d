/*
 * Checks that PosterLoader keeps each downloaded poster in the files directory's artwork-cache
 * folder and serves a later load from that copy. It also checks that ArtworkCache drops its oldest
 * entries to stay within a size bound. Both tests use that folder. The first test proves a cache
 * hit by overwriting the stored file with a different-sized image and then loading the same
 * address again.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PosterLoaderTest {
    private static final String POSTER = "http://localhost:8090/images/poster.png";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts a load and polls up to 200 times at 50 ms each, about ten seconds, draining the main
     * looper each round so the posted result reaches the view. The loader is closed before the
     * width is read, and a load that never lands throws at getBitmap.
     */
    private static int loadedWidth(ImageView image) throws InterruptedException {
        try (PosterLoader loader = new PosterLoader()) {
            loader.load(image, POSTER);
            for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theSecondLoadIsServedFromTheDiskCache() throws Exception {
        assertEquals(200, loadedWidth(new ImageView(context)));
        File[] stored = new File(context.getFilesDir(), "artwork-cache").listFiles();
        assertEquals(1, stored.length);
        // The stored copy now holds the 128×128 logo: a fresh loader showing it did not download.
        Files.write(stored[0].toPath(), Files.readAllBytes(Paths.get("stubs/provider/data/images/logo.png")));
        assertEquals(128, loadedWidth(new ImageView(context)));
    }

    @Test
    public void theCacheStaysWithinItsSizeDroppingTheOldestFirst() throws Exception {
        ArtworkCache cache = new ArtworkCache(new File(context.getFilesDir(), "artwork-cache"));
        byte[] image = new byte[8 * 1024 * 1024];
        // Thirteen 8 MiB entries make 104 MiB, more than the 96 MiB bound checked below, so the
        // first entry added must be gone while the last stays.
        for (int i = 0; i < 13; i++) cache.put("http://img.test/" + i, image);
        assertEquals(null, cache.get("http://img.test/0"));
        assertTrue(cache.get("http://img.test/12") != null);
        long total = 0;
        for (File file : new File(context.getFilesDir(), "artwork-cache").listFiles()) total += file.length();
        assertTrue(total <= 96L * 1024 * 1024);
    }
}
