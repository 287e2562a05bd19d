/*
 * Checks the panel for a newer app build and, once the user agrees, downloads the package and
 * opens the system installer. check() runs the request on the single worker and hands the parsed
 * answer back to the main thread, which compares it with installed() and shows offer(). download()
 * and install() follow the same pattern. The control field is shared between these paths: while it
 * is set, no second check or download starts, and stop() cancels it so a late result is dropped.
 * After close() the worker is shut down, and check(), onResume() and download() return without
 * doing anything.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Asks the panel for the newest app version and hands a newer package to the system installer.
 * Every call comes on the main thread; network and disk work run on one worker.
 */
final class AppUpdater {
    /**
     * Automatic checks answered by the panel are repeated at most every 6 hours per process.
     */
    private static final long QUIET_INTERVAL = 6 * 60 * 60 * 1000L;
    /**
     * Static, so the quiet interval spans every AppUpdater in the process. 0 means no automatic
     * check has got an answer yet. It is read from elapsedRealtime, so wall-clock changes do not
     * shift it.
     */
    private static long quietChecked;
    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The check or download in progress. A result is used only while its control is still this
     * one, so cancelled work never reaches the screen.
     */
    private NetworkClient.RequestControl control;
    /**
     * The offer shown now. stop() dismisses it, and download() drops the reference when its button
     * is pressed.
     */
    private AlertDialog dialog;
    private boolean closed;

    AppUpdater(Activity activity) { this.activity = activity; }

    /**
     * manual is true when the user asked for the check. Only then are the busy, failure and
     * up-to-date toasts shown. The access code is read here on the main thread, before the worker
     * runs.
     */
    void check(boolean manual) {
        if (closed) return;
        if (control != null) {
            if (manual) toast("A atualização já está em andamento.");
            return;
        }
        String code = prefs().getString("access_code", "");
        // The control is both stored and captured, so the posted result can tell whether it is
        // still the current one.
        NetworkClient.RequestControl request = control = new NetworkClient.RequestControl(8000);
        worker.execute(() -> {
            JSONObject answer = null;
            // The try-with-resources closes the control whether the fetch succeeds or throws.
            try (request) {
                answer = new JSONObject(fetch(code, request));
                // Both are required, so an answer without them counts as a failed check.
                answer.getLong("versionCode");
                answer.getString("url");
            } catch (Exception ignored) { answer = null; }
            JSONObject update = answer;
            ui.post(() -> {
                // A check cancelled by stop() has set control to null, or a newer request has
                // replaced it, so this answer is ignored.
                if (control != request) return;
                control = null;
                if (update == null) {
                    if (manual) toast("Não foi possível verificar atualizações. Tente novamente.");
                    return;
                }
                // Only an automatic check that got a usable answer starts the quiet interval. A
                // failure leaves quietChecked as it is, so the next resume tries again.
                if (!manual) quietChecked = SystemClock.elapsedRealtime();
                // For example, versionCode 42 against an installed 41 opens the offer. If
                // installed() failed it returns Long.MAX_VALUE, so no offer is made.
                if (update.optLong("versionCode") > installed()) offer(update);
                else if (manual) toast("O aplicativo já está atualizado.");
            });
        });
    }

    void onResume() {
        // remote_check_updates counts as on when it has never been set.
        if (closed || !prefs().getBoolean("remote_check_updates", true)) return;
        // For example, an automatic check answered 2 hours ago is under the 6 hours, so this
        // resume does not check.
        if (quietChecked != 0 && SystemClock.elapsedRealtime() - quietChecked < QUIET_INTERVAL) return;
        check(false);
    }

    /**
     * Leaving the screen cancels running work and closes the offer. A later onResume may check
     * again.
     */
    void onPause() { stop(); }

    void close() {
        closed = true;
        stop();
        // closed stays true, so this updater cannot be used again after this.
        worker.shutdownNow();
    }

    private void stop() {
        if (control != null) { control.cancel(); control = null; }
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
    }

    private static String fetch(String code, NetworkClient.RequestControl control) throws IOException {
        // With no access code the query is left out. Otherwise the normalized code is sent, and
        // the answer is capped at 16 KiB.
        String suffix = code.isEmpty() ? "" : "?code=" + CodeResolver.normalize(code);
        return NetworkClient.readNative(CodeResolver.PANEL + "/api/app-update" + suffix, 16 * 1024, control, NetworkClient::text);
    }

    private long installed() {
        // A package that cannot be read counts as the highest version, so no update is offered.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P). Older systems give the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception unknown) { return Long.MAX_VALUE; }
    }

    /**
     * The panel's notes from the app config come first; the update answer's own notes are the
     * fallback.
     */
    private void offer(JSONObject update) {
        // The dialog needs a live activity window.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String notes = prefs().getString("remote_update_notes", "");
        if (notes.isEmpty()) notes = update.optString("notes");
        String version = update.optString("versionName");
        String message = "Uma nova versão" + (version.isEmpty() ? "" : " (" + version + ")") + " está disponível."
                + (notes.isEmpty() ? "" : "\n\n" + notes);
        // A second offer replaces the first rather than stacking on it.
        if (dialog != null) dialog.dismiss();
        String url = update.optString("url");
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Atualização disponível")
                .setMessage(message)
                .setPositiveButton("Atualizar", (shown, which) -> download(url))
                .setNegativeButton("Depois", null)
                .show();
    }

    private void download(String url) {
        dialog = null;
        // The download is refused after close() or while a check or another download holds
        // control.
        if (closed || control != null) return;
        toast("Baixando atualização…");
        File folder = new File(activity.getCacheDir(), "updates");
        // The control allows 10 minutes for the download.
        NetworkClient.RequestControl request = control = new NetworkClient.RequestControl(10 * 60_000L);
        worker.execute(() -> {
            File result = null;
            // Bytes go to update.apk.part and are renamed to update.apk only after the whole body,
            // at most 256 MiB, has been read. A broken download is deleted instead of being
            // installed.
            File partial = new File(folder, "update.apk.part");
            try (request) {
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Pasta indisponível");
                NetworkClient.readNative(url, 256L * 1024 * 1024, request, (stream, type, finalUrl) -> {
                    try (OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int read; (read = stream.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    }
                    return partial;
                });
                File apk = new File(folder, "update.apk");
                if (!partial.renameTo(apk)) throw new IOException("Pacote não salvo");
                result = apk;
            } catch (Exception ignored) {
                partial.delete();
            }
            File apk = result;
            ui.post(() -> {
                // As with check(), a download stopped by onPause or close is discarded here.
                if (control != request) return;
                control = null;
                if (apk == null) toast("Não foi possível baixar a atualização.");
                else install(apk);
            });
        });
    }

    private void install(File apk) {
        try {
            // The file is shared through FileProvider under the authority packageName +
            // ".updates". The intent flag grants the installer read access to it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception unavailable) {
            // For example, when nothing can handle the package type, or when no provider matches
            // the authority.
            toast("Não foi possível abrir o instalador.");
        }
    }

    private void toast(String text) {
        // Toasts are skipped once the activity is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
