/*
 * Exercises CatalogStore on a catalog directory inside the app's files directory. save records a
 * source and its entries. page, channelPage and broadcastPage return slices with a total and an
 * offset. seriesEpisodes, adjacentChannel and hasSource query what was saved. In the first test,
 * one instance saves and a second one on the same directory reads, so the results come from what
 * save persisted. The last argument of page selects a kind: the assertions show 1 for movies and 2
 * for series.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogStoreTest {
    private static final String SOURCE = "http://tv.test/get.php?username=a&password=b&type=m3u_plus&output=ts";
    private final File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalog");

    private static PlaylistParser.Entry entry(String name, String group, String url) {
        return new PlaylistParser.Entry(name, group, url, "");
    }

    @Test
    public void servesPagesOf200AndStartsOverPastTheEnd() throws Exception {
        List<PlaylistParser.Entry> movies = new ArrayList<>();
        // 450 movies, "Filme 0" to "Filme 449", all in one category.
        for (int i = 0; i < 450; i++) movies.add(entry("Filme " + i, "Ação", "http://tv.test/movie/a/b/" + i + ".mp4"));
        new CatalogStore(directory).save(SOURCE, movies);
        CatalogStore store = new CatalogStore(directory);
        // The arguments are no query, no category, no favourites, offset 400 and kind 1. Pages
        // hold 200 entries, so offset 400 yields entries 400 to 449: 50 of them, starting with
        // "Filme 400".
        CatalogStore.Page last = store.page("", null, null, 400, 1);
        assertEquals(450, last.total);
        assertEquals(400, last.offset);
        assertEquals(50, last.entries.size());
        assertEquals("Filme 400", last.entries.get(0).name);
        // Offset 600 is past the 450 entries, so the page starts over at 0.
        assertEquals(0, store.page("", null, null, 600, 1).offset);
        // No series were saved, so kind 2 is empty.
        assertEquals(0, store.page("", null, null, 0, 2).total);
    }

    @Test
    public void listsOneCardPerSeriesAndItsEpisodesInOrder() throws Exception {
        CatalogStore store = new CatalogStore(directory);
        // save returns an Overview that lists categories per kind.
        CatalogStore.Overview overview = store.save(SOURCE, Arrays.asList(
                entry("Fronteira Sul S02E01", "Séries Drama", "http://tv.test/series/a/b/1004.mp4"),
                entry("Fronteira Sul S01E02", "Séries Drama", "http://tv.test/series/a/b/1002.mp4"),
                entry("Fronteira Sul S01E01", "Séries Drama", "http://tv.test/series/a/b/1001.mp4"),
                entry("Maré Alta", "Drama", "http://tv.test/movie/a/b/102.mp4")));
        // The three episodes fold into one series card, so kind 2 has a total of 1.
        CatalogStore.Page series = store.page("", null, null, 0, 2);
        assertEquals(1, series.total);
        // Kind 0 counts the one series card plus the one movie.
        assertEquals(2, store.page("", null, null, 0, 0).total);
        List<String> names = new ArrayList<>();
        // Episodes come back ordered by season and then episode, whatever order they were saved
        // in.
        for (PlaylistParser.Entry episode : store.seriesEpisodes(series.entries.get(0))) names.add(episode.name);
        assertEquals(Arrays.asList("Fronteira Sul S01E01", "Fronteira Sul S01E02", "Fronteira Sul S02E01"), names);
        // categories(2) lists only the series groups. categories(0) lists every group in the order
        // it first appeared.
        assertEquals(Collections.singletonList("Séries Drama"), overview.categories(2));
        assertEquals(Arrays.asList("Séries Drama", "Drama"), overview.categories(0));
    }

    @Test
    public void filtersByTextCategoryFavouritesAndBroadcasterAndZapsAround() throws Exception {
        PlaylistParser.Entry espn = entry("ESPN HD", "Esportes", "http://tv.test/live/a/b/1.m3u8");
        PlaylistParser.Entry premiere = entry("Premiere Clubes", "Esportes", "http://tv.test/live/a/b/5.m3u8");
        PlaylistParser.Entry news = entry("CNN Brasil", "Notícias", "http://tv.test/live/a/b/21.m3u8");
        CatalogStore store = new CatalogStore(directory);
        store.save(SOURCE, Arrays.asList(espn, premiere, news, entry("Ação na Selva", "Ação", "http://tv.test/movie/a/b/9.mp4")));
        // The query "acao" finds "Ação na Selva", so search ignores case and accents.
        assertEquals("Ação na Selva", store.page("acao", null, null, 0, 0).entries.get(0).name);
        assertEquals(2, store.channelPage("", "Esportes", null, 0).total);
        // The favourites set holds stream URLs, and only CNN Brasil's is given.
        assertEquals(1, store.channelPage("", null, Collections.singleton(news.url), 0).total);
        // broadcastPage takes comma-separated broadcaster names. Here each name matches one
        // channel.
        assertEquals(2, store.broadcastPage("ESPN, Premiere", null, null, 0).total);
        // Zapping wraps around: one step back from ESPN HD, the first channel, gives CNN Brasil,
        // the last.
        assertEquals(news, store.adjacentChannel(espn, -1));
        assertEquals(premiere, store.adjacentChannel(espn, 1));
        // A channel that is not in the catalogue has no neighbour.
        assertNull(store.adjacentChannel(entry("Outro", "", "http://tv.test/live/a/b/99.m3u8"), 1));
        assertTrue(store.hasSource(SOURCE));
        // hasSource compares the whole address, so a changed password counts as another source.
        assertFalse(store.hasSource(SOURCE.replace("password=b", "password=c")));
        // Deleting the saved files leaves a new store with no source.
        for (File file : directory.listFiles()) file.delete();
        assertFalse(new CatalogStore(directory).hasSource(SOURCE));
    }
}
