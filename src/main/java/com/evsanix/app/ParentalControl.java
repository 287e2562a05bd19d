/*
 * Restricts adult content behind a parental password that is stored as a salted hash in its own
 * preferences file. A shared regex, applied to accent-stripped names, decides what counts as
 * adult. Access opens in two ways: a whole-session unlock keyed by playlist and profile, or a
 * five-minute grant for a single entry. Every password check goes through verify, which counts
 * failures and blocks input for 30 seconds after five misses. All unlock state lives in static
 * in-memory maps, so it is lost when the process ends.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/** 18+ access control: a parental password guards adult content. */
final class ParentalControl {
    /**
     * Per-entry unlocks keyed by key(), each mapped to a SystemClock.elapsedRealtime deadline; an
     * entry counts as unlocked while the current clock is below its deadline.
     */
    private static final Map<String, Long> grants = new HashMap<>();
    /**
     * Session keys from sessionKey() whose whole adult catalog is unlocked.
     */
    private static final Set<String> sessions = new HashSet<>();
    /**
     * Activities that already show a gate dialog; weak keys let finished activities drop out
     * without an explicit remove.
     */
    private static final Set<Activity> prompting =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The key is the access code, or the playlist URL when no access code is stored, joined to the
     * profile id, so each playlist and profile pair unlocks separately.
     */
    private static String sessionKey(Context context) {
        SharedPreferences preferences = Profiles.preferences(context);
        String playlist = preferences.getString("access_code",
                preferences.getString("playlist_url", ""));
        return playlist + ":" + Profiles.id(preferences);
    }

    /**
     * A kids profile always reads as locked, even when its session key is in the set.
     */
    static boolean sessionUnlocked(Context context) {
        return !Profiles.kids(Profiles.preferences(context))
                && sessions.contains(sessionKey(context));
    }

    // Names are matched with accents stripped, so accented category names are hidden too.
    private static final Pattern ADULT = Pattern.compile("18\\s*\\+|\\+\\s*18|\\b"
            + "(adultos?|adults?|xxx|porno|pornografia|pornographic|erotic[oa]s?)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only a session unlock reveals categories; per-entry grants do not. For example, "Eróticos"
     * decomposes to E, r, o, a combining accent, t…, the mark is stripped, and "Eroticos" matches
     * erotic[oa]s?.
     */
    static boolean categoryHidden(Context context, String name) {
        return !sessionUnlocked(context) && ADULT.matcher(Normalizer.normalize(
                name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")).find();
    }

    /**
     * Removes only the current session key but clears every grant, for all playlists and profiles.
     */
    static void lockSession(Context context) {
        sessions.remove(sessionKey(context));
        grants.clear();
    }

    /**
     * The positive button gets a null listener here and is replaced after show, so a wrong PIN
     * leaves the dialog open with an error instead of closing it.
     */
    static void unlockPrompt(Activity activity, Runnable onUnlocked) {
        EditText field = password(activity, "PIN");
        AlertDialog dialog = TvDialogs.builder(activity).setTitle("PIN para desbloquear")
                .setView(TvDialogs.form(activity, field))
                .setPositiveButton("Desbloquear", null)
                .setNegativeButton("Voltar", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    // A kids profile can never unlock the session.
                    if (Profiles.kids(Profiles.preferences(activity))) return;
                    // A failed attempt here counts toward the same lockout as the parental gate
                    // and the settings dialog.
                    if (verify(activity, field.getText().toString())) {
                        sessions.add(sessionKey(activity));
                        dialog.dismiss();
                        onUnlocked.run();
                    } else field.setError("PIN incorreto ou tentativas bloqueadas");
                }));
        // Clears the typed PIN however the dialog closes.
        dialog.setOnDismissListener(canceled -> field.setText(""));
        dialog.show();
        TvDialogs.finishStyle(activity, dialog, 480);
    }

    /**
     * Matches on the entry name and group joined by a space, so an adult group name flags every
     * entry in it; a null entry is never adult.
     */
    static boolean adult(PlaylistParser.Entry entry) {
        if (entry == null) return false;
        String name = Normalizer.normalize(
                entry.name + " " + entry.group, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return ADULT.matcher(name).find();
    }

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("evsanix_parental", Context.MODE_PRIVATE);
    }

    /**
     * Unlike sessionKey, this key uses only the access code, with no fallback to the playlist URL,
     * and adds the entry URL so each grant covers one stream.
     */
    private static String key(Context context, PlaylistParser.Entry entry) {
        SharedPreferences preferences = Profiles.preferences(context);
        return preferences.getString("access_code", "") + ":"
                + Profiles.id(preferences) + ":" + entry.url;
    }

    /**
     * Drops every session unlock and every grant.
     */
    static void clear() {
        grants.clear();
        sessions.clear();
    }

    /**
     * Allowed when the entry is not adult, when the session is unlocked, or when its grant
     * deadline is still ahead; a missing grant defaults to 0, which never exceeds elapsedRealtime.
     */
    static boolean allowed(Context context, PlaylistParser.Entry entry) {
        return !adult(entry) || sessionUnlocked(context)
                || grants.getOrDefault(key(context, entry), 0L)
                > SystemClock.elapsedRealtime();
    }

    /**
     * Returns whether the password matches and records the result: a success resets the failure
     * count, and a miss increments it.
     */
    static boolean verify(Context context, String password) {
        SharedPreferences preferences = storage(context);
        // While the block time is ahead of the wall clock, every call fails without checking the
        // password or changing the counters.
        if (System.currentTimeMillis() < preferences.getLong("blocked", 0)) return false;
        boolean configured = preferences.contains("hash");
        // Passwords over 128 characters are rejected. With a stored hash, the recomputed hash and
        // the stored one are compared byte by byte with MessageDigest.isEqual; with no hash
        // stored, only the built-in default password is accepted.
        boolean accepted = password != null && password.length() <= 128
                && (configured
                ? MessageDigest.isEqual(
                Profiles.hash(password, preferences.getString("salt", ""))
                        .getBytes(StandardCharsets.UTF_8),
                preferences.getString("hash", "")
                        .getBytes(StandardCharsets.UTF_8))
                : "0000".equals(password));
        // Example: after four misses, a fifth gives failures = 5, so blocked = now + 30000 and the
        // stored count drops back to 0, which gives five fresh attempts after the block ends.
        int failures = accepted ? 0 : preferences.getInt("failures", 0) + 1;
        long blocked = failures >= 5 ? System.currentTimeMillis() + 30_000 : 0;
        storage(context).edit().putInt("failures", failures < 5 ? failures : 0)
                .putLong("blocked", blocked).apply();
        return accepted;
    }

    /**
     * The current password goes through verify first, so a wrong one counts as a failure; a
     * failure in the later checks on length or confirmation still leaves verify's reset in place.
     */
    static boolean change(Context context, String current, String next, String confirmation) {
        if (!verify(context, current) || next == null || next.length() < 4
                || next.length() > 128 || !next.equals(confirmation)) {
            return false;
        }
        // A new random salt on each change means equal passwords produce different stored hashes.
        String salt = UUID.randomUUID().toString();
        storage(context).edit().putString("salt", salt)
                .putString("hash", Profiles.hash(next, salt)).apply();
        // Clearing all unlocks forces the new password to be entered before adult content reopens.
        clear();
        return true;
    }

    static void gate(Activity activity, PlaylistParser.Entry entry, Runnable allowed) {
        gate(activity, entry, allowed, () -> { });
    }

    /**
     * The Profiles.allowed check runs first and calls denied with no prompt; entries that are
     * already allowed run allowed directly, and a dialog appears only otherwise.
     */
    static void gate(Activity activity, PlaylistParser.Entry entry, Runnable allowed,
                     Runnable denied) {
        if (!Profiles.allowed(Profiles.preferences(activity), entry)) {
            denied.run();
            return;
        }
        if (allowed(activity, entry)) {
            allowed.run();
            return;
        }
        // When this activity already shows a gate, the call returns without running either
        // callback, so dialogs never stack.
        if (prompting.contains(activity)) return;
        prompting.add(activity);
        EditText field = password(activity, "Senha parental");
        AlertDialog dialog = TvDialogs.builder(activity).setTitle("Controle parental · 18+")
                .setMessage("Digite a senha parental para abrir este conteúdo.")
                .setView(TvDialogs.form(activity, field))
                .setPositiveButton("Entrar", null)
                .setNegativeButton("Cancelar", (canceled, action) -> denied.run()).create();
        // Back or outside-touch cancellation also reports denial; a successful unlock dismisses
        // rather than cancels, so denied does not run then.
        dialog.setOnCancelListener(canceled -> denied.run());
        // Releases the activity so a later gate call can prompt again.
        dialog.setOnDismissListener(canceled -> {
            field.setText("");
            prompting.remove(activity);
        });
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (verify(activity, field.getText().toString())) {
                        // The grant lasts 300000 ms, which is five minutes, on the monotonic
                        // clock, so changes to the wall clock do not extend or cut it.
                        grants.put(key(activity, entry), SystemClock.elapsedRealtime() + 300_000);
                        dialog.dismiss();
                        allowed.run();
                    } else {
                        field.setError("Senha incorreta ou tentativas bloqueadas por 30 segundos");
                    }
                }));
        dialog.show();
        TvDialogs.finishStyle(activity, dialog, 540);
    }

    /**
     * The 128-character input cap matches the length limit in verify and change.
     */
    private static EditText password(Activity activity, String label) {
        EditText field = TvDialogs.field(activity, label,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(128) });
        return field;
    }

    /**
     * Changes the parental password; the dialog stays open until change succeeds.
     */
    static void settings(Activity activity) {
        TextView hint = EvsanixUi.text(activity,
                "Protege canais, filmes e séries 18+. Senha inicial: 0000. Use de 4 a 128 caracteres.",
                14, 0xffc7bacf, false);
        EditText current = password(activity, "Senha parental atual");
        EditText next = password(activity, "Nova senha");
        EditText confirmation = password(activity, "Confirmar nova senha");
        AlertDialog dialog = TvDialogs.builder(activity)
                .setTitle("Controle parental")
                .setView(TvDialogs.form(activity, hint, current, next, confirmation))
                .setPositiveButton("Salvar senha", null)
                .setNegativeButton("Cancelar", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    // These local checks give field-specific errors and return before change, so
                    // they never call verify or use up attempts; change repeats them, along with
                    // the 128 cap that the input filter already enforces.
                    if (next.getText().length() < 4) {
                        next.setError("Use pelo menos 4 caracteres");
                        return;
                    }
                    if (!next.getText().toString().equals(confirmation.getText().toString())) {
                        confirmation.setError("As senhas não conferem");
                        return;
                    }
                    if (change(activity, current.getText().toString(),
                            next.getText().toString(), confirmation.getText().toString())) {
                        dialog.dismiss();
                        android.widget.Toast.makeText(activity, "Senha parental alterada",
                                android.widget.Toast.LENGTH_SHORT).show();
                    } else current.setError("Senha incorreta ou tentativas bloqueadas por 30 segundos");
                }));
        dialog.setOnDismissListener(ignored -> {
            current.setText("");
            next.setText("");
            confirmation.setText("");
        });
        dialog.show();
        TvDialogs.finishStyle(activity, dialog, 540);
    }
}
