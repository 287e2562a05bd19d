/*
 * Plain JUnit checks of naming and URL rules. SeriesEpisode splits a name into title, season and
 * episode. ContentKind classifies an entry. PlaylistParser reads M3U text into entries, filling in
 * defaults. The assertions on kind show 1 for movies, 2 for series and 3 for live channels.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ContentRulesTest {
    private static int kind(String name, String url) {
        return ContentKind.of(new PlaylistParser.Entry(name, "", url, ""));
    }

    @Test
    public void readsSeasonAndEpisodeAndKeepsOtherNamesWhole() {
        // The " - " separators and the text after the episode marker are left out of the title.
        SeriesEpisode episode = SeriesEpisode.of("Fronteira Sul - S02E05 - Retorno");
        assertEquals("Fronteira Sul", episode.title);
        assertEquals(2, episode.season);
        assertEquals(5, episode.episode);
        assertTrue(episode.identified);
        // The "1x03" form is read as well as "S01E03".
        assertEquals(3, SeriesEpisode.of("Casa da Vovó 1x03").episode);
        SeriesEpisode movie = SeriesEpisode.of("Blade Runner 2049 (2017)");
        // Numbers such as 2049 or (2017) do not make an episode, so the whole name stays the
        // title.
        assertFalse(movie.identified);
        assertEquals("Blade Runner 2049 (2017)", movie.title);
        // titleKey ignores case and accents, so "VOVÓ" and "Vovo" fall into the same series.
        assertEquals(SeriesEpisode.titleKey(SeriesEpisode.of("CASA DA VOVÓ S01E01")), SeriesEpisode.titleKey(SeriesEpisode.of("Casa da Vovo S01E02")));
    }

    @Test
    public void classifiesByPathThenByFile() {
        // Xtream paths decide first: /live/ gives 3, /movie/ gives 1, /series/ gives 2.
        assertEquals(3, kind("ESPN", "http://tv.test/live/a/b/1.m3u8"));
        assertEquals(1, kind("Maré Alta", "http://tv.test/movie/a/b/102.mp4"));
        assertEquals(2, kind("Fronteira Sul", "http://tv.test/series/a/b/201.mp4?evsanix_series=1"));
        // An extensionless stream outside those paths is a live channel.
        assertEquals(3, kind("Canal", "http://tv.test:8080/a/b/7"));
        // Without an Xtream path, an S01E01 marker in the name makes a series, and otherwise an
        // .mp4 file is a movie.
        assertEquals(2, kind("Show S01E01", "http://cdn.test/show-1.mkv"));
        assertEquals(1, kind("Filme", "http://cdn.test/filme.mp4"));
    }

    @Test
    public void parsesAPlaylistWithItsDefaults() throws Exception {
        // A leading BOM, a group-title containing a comma, and a second entry with no attributes
        // and a blank line before its URL.
        String m3u = "\uFEFF#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://x/l.png\" group-title=\"Filmes, Ação\",Alvo Duplo\nhttp://x/movie/a/b/111.mp4\n"
                + "#EXTINF:-1,Canal Sem Grupo\n\nhttp://x/a/b/7\n";
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        // parse returns the number of entries and passes each one to the consumer.
        assertEquals(2, PlaylistParser.parse(new ByteArrayInputStream(m3u.getBytes(StandardCharsets.UTF_8)), entries::add));
        assertEquals("Alvo Duplo", entries.get(0).name);
        assertEquals("Filmes, Ação", entries.get(0).group);
        assertEquals("http://x/l.png", entries.get(0).logo);
        // A missing group becomes "Sem categoria" and a missing logo becomes "". The blank line is
        // skipped.
        assertEquals("Sem categoria", entries.get(1).group);
        assertEquals("", entries.get(1).logo);
        assertEquals("http://x/a/b/7", entries.get(1).url);
    }
}
