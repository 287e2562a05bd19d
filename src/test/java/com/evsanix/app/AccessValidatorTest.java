/*
 * Checks that AccessValidator builds the provider's player_api address from an Xtream login and
 * gives none for a plain playlist URL. It also checks that account answers are accepted or refused
 * by password and by expiry date.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account test needs the stubs running (stubs/start.sh): the provider at http://localhost:8090.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessValidatorTest {
    /**
     * Asks the stub provider at localhost:8090 for the demo account's answer with the given
     * password, reading up to 256 KiB.
     */
    private static String account(String password) throws Exception {
        String api = AccessValidator.apiAddress(ConnectionConfig.xtream("http://localhost:8090", "demo", password, "mpegts"));
        return NetworkClient.get(api, 256 * 1024).text;
    }

    @Test
    public void acceptsTheProvidersAccountOnlyWithTheRightPassword() throws Exception {
        assertEquals("http://localhost:8090/player_api.php?username=demo&password=demo123",
                AccessValidator.apiAddress(ConnectionConfig.xtream("http://localhost:8090", "demo", "demo123", "mpegts")));
        assertNull(AccessValidator.apiAddress("http://localhost:8090/lista.m3u"));
        // exp_date is compared in seconds, so the clock is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000;
        AccessValidator.validateAccount(account("demo123"), now);
        try {
            AccessValidator.validateAccount(account("errada"), now);
            fail();
        } catch (NetworkClient.Failure refused) {
            assertEquals("Usuário ou senha incorretos.", refused.getMessage());
        }
    }

    @Test
    public void anAccountExpiresAtItsExpiryDateAndZeroOrNullNeverExpires() throws Exception {
        String answer = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":%s}}";
        // With exp_date 1000, a now of 999 passes and 1000 is refused, so an account expires at
        // its date itself; "0" and null pass even at 5000.
        AccessValidator.validateAccount(String.format(answer, "\"1000\""), 999);
        AccessValidator.validateAccount(String.format(answer, "\"0\""), 5000);
        AccessValidator.validateAccount(String.format(answer, "null"), 5000);
        try {
            AccessValidator.validateAccount(String.format(answer, "\"1000\""), 1000);
            fail();
        } catch (NetworkClient.Failure expired) {
            assertEquals("O acesso desta conta expirou. Fale com seu fornecedor.", expired.getMessage());
        }
    }
}
