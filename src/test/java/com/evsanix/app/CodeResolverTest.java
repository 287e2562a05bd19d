/*
 * Resolves access codes through CodeResolver against the panel stub. The evsanix preferences are
 * cleared before each test, so any cached resolution comes only from staleCache. Each request runs
 * under a NetworkClient.RequestControl built from a time limit and closed by try-with-resources.
 * The tests cover a live resolution that caches its DNS, refusal of an unknown code despite a
 * cache entry, and fallback to the cached entry when the panel request times out.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Needs the stubs running (stubs/start.sh): the panel at https://panel.example.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeResolverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void clearCache() {
        prefs = context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    @Test
    public void aCodeResolvesToTheProviderThroughThePanel() throws Exception {
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(10_000)) {
            CodeResolver.Resolved resolved = CodeResolver.resolveDetails(context, "demo2024", control);
            // The code comes back upper-cased and the DNS without a trailing slash.
            assertEquals("DEMO2024", resolved.code);
            assertEquals("http://localhost:8090", resolved.dns);
            // The branding answer echoes the code as sent, normalized.
            assertEquals("DEMO2024", BrandAssets.refresh(context, " demo2024 ", control).code);
        }
        // A successful resolution stores its DNS under resolved_dns.
        assertEquals("http://localhost:8090", prefs.getString("resolved_dns", ""));
    }

    @Test
    public void anUnknownCodeIsRefusedEvenWithAStaleCacheEntry() throws Exception {
        // Caches an entry for a code the panel does not know.
        staleCache("GONE2023");
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(10_000)) {
            CodeResolver.resolveDetails(context, "gone2023", control);
            fail();
        } catch (NetworkClient.Failure refused) {
            assertEquals(404, refused.code);
            assertEquals("Código inexistente ou desativado. Confira com seu fornecedor.", refused.getMessage());
        }
    }

    @Test
    public void aTimedOutPanelFallsBackToTheCachedCode() throws Exception {
        staleCache("DEMO2024");
        // A limit already spent times the request out; a timeout is not a cancel.
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(0)) {
            assertEquals("http://cached.test:8090", CodeResolver.resolveDetails(context, "DEMO2024", control).dns);
        }
    }

    private void staleCache(String code) {
        // resolved_at 0 makes the entry as old as it can be, yet the timeout fallback still uses
        // it.
        prefs.edit().putString("resolved_code", code).putString("resolved_dns", "http://cached.test:8090/")
                .putLong("resolved_at", 0L).commit();
    }
}
