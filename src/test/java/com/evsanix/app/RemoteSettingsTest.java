/*
 * Checks how MainActivity and AtlasActivity apply what the local panel answers for app
 * configuration and layout. A new catalogue revision offers a refresh that reruns
 * CatalogImportService, and a stored aurora or atlas layout shapes the home until the panel's
 * cinema answer replaces it. Each test first seeds SharedPreferences as an earlier run would have
 * left them, then lets the app's poll overwrite them.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The panel's app-config and app-layout answers (stubs/panel) as MainActivity's poll applies them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class RemoteSettingsTest {
    private final AppScreen screen = new AppScreen();
    private final Context context = screen.context;
    private final SharedPreferences prefs = Profiles.raw(context);

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void aNewCatalogueRevisionOnThePanelOffersARefreshThatReimports() {
        // Signs in once so a catalogue exists, then closes so the next open starts from the stored
        // state alone.
        screen.signedIn();
        screen.close();
        // As a run under the panel's previous configuration would have left them.
        prefs.edit().putString("remote_revision", "demo-r0").putString("remote_catalog_revision", "demo-c0").commit();
        // Clearing started services leaves only the refresh's import for the assertion below, and
        // clearing the stored licence makes the reopened home fetch it again.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        context.getSharedPreferences("mistic_license", Context.MODE_PRIVATE).edit().clear().commit();
        screen.openMain();
        screen.allowLicence();
        screen.await(() -> screen.find("Atualização do catálogo disponível") != null);
        screen.click("Atualizar agora");
        assertEquals(CatalogImportService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The import is over when CatalogImportService.state is back to null and the featured
        // shelf is shown; by then the new revision is stored and the pending flag cleared.
        screen.await(() -> CatalogImportService.state == null && screen.tagged("tv_featured") != null);
        assertEquals("demo-c1", prefs.getString("remote_catalog_revision", ""));
        assertFalse(prefs.getBoolean("remote_refresh_pending", true));
    }

    @Test
    public void aSavedAuroraLayoutDressesTheHomeUntilThePanelAnswersCinema() {
        screen.signedIn();
        screen.close();
        // The stub panel answers "cinema"; an earlier "aurora" answer is stored as TvAppLayout.save stores it.
        TvAppLayout.save(context, "", "aurora");
        // Only create runs at first, so the stored aurora background can be seen before the poll
        // has a chance to answer.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).create();
        View decor = home.get().getWindow().getDecorView();
        assertTrue(showsAuroraSky(decor));
        home.start().resume().visible();
        // The panel's answer lands in app_layout, and one more idle lets the home redraw before
        // its background is checked again.
        screen.await(() -> "cinema".equals(prefs.getString("app_layout", "")));
        screen.idle();
        assertFalse(showsAuroraSky(decor));
        home.pause().stop().destroy();
    }

    @Test
    public void anAtlasLayoutOpensAtlasActivityUntilThePanelAnswersCinema() throws Exception {
        TvAppLayout.save(context, "", "atlas");
        MainActivity main = screen.openMain();
        Intent atlas = shadowOf(main).getNextStartedActivity();
        assertEquals(AtlasActivity.class.getName(), atlas.getComponent().getClassName());
        // An atlas layout makes MainActivity hand off to AtlasActivity and finish itself.
        assertTrue(main.isFinishing());
        screen.close();
        AtlasActivity page = screen.open(AtlasActivity.class, atlas);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://misticplay-atlas.invalid/atlas/reference/index.html?cpsecure=1", shadowOf(web).getLastLoadedUrl());
        // The interceptor serves the page from the app's own assets.
        WebResourceResponse entry = AtlasTransportTest.load(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals("text/html", entry.getMimeType());
        String html = new String(AtlasTransportTest.bytes(entry.getData()), StandardCharsets.UTF_8);
        assertEquals(Files.readString(Paths.get("src/main/assets/atlas/reference/index.html")), html);
        // The page words the stored licence as the licence panel does: the panel's refusal, stored
        // by the app's own sync, then a lapsed trial.
        screen.await(() -> LicenseGate.state(context).has("serverNow"));
        // Waits until the licence state carries the server time from the app's own sync; every
        // expected text ends with the device ID suffix.
        String line = "document.getElementById('license').textContent", id = " · ID " + DeviceIdentity.id(context);
        try (AtlasPage script = new AtlasPage(web, html)) {
            script.answer();
            assertEquals("Este acesso está desativado." + id, script.run(line));
            // Storing a blocked, expired state and then calling tick() makes the page reread the
            // licence and change its wording.
            LicenseGate.accept(context, new JSONObject().put("blocked", true).put("state", "expired").put("serverNow", System.currentTimeMillis()).put("leaseUntil", 0));
            script.run("tick()");
            script.answer();
            assertEquals("Seu teste gratuito acabou." + id, script.run(line));
        }
        // Afterwards the page leaves for ProfileActivity and finishes.
        screen.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(ProfileActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    /**
     * Walks the view tree depth first and returns true at the first view whose background is a
     * LayerDrawable with aurora_sky as its bottom layer.
     */
    private static boolean showsAuroraSky(View view) {
        Drawable background = view.getBackground();
        if (background instanceof LayerDrawable
                && shadowOf(((LayerDrawable) background).getDrawable(0)).getCreatedFromResId() == R.drawable.aurora_sky) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (showsAuroraSky(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
