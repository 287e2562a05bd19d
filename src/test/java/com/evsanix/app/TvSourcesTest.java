/*
 * Checks how TvSources keeps validated logins in numbered slots. A server address with a username
 * and password fills a slot split into dns, user and password, while playlists and addresses
 * lacking credentials are not kept. A targeted slot takes a new user, and a known user goes back
 * to its own slot.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvSourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void remembersAValidatedServerInTheActiveSlot() {
        TvSources.rememberValidated(context, "http://tv.test:8080/get.php?username=ana&password=pw", "Servidor", "");
        JSONObject slot = TvSources.get(context, 0);
        assertEquals("http://tv.test:8080", slot.optString("dns"));
        assertEquals("ana", slot.optString("user"));
        assertEquals("pw", slot.optString("password"));
        assertTrue(TvSources.hasSaved(context));
    }

    @Test
    public void ignoresPlaylistsAndAddressesWithoutCredentials() {
        // An M3U playlist is skipped even with credentials, and so is a server address that has
        // none.
        TvSources.rememberValidated(context, "http://tv.test/list.m3u?username=a&password=b", "Playlist M3U", "");
        TvSources.rememberValidated(context, "http://tv.test/get.php", "Servidor", "");
        assertFalse(TvSources.hasSaved(context));
    }

    @Test
    public void aTargetSlotTakesANewAccessAndTheSameUserReusesItsSlot() {
        TvSources.rememberValidated(context, "http://a.test/get.php?username=ana&password=1", "Servidor", "CODE1");
        TvSources.target(context, 1);
        TvSources.rememberValidated(context, "http://b.test/get.php?username=bia&password=2", "Servidor", "CODE2");
        assertEquals(1, TvSources.active(context));
        // Ana's new login reuses slot 0, makes it active and replaces its password with 3, even
        // though it is on a different server.
        TvSources.rememberValidated(context, "http://c.test/get.php?username=ana&password=3", "Servidor", "CODE1");
        assertEquals(0, TvSources.active(context));
        assertEquals("3", TvSources.get(context, 0).optString("password"));
        TvSources.remove(context, 1);
        assertNull(TvSources.get(context, 1));
    }
}
