/*
 * Drives the signed-in, licensed main screen through its navigation tags and checks what the
 * catalogue grid, the series details, search, favourites and collections show against fixed titles
 * from the provider at localhost:8090. Each test starts in signIn and ends in close. The tap
 * helper clicks a tagged view and then idles, so the next read sees the result. The grid helper
 * waits for the grid to become visible and reads the name of each PlaylistParser.Entry, so the
 * lists compared here follow the order the provider serves them in.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Movies, series, details, search, favourites and collections of stubs/provider's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class LibraryTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own AppScreen and no
     * screen state carries over between tests.
     */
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

    private void tap(String tag) {
        app.tagged(tag).performClick();
        // Idling after the click lets the work the click queued run before the caller reads the
        // screen.
        app.idle();
    }

    /** The grid's titles once its first page has arrived. */
    private List<String> grid() {
        // The grid view can exist before its page arrives, so this waits until it is both present
        // and VISIBLE; an empty collection still passes once the grid is shown.
        app.await(() -> app.tagged("tv_catalog_grid") != null && app.tagged("tv_catalog_grid").getVisibility() == View.VISIBLE);
        GridView grid = (GridView) app.tagged("tv_catalog_grid");
        List<String> names = new ArrayList<>();
        // getCount counts every adapter item, not only the laid-out children, and each item must
        // be a PlaylistParser.Entry or the cast throws.
        for (int i = 0; i < grid.getCount(); i++) names.add(((PlaylistParser.Entry) grid.getItemAtPosition(i)).name);
        return names;
    }

    private void openGridItem(String name) {
        GridView grid = (GridView) app.tagged("tv_catalog_grid");
        // The name must be in the grid; otherwise indexOf gives -1.
        int position = grid().indexOf(name);
        // The position doubles as the child index and the id, which only lines up while the item
        // is among the laid-out children counted from the first.
        grid.performItemClick(grid.getChildAt(position), position, position);
        app.idle();
    }

    @Test
    public void moviesAndSeriesAreBrowsedByCategory() {
        tap("tv_nav_2");
        // 22 is the whole movie list before any category narrows it.
        assertEquals(22, grid().size());
        // Category tags are "tv_category_" followed by the category's name as shown.
        tap("tv_category_Ação");
        assertEquals(List.of("Alvo Duplo", "Fúria na Estrada", "Operação Tempestade", "Resgate no Deserto", "O Mercenário"), grid());
        tap("tv_nav_3");
        assertEquals(List.of("Fronteira Sul", "Casa da Vovó", "Turma do Parquinho"), grid());
        tap("tv_category_Desenhos");
        assertEquals(List.of("Turma do Parquinho"), grid());
    }

    @Test
    public void seriesDetailsShowTheProvidersInfoSeasonsAndEpisodes() {
        tap("tv_nav_3");
        openGridItem("Fronteira Sul");
        // Both the plot text and the second season's tab must be there before the director and
        // episode lines are checked.
        app.await(() -> app.find("Uma delegada volta à cidade natal") != null && app.tagged("tv_season_2") != null);
        assertNotNull(app.find("Direção: Ana Prado"));
        assertNotNull(app.find("Fronteira Sul S01E03"));
        tap("tv_season_2");
        // Choosing season 2 replaces the season 1 episodes rather than adding to them.
        assertNull(app.find("Fronteira Sul S01E03"));
        app.click("Fronteira Sul S02E03, assistir episódio");
        // getNextStartedActivity takes the recorded intent off the queue; nothing is actually
        // launched.
        Intent player = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://localhost:8090/series/demo/demo123/1006.mp4", player.getStringExtra("url"));
        // The last episode of the series is its finale, which lets the player offer what to watch next.
        assertEquals(true, player.getBooleanExtra("series_finale", false));
    }

    @Test
    public void searchFindsTitlesWhileTyping() {
        tap("tv_nav_6");
        EditText field = (EditText) app.tagged("tv_search_input");
        assertNotNull(app.find("Comece a digitar para ver resultados."));
        field.setText("guardiao");
        // Moving the main looper's clock on by 400 ms lets a search that was posted with a delay
        // after typing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The unaccented query "guardiao" finds "O Último Guardião", so matching ignores accents.
        app.await(() -> app.find("O Último Guardião, Filme") != null);
        field.setText("zzzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        app.await(() -> app.find("Nenhum conteúdo disponível nesta seleção.") != null);
    }

    @Test
    public void aLongPressAddsToMinhaLista() {
        tap("tv_nav_2");
        GridView grid = (GridView) app.tagged("tv_catalog_grid");
        int position = grid().indexOf("Maré Alta");
        // The long-click listener is called directly, with the same position-as-id convention as
        // openGridItem.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        app.idle();
        tap("tv_nav_5");
        assertNotNull(app.find("Favoritos"));
        assertEquals(List.of("Maré Alta"), grid());
    }

    @Test
    public void collectionsGatherAnimeAndKidsTitles() {
        tap("tv_nav_8");
        // An empty collection still shows the grid, so grid() returns an empty list instead of
        // timing out.
        assertEquals(List.of(), grid());
        assertNotNull(app.find("Nenhum conteúdo disponível nesta seleção."));
        tap("tv_nav_12");
        assertEquals(List.of("A Aventura da Pequena Raposa", "Robôs do Quintal", "O Dragão Dorminhoco",
                "Bolhas no Fundo do Mar", "Turma do Parquinho"), grid());
    }
}
