/*
 * Signs in through MainActivity's own login screens against the local provider at localhost:8090
 * and checks what the app stores and shows. That covers the saved playlist address and access
 * code, the imported catalogue and its Lançamentos page, and the messages for an unknown code or a
 * wrong password. It also covers saved lists and cancelled imports. The short wrappers forward to
 * one AppScreen, and assertCatalogueOpens is the shared end check after a sign-in.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Signs in through MainActivity's own screens against stubs/ (bash stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class SignInTest {
    private final AppScreen screen = new AppScreen();
    private final Context context = screen.context;

    @Before
    public void noImportLeftOver() {
        // CatalogImportService.state is static, so it is reset before each test rather than
        // carried over from an earlier one.
        CatalogImportService.state = null;
    }

    @After
    public void closeActivity() {
        screen.close();
    }

    private void open(Intent intent) {
        screen.open(MainActivity.class, intent);
    }

    /** The licence panel's "Entrar com código parceiro" opens MainActivity on the login form. */
    private void openLoginForm() {
        open(new Intent(context, MainActivity.class).putExtra("license_login", true));
    }

    private View find(String text) { return screen.find(text); }

    private void click(String text) { screen.click(text); }

    private View tagged(String tag) { return screen.tagged(tag); }

    private void signIn(String server, String user, String password) { screen.signIn(server, user, password); }

    private void await(BooleanSupplier done) { screen.await(done); }

    /** The home shows the imported shelves, and "Lançamentos" opens that category's page. */
    private void assertCatalogueOpens(String source) throws Exception {
        // Waits for the featured shelf, then checks the saved address and that the CatalogStore
        // under files/catalog holds that source. The provider's Lançamentos page must list five
        // titles, with O Último Guardião first.
        await(() -> tagged("tv_featured") != null);
        assertNotNull(find("Canais ao Vivo"));
        assertEquals(source, Profiles.raw(context).getString("playlist_url", ""));
        assertTrue(new CatalogStore(new File(context.getFilesDir(), "catalog")).hasSource(source));
        click("Lançamentos");
        await(() -> tagged("tv_catalog_grid") != null && ((GridView) tagged("tv_catalog_grid")).getCount() > 0);
        GridView grid = (GridView) tagged("tv_catalog_grid");
        assertEquals(5, grid.getCount());
        assertEquals("O Último Guardião", ((PlaylistParser.Entry) grid.getItemAtPosition(0)).name);
    }

    @Test
    public void signsInWithAnAccessCode() throws Exception {
        openLoginForm();
        // The code typed in lower case is stored upper-cased.
        signIn("demo2024", "demo", "demo123");
        assertCatalogueOpens("http://localhost:8090/get.php?username=demo&password=demo123&type=m3u_plus&output=ts");
        assertEquals("DEMO2024", Profiles.raw(context).getString("access_code", ""));
        ArrayList<View> prompt = new ArrayList<>();
        // After the import the app asks for the user's name in a dialog, and exactly one view
        // there carries that question.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(prompt, "Como podemos te chamar?", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, prompt.size());
    }

    /** The name prompt's keyboard takes a hardware Enter, down and up, as one submit. */
    @Test
    public void anEnterPressSubmitsTheNameOnce() {
        List<String> submitted = new ArrayList<>();
        // Builds the keyboard directly, with Ana as the starting text and a listener that records
        // each submit.
        TvKeyboard keyboard = new TvKeyboard(context, "Seu nome", "Ana", 30, new TvKeyboard.Listener() {
            @Override public void changed(String text) { }
            @Override public void submit(String text) { submitted.add(text); }
        });
        keyboard.input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyboard.input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The Enter key's down and up events together must submit once, not twice.
        assertEquals(List.of("Ana"), submitted);
    }

    @Test
    public void signsInWithAServerAddress() throws Exception {
        openLoginForm();
        signIn("http://localhost:8090", "demo", "demo123");
        assertCatalogueOpens("http://localhost:8090/get.php?username=demo&password=demo123&type=m3u_plus&output=ts");
        // A plain server address is stored with the source type Servidor.
        assertEquals("Servidor", Profiles.raw(context).getString("source_type", ""));
    }

    @Test
    public void reopensTheSavedCatalogueWithoutANewImport() throws Exception {
        openLoginForm();
        signIn("http://localhost:8090", "demo", "demo123");
        await(() -> tagged("tv_featured") != null);
        // The first sign-in starts the import service; after reopening, none is started because
        // the catalogue is already stored.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        closeActivity();
        open(new Intent(context, MainActivity.class));
        await(() -> tagged("tv_featured") != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void signsInWithASavedList() throws Exception {
        String source = ConnectionConfig.xtream("http://localhost:8090", "demo", "demo123", "hls");
        // Storing the source as validated puts it among the saved lists, so the entry screen
        // offers it without any typing.
        TvSources.rememberValidated(context, source, "Servidor", "");
        open(new Intent(context, MainActivity.class));
        tagged("tv_entry_activate").performClick();
        click("Listas salvas");
        tagged("tv_list_sync").performClick();
        assertCatalogueOpens(source);
        // "Sincronizar esta lista" replaces a stale stored catalogue with the provider's.
        new CatalogStore(new File(context.getFilesDir(), "catalog")).save(source, List.of(new PlaylistParser.Entry("Antigo", "Lançamentos", AppScreen.SERVER + "/movie/demo/demo123/1.mp4", "")));
        screen.dismissDialogs();
        click("Configurações");
        click("Minhas listas");
        tagged("tv_list_sync").performClick();
        assertCatalogueOpens(source);
    }

    @Test
    public void showsTheCodesOwnMessageForAnUnknownCode() throws Exception {
        openLoginForm();
        // An unknown code brings up that code's own message and a retry button.
        signIn("NOPE99", "demo", "demo123");
        await(() -> find("Código inexistente ou desativado. Confira com seu fornecedor.") != null);
        assertNotNull(find("TENTAR NOVAMENTE"));
    }

    @Test
    public void showsTheProvidersRefusalOfAWrongPassword() throws Exception {
        openLoginForm();
        signIn("http://localhost:8090", "demo", "errada");
        await(() -> find("Usuário ou senha incorretos.") != null);
        // A refused password leaves no playlist address stored.
        assertEquals("", Profiles.raw(context).getString("playlist_url", ""));
    }

    @Test
    public void cancelsARunningImport() throws Exception {
        openLoginForm();
        signIn("DEMO2024", "demo", "demo123");
        click("Cancelar carregamento");
        await(() -> find("Carregamento cancelado.") != null);
        // Sleeping 1.5 seconds and then draining the main looper gives any late work from the
        // cancelled import time to show the home; it must not show, and no address may be stored.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tagged("tv_featured") != null);
        assertEquals("", Profiles.raw(context).getString("playlist_url", ""));
    }
}
