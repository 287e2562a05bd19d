/*
 * Keeps a persistent random device token and a MAC-style id derived from it in the
 * "evsanix_device" preferences. token creates the token on first use; id calls token first, then
 * returns the stored id if it already has MAC form, otherwise derives one from a SHA-256 hash of
 * the token and stores it. accept lets the server replace the id. Each public method synchronizes
 * on the class, so concurrent first calls from the UI and sync threads create only one token.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class DeviceIdentity {
    private DeviceIdentity() { }

    /**
     * Uses the application context so every caller reaches the same preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("evsanix_device", Context.MODE_PRIVATE);
    }

    public static synchronized String token(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("token", "");
        // Any stored token that is not 32 lowercase hex is replaced. A new token resets the id and
        // clears activation state in "evsanix", so nothing carries over from the old identity.
        if (!token.matches("[a-f0-9]{32}")) {
            // A hyphen-free random UUID is exactly 32 lowercase hex characters, so it passes the
            // check above on later calls.
            token = UUID.randomUUID().toString().replace("-", "");
            // The provisional id is the first 8 token characters upper-cased; it lacks MAC form,
            // so the next id call replaces it with the derived address. commit() is synchronous,
            // which lets a failed write be detected here.
            if (!prefs.edit().putString("token", token).putString("id", token.substring(0, 8).toUpperCase(Locale.ROOT)).commit()) {
                throw new IllegalStateException("Identificador não salvo");
            }
            context.getSharedPreferences("evsanix", Context.MODE_PRIVATE).edit()
                    .remove("activation_success").remove("activation_attempt").commit();
        }
        return token;
    }

    public static synchronized String id(Context context) {
        String token = token(context);
        String cached = prefs(context).getString("id", "");
        // An id already in MAC form, derived or accepted from the server, is returned unchanged.
        if (cached.matches("(?:[A-F0-9]{2}:){5}[A-F0-9]{2}")) return cached;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("evsanix-device-mac-v1:" + token.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            // Mark the address as locally administered and unicast
            digest[0] = (byte) ((digest[0] | 0x02) & 0xFE);
            StringBuilder builder = new StringBuilder();
            // Only the first 6 of the 32 digest bytes are used, each as two upper-case hex digits
            // joined by colons, giving 17 characters.
            for (int index = 0; index < 6; index++) {
                if (index > 0) builder.append(':');
                builder.append(String.format(Locale.ROOT, "%02X", digest[index] & 0xFF));
            }
            cached = builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        // The derived id is deterministic for a given token, so if this commit fails it is simply
        // recomputed on the next call.
        prefs(context).edit().putString("id", cached).commit();
        return cached;
    }

    /**
     * Accepts only an 8-character upper-case alphanumeric id or a MAC-form id; null or anything
     * else is ignored without error.
     */
    public static synchronized void accept(Context context, String id) {
        if (id != null && (id.matches("[A-Z0-9]{8}") || id.matches("(?:[A-F0-9]{2}:){5}[A-F0-9]{2}"))) {
            prefs(context).edit().putString("id", id).commit();
        }
    }
}
