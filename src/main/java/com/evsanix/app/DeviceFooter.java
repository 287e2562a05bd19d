/*
 * Small centered text line that shows the device id from DeviceIdentity, upper-cased after a "MAC:
 * " prefix, or a fallback when the id cannot be read. While attached to a window it listens to the
 * "evsanix_device" preferences and redraws when the "id" key changes, as happens when
 * DeviceIdentity.accept stores a server-supplied id; the listener is removed on detach.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

public final class DeviceFooter extends TextView {
    private SharedPreferences observed;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a lambda passed inline
     * could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (preferences, key) -> {
        if ("id".equals(key)) refresh();
    };

    public DeviceFooter(Context context) {
        super(context);
        setTextSize(11);
        setTextColor(0xFFA6ADD0);
        setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.TRANSPARENT);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        refresh();
    }

    private void refresh() {
        // Any exception from DeviceIdentity, such as the IllegalStateException when a new token
        // cannot be saved, shows the fallback text instead of crashing the view.
        try { setText("MAC: " + DeviceIdentity.id(getContext()).toUpperCase(Locale.ROOT)); }
        catch (Exception exception) { setText("MAC: INDISPONÍVEL"); }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observed = getContext().getApplicationContext().getSharedPreferences("evsanix_device", Context.MODE_PRIVATE);
        observed.registerOnSharedPreferenceChangeListener(changed);
        // Refreshing again on attach picks up changes made while the view was detached.
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        if (observed != null) {
            observed.unregisterOnSharedPreferenceChangeListener(changed);
            observed = null;
        }
        super.onDetachedFromWindow();
    }
}
