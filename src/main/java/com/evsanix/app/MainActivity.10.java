package com.evsanix.app;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private AppUpdater updates;
    private StartupSplash startupSplash;


    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    /**
     * Polls every 30 seconds while resumed. noticeChecked is reset before each pass, and the pass
     * posts itself again at the end, so only one chain may run. onResume removes any pending copy
     * before posting, and onPause stops it.
     */
    private final Runnable noticePoll = new Runnable() {
        @Override public void run() {
            noticeChecked = 0;
            refreshNotices();
            refreshConfig();
            refreshAppLayout();
            ui.postDelayed(this, 30_000L);
        }
    };
    private String pendingCode = "", pendingUser = "", pendingPassword = "";
    private EditText serverField, userField, passwordField;
    private CatalogStore catalog;
    private CatalogStore.Overview overview;
    private GridView grid;
    private LinearLayout body;
    private Set<String> favorites;
    private SharedPreferences prefs;
    private int tab;
    private String query = "", source = "";
    private boolean loading, ready, onlyFavorites, listsScreen, searchScreen, entryChoice, activationEntry, historyScreen;
    private boolean restoringCache;
    private ContentLoading contentLoading;
    private NetworkClient.RequestControl importControl;
    private String loginMessage = "";
    private boolean observingImport;
    private final CatalogImportService.Listener importListener = this::importChanged;
    private PlaylistParser.Entry detailEntry, selectedChannel;
    private TvHero tvHero;
    private ImageView channelInfoLogo;
    private int restoreCatalogPosition;
    private boolean restoreGridFocus;
    /**
     * Volatile, so increments made on the main thread are visible to the worker threads.
     */
    private volatile long generation;
    private boolean pageLoading;
    private final List<PlaylistParser.Entry> pageItems = new ArrayList<>();
    private Dialog namePrompt;
    private final ExecutorService kidsWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    @Override protected void onPause() {
        if (tvHero != null) tvHero.pause();
        ui.removeCallbacks(activationPoll);
        if (updates != null) updates.onPause();
        ui.removeCallbacks(noticePoll);
        super.onPause();
    }
    @Override protected void onStop() {
        CatalogImportService.detach(importListener);
        observingImport = false;
        dismissStartup();
        releasePreview();
        super.onStop();
    }
    @Override protected void onDestroy() {
        LicenseGate.stop(this);
        dismissContentLoading();
        dismissStartup();
        if (namePrompt != null) {
            namePrompt.dismiss();
            namePrompt = null;
        }
        if (tvHero != null) tvHero.close();
        CatalogImportService.detach(importListener);
        observingImport = false;
        if (updates != null) updates.close();
        // Bumped before the import is cancelled and the executors are shut down.
        generation++;
        if (importControl != null) importControl.cancel();
        // Drops both polls and every other runnable still queued on the main handler.
        ui.removeCallbacksAndMessages(null);
        releasePreview();
        artwork.close();
        // shutdownNow interrupts running tasks and discards queued ones.
        worker.shutdownNow();
        searchWorker.shutdownNow();
        kidsWorker.shutdownNow();
        noticeWorker.shutdownNow();
        infoWorker.shutdownNow();
        super.onDestroy();
    }
    private final class PosterAdapter extends BaseAdapter {
        final List<PlaylistParser.Entry> entries;
        PosterAdapter(List<PlaylistParser.Entry> entries) { this.entries = entries; }
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            GridView view = (GridView) parent;
            // Before layout, getNumColumns can report AUTO_FIT (-1). The clamp keeps the row
            // arithmetic below from using a zero or negative divisor.
            int columns = Math.max(1, view.getNumColumns());
            // Falls back to at least 65dp when the column width is not known yet. The poster
            // height is 1.15× the width, so 100px wide gives 115px tall.
            int width = Math.max(EvsanixUi.dp(MainActivity.this, 65.0F), view.getColumnWidth());
            LinearLayout poster = poster(entries.get(position), width, Math.round(width * 1.15f));
            // Give the title the height of the tallest label in this row so the posters line up.
            int row = position - position % columns;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int titleHeight = 0;
            // The shared title view is reused as a measuring tool for each label in the row. Its
            // own text is put back afterwards.
            TextView title = (TextView) poster.getChildAt(1);
            CharSequence originalTitle = title.getText();
            // The min() keeps a short last row from reading past the end of the list.
            for (int item = row; item < Math.min(row + columns, entries.size()); item++) {
                title.setText(posterLabel(entries.get(item)));
                title.measure(widthSpec, heightSpec);
                titleHeight = Math.max(titleHeight, title.getMeasuredHeight());
            }
            title.setText(originalTitle);
            title.setMinHeight(titleHeight);
            return poster;
        }
    }
    private final class ChannelAdapter extends BaseAdapter {
        final List<PlaylistParser.Entry> entries;
        ChannelAdapter(List<PlaylistParser.Entry> entries) { this.entries = entries; }
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            PlaylistParser.Entry entry = entries.get(position);
            LinearLayout frame = EvsanixUi.column(MainActivity.this);
            LinearLayout row = EvsanixUi.row(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(EvsanixUi.dp(MainActivity.this, 5.0F), EvsanixUi.dp(MainActivity.this, 3.0F),
                    EvsanixUi.dp(MainActivity.this, 5.0F), EvsanixUi.dp(MainActivity.this, 3.0F));
            // The selected channel is matched by url, not by object identity, so a reloaded entry
            // still shows as selected.
            row.setBackground(selectedChannel != null && selectedChannel.url.equals(entry.url)
                    ? TvCinema.neon(MainActivity.this, 10) : TvCinema.panel(MainActivity.this, 10));
            row.addView(channelLogo(entry), new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 78.0F),
                    EvsanixUi.dp(MainActivity.this, 48.0F)));
            LinearLayout info = EvsanixUi.column(MainActivity.this);
            info.setPadding(EvsanixUi.dp(MainActivity.this, 12.0F), 0, EvsanixUi.dp(MainActivity.this, 8.0F), 0);
            info.addView(EvsanixUi.text(MainActivity.this, ChannelQuality.name(entry.name), 11, EvsanixUi.WHITE, true));
            gap(info, 4);
            info.addView(EvsanixUi.text(MainActivity.this,
                    (favorites.contains(entry.url) ? "♥  " : "") + "AO VIVO", 10, 0xffd4abff, true));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            frame.addView(row);
            gap(frame, 5);
            frame.setContentDescription("Reproduzir " + entry.name);
            frame.setForeground(TvCinema.focusRing(MainActivity.this, 10));
            return frame;
        }
    }
    private final Runnable activationPoll = new Runnable() {
        @Override public void run() { DeviceSync.poll(MainActivity.this);
            ActivationTracker.schedule(MainActivity.this);
            ui.postDelayed(this, 30_000L); }
    };
    private void showAccessCredentials() {
        LinearLayout layout = EvsanixUi.column(this);
        layout.setPadding(EvsanixUi.dp(this, 24.0F), EvsanixUi.dp(this, 12.0F), EvsanixUi.dp(this, 24.0F),
                EvsanixUi.dp(this, 12.0F));
        add(layout, EvsanixUi.text(this, "Código usado: " + prefs.getString("access_code", "Não disponível"), 16,
                EvsanixUi.WHITE, false), 12);
        add(layout, EvsanixUi.text(this, "Usuário: " + prefs.getString("access_user",
                prefs.getString("xtream_user", "Não disponível")), 16, EvsanixUi.WHITE, false), 12);
        LinearLayout passwordRow = EvsanixUi.row(this);
        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setText(prefs.getString("access_password", prefs.getString("xtream_password", "")));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // With no key listener the field cannot be edited but still shows its text. The eye toggle
        // only swaps the transformation.
        password.setKeyListener(null);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setContentDescription("Senha");
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout toggle = new FrameLayout(this);
        toggle.setFocusable(true);
        toggle.setBackground(EvsanixUi.round(this, 0xff21162e, 12, true));
        toggle.addView(new EvsanixUi.Icon(this, "eye", EvsanixUi.WHITE), new FrameLayout.LayoutParams(
                EvsanixUi.dp(this, 28.0F), EvsanixUi.dp(this, 28.0F), Gravity.CENTER));
        toggle.setLayoutParams(new LinearLayout.LayoutParams(EvsanixUi.dp(this, 52.0F), EvsanixUi.dp(this, 52.0F)));
        toggle.setContentDescription("Mostrar senha");
        // A one-element array, because the click lambda can only capture effectively final locals.
        boolean[] visible = {false};
        toggle.setOnClickListener(view -> {
            visible[0] = !visible[0];
            password.setTransformationMethod(visible[0] ? null : PasswordTransformationMethod.getInstance());
            toggle.setAlpha(visible[0] ? .6f : 1f);
            toggle.setContentDescription(visible[0] ? "Ocultar senha" : "Mostrar senha");
        });
        passwordRow.addView(toggle);
        add(layout, passwordRow, 12);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Dados do acesso").setView(layout)
                .setPositiveButton("Fechar", null).create();
        // Blanks the field on dismiss so the password text does not stay in the discarded view.
        dialog.setOnDismissListener(ignored -> password.setText(""));
        dialog.show();
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays. It is set after
        // show(), once the window exists.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    private void signOut() {
        new AlertDialog.Builder(this).setTitle("Desconectar do MisticPlay?")
                .setMessage("O acesso salvo, favoritos, buscas e progresso serão apagados deste aparelho.")
                .setPositiveButton("Desconectar", (dialog, which) -> {
                    ParentalControl.clear();
                    TvSources.storage(this).edit().clear().apply();
                    releasePreview();
                    generation++;
                    pendingCode = "";
                    pendingUser = "";
                    pendingPassword = "";
                    // Wipes this preferences file in a single apply, including the stored
                    // credentials and notice cache.
                    prefs.edit().clear().remove("playlist_url").remove("access_code").remove("source_type")
                            .remove("xtream_host").remove("xtream_user").remove("xtream_password")
                            .remove("access_user").remove("access_password")
                            .remove("notice_cache").remove("notice_cache_code").remove("remote_revision").apply();
                    favorites.clear();
                    selectedChannel = null;
                    source = "";
                    ready = false;
                    overview = null;
                    loginMessage = "";
                    // worker is single-threaded, so the file deletion and the catalog reset run
                    // only after any catalog task already queued on it. showLogin below does not
                    // wait for them.
                    worker.execute(() -> {
                        File[] files = new File(getFilesDir(), "catalog").listFiles();
                        // listFiles returns null when the catalog directory does not exist or
                        // cannot be read.
                        if (files != null) for (File file : files) file.delete();
                        catalog = null;
                    });
                    showLogin();
                }).setNegativeButton("Voltar", null).show();
    }

    @Override protected void onStart() { super.onStart();
        // Re-attaches the import listener that onStop detached, unless a cached catalog is being
        // restored.
        if (!restoringCache && (loading || (CatalogImportService.state != null
                && CatalogImportService.state.running))) observeImport();
        if (loading && contentLoading == null) {
            showContentLoading();
            if (restoringCache) contentLoading.status("Abrindo catálogo salvo no aparelho…");
        }
        // A copy is taken because the set returned by getStringSet must not be modified.
        if (prefs != null) { favorites = new HashSet<>(
                        prefs.getStringSet("favorites", Collections.<String>emptySet()));
            if (ready && detailEntry != null && body.findViewWithTag("tv_detail_stage") == null)
                    details(detailEntry);
            if (ready && !loading && detailEntry == null) {
                if (isHomeScreen()) renderShelves();
                else if (tab == 0 || tab == 1 || tab == 2) {
                    // Favorites were just reloaded, so a favorites-only list is fetched again from
                    // page 0. The same happens for an empty page that is not already loading.
                    if (!pageLoading && (pageItems.isEmpty() || onlyFavorites)) requestResults(0);
                    else if (tab == 2 && grid != null && grid.getAdapter() != null)
                        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                }
            }
        }
        if (ready) { refreshNotices();
            offerCatalogRefresh();
        } if (tab == 1 && ready && selectedChannel != null && channelInfoLogo != null)
            selectChannel(selectedChannel);
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        // This activity handles configuration changes itself. Every screen is rebuilt here for the
        // new size instead of being recreated.
        super.onConfigurationChanged(newConfig); releasePreview(); if (!loading && activationEntry) {
            showActivation(); return; } if (!ready && !loading && entryChoice) { showEntryChoice(); return; }
        if (!ready && !loading) {
            // The login fields are read before showLogin replaces them, and their typed values are
            // written into the new fields.
            String server = serverField == null ? "" : serverField.getText().toString();
            String user = userField == null ? "" : userField.getText().toString();
            String password = passwordField == null ? "" : passwordField.getText().toString();
            showLogin(); serverField.setText(server); userField.setText(user); passwordField.setText(password); return; }
        if (!ready || loading) return;
        // Saves the grid selection and focus before the catalog is rebuilt, so they can be
        // restored.
        if (grid != null && grid.getSelectedItemPosition() >= 0) {
            restoreCatalogPosition = grid.getSelectedItemPosition();
            restoreGridFocus = grid.hasFocus();
        }
        if (detailEntry != null) details(detailEntry);
        else if (tab == 0 && searchScreen) showTvSearch(query);
        else if (historyScreen) showHistory();
        else if (listsScreen) showTvLists(); else if (tab == 0) showExplore(); else if (tab == 1) showCatalog(true);
        else if (tab == 2) showCatalog(false); else showSettings();
    }
    void applyManagedDevice(JSONObject account, boolean blocked, int revision) {
        if (isDestroyed()) return;
        // A blocked device bumps generation and stops playback before the error screen, even when
        // account is null.
        if (blocked) { generation++; releasePreview(); failed("Este aparelho foi bloqueado ou a lista foi desativada pela revenda."); return; }
        if (account == null) return;
        // A missing key makes getString throw. The exception is swallowed, so nothing is stored
        // and no import starts.
        try { generation++; releasePreview(); String url = ConnectionConfig.xtream(account.getString("dns"),
                account.getString("user"), account.getString("password"), prefs.getString("stream_output", "hls"));
            // The revision is saved before the import begins.
            prefs.edit().putInt("device_revision", revision).apply();
            startImport(url, "Servidor", account.getString("code"), account.getString("user"), account.getString("password"), true);
        } catch (Exception ignored) { }
    }

    /**
     * Removing before posting keeps a single activation poll chain running, even after repeated
     * resumes.
     */
    @Override protected void onResume() { super.onResume(); LicenseGate.start(this, this::releasePreview);
        if (tvHero != null) tvHero.resume();
        ui.removeCallbacks(activationPoll);
        ui.post(activationPoll);
        if (updates != null) updates.onResume();
        ui.removeCallbacks(noticePoll);
        ui.post(noticePoll);
    }

    @Override public void onBackPressed() {
        // Back is handled in priority order: license gate, then an active load, which moves the
        // task to the background instead of finishing, then splash, then details, then the entry,
        // activation and sub-screen states. Only the home screen reaches the default handler.
        if (LicenseGate.handleBack(this)) return; if (loading) { moveTaskToBack(true); return; }
        if (startupSplash != null) { dismissStartup(); return; } if (detailEntry != null) { closeDetails(); return; }
        if (!ready && !entryChoice) { showEntryChoice(); return; } if (ready && activationEntry) { activationEntry = false;
            navigate(0); return; } if (ready && (tab != 0 || searchScreen || listsScreen || historyScreen)) {
            navigate(0); return; } super.onBackPressed(); }

}
