/*
 * Checks that ProviderInfo, caching under the cache directory's provider-info folder, reads a
 * film's details and a live channel's programme guide from the local provider for the demo
 * account.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reads stubs/provider (bash stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class ProviderInfoTest {
    private static final String SOURCE = ConnectionConfig.xtream("http://localhost:8090", "demo", "demo123", "mpegts");
    private final ProviderInfo info = new ProviderInfo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "provider-info"));

    @Test
    public void readsAMoviesDetails() throws Exception {
        ProviderInfo.Details details = info.details(SOURCE, new PlaylistParser.Entry("O Último Guardião", "Lançamentos",
                "http://localhost:8090/movie/demo/demo123/101.mp4", ""));
        assertEquals("Marta Ribeiro", details.director);
        assertEquals("01:52:00", details.duration);
        assertEquals("http://localhost:8090/images/backdrop.png", details.backdrop);
    }

    @Test
    public void readsAChannelsGuide() throws Exception {
        // The guide is asked for from the current time, so any of four titles is accepted for the
        // first slot. That slot's description is built from its title and the channel name.
        List<ProviderInfo.Programme> guide = info.epg(SOURCE, new PlaylistParser.Entry("ESPN HD", "Esportes",
                "http://localhost:8090/live/demo/demo123/1.m3u8", ""), System.currentTimeMillis());
        assertEquals(8, guide.size());
        assertTrue(Arrays.asList("Futebol ao Vivo", "Resenha Esportiva", "Gols da Rodada", "Esporte Total").contains(guide.get(0).title));
        assertEquals(guide.get(0).title + " ao vivo em ESPN HD.", guide.get(0).description);
    }
}
