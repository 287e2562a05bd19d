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
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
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
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void noImportLeftOver() {
        CatalogImportService.state = null;
    }

    @After
    public void closeActivity() {
        controller.pause().stop().destroy();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The licence panel's "Entrar com código parceiro" opens MainActivity on the login form. */
    private void openLoginForm() {
        open(new Intent(context, MainActivity.class).putExtra("license_login", true));
    }

    private View find(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Clicks the view showing the text, or the row or card around it that takes the click. */
    private void click(String text) {
        View view = find(text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private View tagged(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void signIn(String server, String user, String password) {
        View form = tagged("tv_login_form");
        ArrayList<View> fields = new ArrayList<>();
        for (String label : new String[]{"URL / CÓDIGO", "USUÁRIO", "SENHA"}) form.findViewsWithText(fields, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((EditText) fields.get(0)).setText(server);
        ((EditText) fields.get(1)).setText(user);
        ((EditText) fields.get(2)).setText(password);
        click("ENTRAR NO PLAYER");
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The home shows the imported shelves, and "Lançamentos" opens that category's page. */
    private void assertCatalogueOpens(String source) throws Exception {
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
        signIn("demo2024", "demo", "demo123");
        assertCatalogueOpens("http://localhost:8090/get.php?username=demo&password=demo123&type=m3u_plus&output=ts");
        assertEquals("DEMO2024", Profiles.raw(context).getString("access_code", ""));
        ArrayList<View> prompt = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(prompt, "Como podemos te chamar?", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, prompt.size());
    }

    @Test
    public void signsInWithAServerAddress() throws Exception {
        openLoginForm();
        signIn("http://localhost:8090", "demo", "demo123");
        assertCatalogueOpens("http://localhost:8090/get.php?username=demo&password=demo123&type=m3u_plus&output=ts");
        assertEquals("Servidor", Profiles.raw(context).getString("source_type", ""));
    }

    @Test
    public void reopensTheSavedCatalogueWithoutANewImport() throws Exception {
        openLoginForm();
        signIn("http://localhost:8090", "demo", "demo123");
        await(() -> tagged("tv_featured") != null);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        closeActivity();
        open(new Intent(context, MainActivity.class));
        await(() -> tagged("tv_featured") != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void signsInWithASavedList() throws Exception {
        String source = ConnectionConfig.xtream("http://localhost:8090", "demo", "demo123", "hls");
        TvSources.rememberValidated(context, source, "Servidor", "");
        open(new Intent(context, MainActivity.class));
        tagged("tv_entry_activate").performClick();
        click("Listas salvas");
        tagged("tv_list_sync").performClick();
        assertCatalogueOpens(source);
    }

    @Test
    public void showsTheCodesOwnMessageForAnUnknownCode() throws Exception {
        openLoginForm();
        signIn("NOPE99", "demo", "demo123");
        await(() -> find("Código inexistente ou desativado. Confira com seu fornecedor.") != null);
        assertNotNull(find("TENTAR NOVAMENTE"));
    }

    @Test
    public void showsTheProvidersRefusalOfAWrongPassword() throws Exception {
        openLoginForm();
        signIn("http://localhost:8090", "demo", "errada");
        await(() -> find("Usuário ou senha incorretos.") != null);
        assertEquals("", Profiles.raw(context).getString("playlist_url", ""));
    }

    @Test
    public void cancelsARunningImport() throws Exception {
        openLoginForm();
        signIn("DEMO2024", "demo", "demo123");
        click("Cancelar carregamento");
        await(() -> find("Carregamento cancelado.") != null);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tagged("tv_featured") != null);
        assertEquals("", Profiles.raw(context).getString("playlist_url", ""));
    }
}
