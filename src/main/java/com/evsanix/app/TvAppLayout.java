/*
 * Chooses one of three layout names, "cinema", "aurora" or "atlas", stored per access code.
 * current returns the saved layout only when it was saved under the current code, and "cinema"
 * otherwise. fetch downloads a layout name, and save stores it for a scope. background and accent
 * derive colors and drawables from current.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class TvAppLayout {
    private TvAppLayout() {}

    static String current(Context context) {
        SharedPreferences preferences = Profiles.raw(context);
        String layout = preferences.getString("app_layout", "cinema");
        // A layout saved under code A reads as "cinema" once the access code changes to B, until
        // it is saved again under B.
        return preferences.getString("access_code", "").equals(preferences.getString("layout_scope", "")) && valid(layout)
                ? layout : "cinema";
    }

    static boolean aurora(Context context) { return "aurora".equals(current(context)); }
    static boolean atlas(Context context) { return "atlas".equals(current(context)); }

    static boolean valid(String layout) {
        return "cinema".equals(layout) || "aurora".equals(layout) || "atlas".equals(layout);
    }

    /**
     * The save is dropped when the layout is invalid or the scope differs from the current access
     * code.
     */
    static void save(Context context, String scope, String layout) {
        SharedPreferences preferences = Profiles.raw(context);
        if (!valid(layout)
                || !scope.equals(preferences.getString("access_code", ""))) return;
        preferences.edit().putString("layout_scope", scope).putString("app_layout", layout).apply();
    }

    static String fetch(String scope) throws IOException {
        String suffix = scope.isEmpty() ? "" : "?code=" + CodeResolver.normalize(scope);
        String url = "https://panel.example/api/app-layout" + suffix;
        try (NetworkClient.RequestControl control = new NetworkClient.RequestControl(3000)) {
            // The response must be JSON with a "layout" field holding a valid name. Anything else
            // raises IOException, so callers only receive valid names.
            return NetworkClient.readNative(url, 2048, control, (stream, contentType, finalUrl) -> {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                for (int read; (read = stream.read(buffer)) != -1;) output.write(buffer, 0, read);
                String layout;
                try {
                    layout = new JSONObject(output.toString(StandardCharsets.UTF_8.name())).getString("layout");
                } catch (JSONException parseError) {
                    throw new IOException("Layout inválido", parseError);
                }
                if (!valid(layout)) throw new IOException("Layout inválido");
                return layout;
            });
        }
    }

    static Drawable background(Context context) {
        // Cinema and atlas share this purple diagonal gradient.
        if (!aurora(context)) {
            return TvCinema.gradient(GradientDrawable.Orientation.TL_BR, 0, context, 0xFF291340,
                    0xFF0E0A1A, 0xFF14152A);
        }
        Drawable sky = context.getDrawable(R.drawable.aurora_sky);
        // FILL stretches the bitmap to the drawable bounds.
        if (sky instanceof BitmapDrawable) ((BitmapDrawable) sky).setGravity(android.view.Gravity.FILL);
        // Layered over the sky, this gradient darkens it more toward the bottom.
        Drawable clarity = TvCinema.gradient(GradientDrawable.Orientation.TOP_BOTTOM, 0, context,
                0x77070D14, 0x9C070D14, 0xF2070D14);
        return new LayerDrawable(new Drawable[]{sky, clarity});
    }

    static int accent(Context context) { return aurora(context) ? 0xFFA6FFDE : 0xFFD4ABFF; }
}
