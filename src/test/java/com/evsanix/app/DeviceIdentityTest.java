/*
 * Checks DeviceIdentity against the app's preferences. The id is a MAC-style string in upper-case
 * hex and stays stable between calls. accept ignores a malformed id. A stored token that is not 32
 * lower-case hex characters is regenerated, and the evsanix activation flag is removed.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theDeviceIdIsAStableLocallyAdministeredMac() {
        String id = DeviceIdentity.id(context);
        assertTrue(id, id.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // The low two bits of the first octet equal 2: the locally administered bit is set and the
        // multicast bit is clear. For example, a first octet of 02 gives 2.
        assertEquals(2, Integer.parseInt(id.substring(0, 2), 16) & 0x03);
        assertEquals(id, DeviceIdentity.id(context));
    }

    @Test
    public void acceptsOnlyIdsOfTheKnownForms() {
        String before = DeviceIdentity.id(context);
        // A malformed id is ignored and the id stays the same.
        DeviceIdentity.accept(context, "not-an-id");
        assertEquals(before, DeviceIdentity.id(context));
        DeviceIdentity.accept(context, "AB12CD34");
        assertNotEquals(before, DeviceIdentity.token(context));
        // A token that does not match the expected form, with the activation flag set, is the case
        // checked next.
        context.getSharedPreferences("evsanix_device", Context.MODE_PRIVATE).edit().putString("token", "bad").commit();
        context.getSharedPreferences("evsanix", Context.MODE_PRIVATE).edit().putBoolean("activation_success", true).commit();
        assertTrue(DeviceIdentity.token(context).matches("[a-f0-9]{32}"));
        assertTrue(!context.getSharedPreferences("evsanix", Context.MODE_PRIVATE).contains("activation_success"));
    }
}
