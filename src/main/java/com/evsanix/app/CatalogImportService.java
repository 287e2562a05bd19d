/*
 * Runs one catalogue import at a time on its own thread and reports each step to listeners on the
 * main thread. start() replaces any running Job. The Job may validate an access code and the
 * server account, then downloads the catalogue (Xtream API through FastCatalog, anything else as a
 * playlist) or reuses the stored one, saves it and writes the source into preferences. The static
 * job, state, ids and service fields are shared between threads under the class lock. Only the job
 * held in job may publish or write settings. The service is started alongside the import and stops
 * itself once job is null.
 */
package com.evsanix.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * Imports a source's catalogue into filesDir/catalog on its own thread. The service only keeps the
 * process alive while an import runs; the static API works without it. Listeners hear every state
 * on the main thread, and a new listener first hears the current one.
 */
public final class CatalogImportService extends Service {
    interface Listener { void importChanged(State state); }

    /**
     * An immutable snapshot. A running state carries only a status text. A finished state carries
     * either an error, or the store, overview and address of the imported source.
     */
    static final class State {
        final boolean running;
        final String status, error, address, type;
        final long id;
        final CatalogStore catalog;
        final CatalogStore.Overview overview;

        private State(long id, boolean running, String status, String error, CatalogStore catalog,
                      CatalogStore.Overview overview, String address, String type) {
            this.id = id;
            this.running = running;
            this.status = status;
            this.error = error;
            this.catalog = catalog;
            this.overview = overview;
            this.address = address;
            this.type = type;
        }
    }

    /** The latest state, null when none; MainActivity clears it once a finished import is applied. */
    static volatile State state;
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final long PLAYLIST_MAX = 256L * 1024 * 1024;
    /**
     * The current import, null when none runs. start() replaces it, and a finished publish clears
     * it.
     */
    private static Job job;
    /**
     * Increases on each start, so every job's states carry their own id.
     */
    private static long ids;
    /**
     * Set in onCreate and cleared in onDestroy, so stopWhenIdle reaches the running instance.
     */
    private static CatalogImportService service;

    static void start(Context context, String value, String type, String code, String user,
                      String password, String streamOutput, boolean refresh) {
        Context app = context.getApplicationContext();
        Job next;
        synchronized (CatalogImportService.class) {
            // The old job's network control is cancelled and its thread interrupted. Because job
            // no longer points to it, its later publishes are dropped without a cancelled state.
            if (job != null) job.stop();
            next = job = new Job(app, ++ids, value, type, code, user, password, streamOutput, refresh);
        }
        // The first status is published before the thread starts, so listeners see a running state
        // before any step of the job.
        next.status(type.equals("Servidor") ? "Validando acesso no servidor…" : "Recebendo a playlist…");
        next.thread.start();
        try {
            app.startService(new Intent(app, CatalogImportService.class));
        } catch (RuntimeException notAllowed) {
            // In the background the service may not start; the import runs on without it.
        }
    }

    /** The replay is queued behind the states already posted, so it never overtakes them. */
    static void observe(Listener listener) {
        // The listener is added before state is read. A later publish then reaches it through the
        // listener loop, and the replay covers the state before that.
        if (!listeners.contains(listener)) listeners.add(listener);
        synchronized (CatalogImportService.class) {
            State current = state;
            if (current != null) main().post(() -> {
                // The listener is checked again at delivery, because detach may run before the
                // post does.
                if (listeners.contains(listener)) listener.importChanged(current);
            });
        }
    }

    static void detach(Listener listener) {
        listeners.remove(listener);
    }

    /** Stops the running import and reports it as cancelled. */
    static void cancel(Context context) {
        Job current;
        synchronized (CatalogImportService.class) {
            current = job;
        }
        if (current == null) return;
        // The cancelled state is published before stop(). This clears job, so the failure the
        // cancelled control then causes in run() is dropped.
        current.publish(new State(current.id, false, null, "Carregamento cancelado.", null, null, null, current.type));
        current.stop();
    }

    /** Ends the service once no import runs. */
    private static synchronized void stopWhenIdle() {
        // Runs on the main thread after a finished state. If start() set a new job in between, the
        // service stays.
        if (job == null && service != null) service.stopSelf();
    }

    private static Handler main() {
        // Every Handler here posts to the same main looper queue, so states arrive in publish
        // order.
        return new Handler(Looper.getMainLooper());
    }

    private static final class Job implements Runnable {
        final Context app;
        final long id;
        final String value, type, code, user, password, streamOutput;
        final boolean refresh;
        final Thread thread = new Thread(this, "catalog-import");
        /**
         * The control gives 30 seconds, which step() and each parsed playlist entry renew.
         */
        final NetworkClient.RequestControl control = new NetworkClient.RequestControl(30_000L);

        Job(Context app, long id, String value, String type, String code, String user, String password,
            String streamOutput, boolean refresh) {
            this.app = app;
            this.id = id;
            this.value = value;
            this.type = type;
            this.code = code;
            this.user = user;
            this.password = password;
            this.streamOutput = streamOutput;
            this.refresh = refresh;
        }

        void stop() {
            control.cancel();
            thread.interrupt();
        }

        void status(String text) {
            publish(new State(id, true, text, null, null, null, null, type));
        }

        /** Each step gets the control's full time again; a cancelled import stops here. */
        void step(String text) throws IOException {
            control.progress();
            status(text);
        }

        /** Only the current job publishes; a finished state ends it. */
        void publish(State next) {
            synchronized (CatalogImportService.class) {
                if (job != this) return;
                state = next;
                // A finished state clears job, so cancel() finds nothing and stopWhenIdle may end
                // the service.
                if (!next.running) job = null;
                main().post(() -> {
                    for (Listener listener : listeners) listener.importChanged(next);
                    if (!next.running) stopWhenIdle();
                });
            }
        }

        @Override public void run() {
            try {
                String address = value, accessCode = "";
                // The code is resolved through the panel. Its DNS and the given credentials build
                // the address only when no address was given.
                if (!code.isEmpty()) {
                    step("Validando código de acesso…");
                    accessCode = CodeResolver.normalize(code);
                    CodeResolver.Resolved resolved = CodeResolver.resolveDetails(app, accessCode, control);
                    try {
                        // A failed logo is ignored, but a failed resolve goes to the catch below.
                        BrandAssets.apply(app, BrandAssets.fetch(app, CodeResolver.PANEL, resolved.code, resolved.logo, control));
                    } catch (IOException | IllegalArgumentException logo) {
                        // The bundled logo stays when the partner's cannot be fetched.
                    }
                    if (address.isEmpty()) address = ConnectionConfig.xtream(resolved.dns, user, password, streamOutput);
                }
                CatalogStore store = new CatalogStore(new File(app.getFilesDir(), "catalog"));
                // Non-null only for an http(s) address carrying both username and password. The
                // account is then checked against the current time in seconds before anything is
                // downloaded.
                String api = AccessValidator.apiAddress(address);
                if (api != null) {
                    step("Validando acesso no servidor…");
                    AccessValidator.validateAccount(NetworkClient.read(api, 256 * 1024, control, NetworkClient::text), System.currentTimeMillis() / 1000);
                }
                CatalogStore.Overview overview;
                // Without refresh, an already stored source is reused without being downloaded.
                if (!refresh && store.hasSource(address)) {
                    overview = store.overview();
                } else {
                    List<PlaylistParser.Entry> entries = new ArrayList<>();
                    if (api != null) {
                        step("Recebendo o catálogo…");
                        FastCatalog.read(address, entries::add, control);
                    } else {
                        step("Recebendo a playlist…");
                        NetworkClient.readNative(address, PLAYLIST_MAX, control,
                                (input, contentType, finalUrl) -> PlaylistParser.parse(input, entry -> {
                                    // Each parsed entry renews the control's time, so a long
                                    // playlist times out only when entries stop coming.
                                    control.progress();
                                    entries.add(entry);
                                }));
                    }
                    // A plain IOException, so message() shows this text as it is.
                    if (entries.isEmpty()) throw new IOException("A fonte não trouxe canais, filmes ou séries.");
                    step("Salvando o catálogo no aparelho…");
                    synchronized (CatalogImportService.class) {
                        // A job replaced during the download stops here, before it writes the
                        // store.
                        if (job != this) return;
                    }
                    overview = store.save(address, entries);
                }
                SharedPreferences.Editor editor = Profiles.raw(app).edit()
                        .putString("playlist_url", address).putString("source_type", type);
                // The code, user and password are stored only for a code login.
                if (!accessCode.isEmpty()) {
                    editor.putString("access_code", accessCode).putString("access_user", user)
                            .putString("access_password", password);
                }
                synchronized (CatalogImportService.class) {
                    // Settings are written only while this job is still current.
                    if (job != this) return;
                    editor.apply();
                }
                publish(new State(id, false, "Catálogo pronto", null, store, overview, address, type));
            } catch (Exception failure) {
                publish(new State(id, false, null, message(failure), null, null, null, type));
            } finally {
                // The control is closed on every exit, including the early returns.
                control.close();
            }
        }
    }

    /** The login screen's wording, except that the importer's own texts (plain IOExceptions) pass through. */
    static String message(Exception failure) {
        // The class must be exactly IOException. Subclasses such as socket timeouts get the login
        // screen's wording.
        if (failure.getClass() == IOException.class && failure.getMessage() != null) return failure.getMessage();
        return MainActivity.localError(failure);
    }

    @Override public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (CatalogImportService.class) {
            // A start command that arrives after the import has finished stops the service at
            // once. START_NOT_STICKY keeps the system from recreating it later.
            if (job == null) stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (service == this) service = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // The service cannot be bound. Callers use the static methods instead.
        return null;
    }
}
