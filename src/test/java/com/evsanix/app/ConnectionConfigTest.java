/*
 * Checks ConnectionConfig's two address builders. xtream turns a pasted server address plus an
 * account into a get.php playlist URL. playlist normalizes a direct address. Both reject bad input
 * with IllegalArgumentException.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionConfigTest {
    @Test
    public void xtreamReducesThePastedAddressToItsServerAndEncodesTheAccount() {
        // The pasted address is trimmed and its host lower-cased. The path prefix /pre is kept,
        // while player_api.php and its query are dropped. The account is percent-encoded: the
        // space becomes %20 and & becomes %26. The format "hls" becomes output=m3u8.
        assertEquals("http://tv.test:8080/pre/get.php?username=ana%20b&password=p%261&type=m3u_plus&output=m3u8",
                ConnectionConfig.xtream(" http://TV.test:8080/pre/player_api.php?username=x&password=y ", "ana b", "p&1", "hls"));
        // The trailing slash is dropped and the format "mpegts" becomes output=ts.
        assertEquals("https://tv.test/get.php?username=u&password=p&type=m3u_plus&output=ts",
                ConnectionConfig.xtream("https://tv.test/", "u", "p", "mpegts"));
        // Refused in turn: an empty address, a non-http scheme, an empty password and a blank
        // username. Each refusal must carry a message.
        for (String[] bad : new String[][]{{"", "u", "p"}, {"ftp://tv.test", "u", "p"}, {"http://tv.test", "u", ""}, {"http://tv.test", " ", "p"}}) {
            try {
                ConnectionConfig.xtream(bad[0], bad[1], bad[2], "mpegts");
                fail(bad[0]);
            } catch (IllegalArgumentException refused) {
                assertTrue(refused.getMessage().length() > 0);
            }
        }
    }

    @Test
    public void playlistKeepsPathsAndQueriesAndDropsTheSlashOfABareServer() {
        // Surrounding blanks are trimmed, and a bare server loses its trailing slash.
        assertEquals("http://tv.test:8090", ConnectionConfig.playlist("  http://tv.test:8090/ "));
        assertEquals("http://tv.test:8090", ConnectionConfig.playlist("http://tv.test:8090"));
        String stream = "https://tv.test/live/u/p/1.ts?token=a";
        assertEquals(stream, ConnectionConfig.playlist(stream));
        // Refused: an empty address, one without a scheme, an ftp address, and a scheme with no
        // host.
        for (String bad : new String[]{"", "tv.test", "ftp://tv.test/x", "http://"}) {
            try {
                ConnectionConfig.playlist(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
