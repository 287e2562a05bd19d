package com.evsanix.app;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends FragmentActivity {
    /**
     * Paired by index with TV_ICONS; both arrays must keep the same length and order.
     */
    private static final String[] TV_DESTINATIONS = {"Início", "Canais ao Vivo", "Filmes", "Séries", "Esportes", "Minha Lista", "Busca", "Configurações", "Animes", "Listas", "Perfis", "Ativação", "Kids", "Avisos", "Histórico"};
    private static final int[] TV_ICONS = {R.drawable.mistic_nav_home, R.drawable.mistic_nav_live, R.drawable.mistic_nav_movies, R.drawable.mistic_nav_series, R.drawable.mistic_nav_sports, R.drawable.mistic_nav_bookmark, R.drawable.mistic_nav_search, R.drawable.mistic_nav_settings, R.drawable.mistic_nav_animes, R.drawable.mistic_nav_lists, R.drawable.mistic_nav_profile, R.drawable.mistic_nav_activate, R.drawable.mistic_nav_kids, R.drawable.mistic_nav_alert, R.drawable.mistic_nav_history};

    /**
     * Each single-thread executor runs its tasks one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService kidsWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final PosterLoader artwork = new PosterLoader();
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    private AppUpdater updates;
    private SharedPreferences prefs;
    private ProviderInfo providerInfo;
    private CatalogStore catalog;
    private CatalogStore.Overview overview;
    private List<NoticeClient.Notice> notices = Collections.emptyList();
    private String noticeCode = "";

    private ContentLoading contentLoading;

    /**
     * Bumped whenever a screen is rebuilt or a load is cancelled. Background work captures it
     * first and drops its UI post if it changed meanwhile, so stale results never reach a newer
     * screen.
     */
    private volatile long generation;
    private long appliedImport;
    private long total;

    private boolean ready;
    private boolean observingImport;
    private boolean menuExpanded = true;
    private boolean menuLeftKey;
    private boolean menuRightKey;
    /**
     * Kept in a field so removeCallbacks gets the same instance that was posted; a fresh method
     * reference would not match and the timeout would still fire.
     */
    private final Runnable finishStartup = this::dismissStartup;

    private FrameLayout stage;
    private StartupSplash startupSplash;
    private ValueAnimator startupAnimator;
    private LinearLayout shell;
    private LinearLayout body;
    private LinearLayout nav;
    private NexusMenu sidebar;
    private LinearLayout tvColumns;
    private TvHero tvHero;
    private boolean detailFromHero;

    private boolean detailFromHistory;
    private boolean detailFromSearch;
    private LinearLayout epgHost;
    private LinearLayout noticeHost;
    private TextView noticeBanner;
    private long noticeChecked;
    private boolean noticeFetching;
    private boolean configFetching;
    private boolean layoutFetching;
    private boolean renderedAurora;
    private long configChecked;
    private boolean configPrompted;
    // Polls notices, remote config and app layout every 30 seconds
    private final Runnable noticePoll = new Runnable() {
        @Override public void run() {
            noticeChecked = 0;
            refreshNotices();
            refreshConfig();
            refreshAppLayout();
            // Reposts itself, so it keeps running every 30 seconds until it is removed from ui.
            ui.postDelayed(this, 30_000);
        }
    };
    private int tab;
    private boolean serverMode = true;
    private int libraryKind = 1;
    private String collection;
    private String category;
    private Set<String> favorites;
    private ListView channels;
    private GridView grid;
    private PlaylistParser.Entry selectedChannel;
    private PlaylistParser.Entry detailEntry;
    private PlaylistParser.Entry detailOrigin;
    private int detailScrollY;
    private boolean onlyFavorites;
    private String streamOutput = "mpegts";
    private String pendingCode = "";
    private String pendingUser = "";
    private String pendingPassword = "";
    private View lastContentFocus;
    private boolean searchScreen;
    private int restoreCatalogPosition;
    private boolean restoreSearchFocus;
    private boolean restoreGridFocus;
    private String query = "";
    private Runnable searchWork;
    private LinearLayout resultsBox;
    private TextView resultsStatus;
    private Future<?> resultsTask;
    private NeonLoading searchProgress;
    private NeonLoading previewLoading;
    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    private long previewSession;
    private TextView previewTitle;
    private TextView previewMessage;
    private NativePreview nativePreview;
    private boolean nativePreviewReady;

    private PlaylistParser.Entry previewHistoryEntry;
    private boolean listsScreen;
    private boolean historyScreen;
    private Future<?> epgTask;
    private Future<?> kidsTask;
    private Future<?> detailsTask;
    private final List<PlaylistParser.Entry> pageItems = new ArrayList<>();
    private long nextPage;
    private boolean pageLoading;
    private String source = "";
    private String sourceType = "Playlist M3U";
    private String loginMessage = "";
    private TextView enter;
    private LinearLayout themeScreen;
    private EditText serverField;
    private EditText userField;
    private EditText passwordField;
    private EditText m3uField;
    private TextView cancel;
    private TextView loginStatus;
    private Dialog namePrompt;
    private ImageView channelInfoLogo;

    private boolean loading;
    private boolean restoringCache;
    private boolean entryChoice;
    private boolean activationEntry;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private final CatalogImportService.Listener importListener = this::importChanged;
    private NetworkClient.RequestControl importControl;
    private final Runnable activationPoll = new Runnable() {
        @Override public void run() {
            DeviceSync.poll(MainActivity.this);
            ActivationTracker.schedule(MainActivity.this);
            // Reposts itself every 30 seconds until it is removed from ui.
            ui.postDelayed(this, 30_000);
        }
    };
    private void refreshAppLayout() {
        // Only one layout fetch runs at a time; the flag is cleared on the UI thread when the
        // result arrives.
        if (layoutFetching || isDestroyed()) return;
        String accessCode = prefs.getString("access_code", "");
        // Apply the cached layout at once, before the network answer comes back.
        applyAppLayout();
        layoutFetching = true;
        noticeWorker.execute(() -> {
            String json = null;
            try { json = TvAppLayout.fetch(accessCode); }
            catch (IOException ignored) {}
            String result = json;
            ui.post(() -> {
                layoutFetching = false;
                // Ignore results that belong to an access code that is no longer active
                if (isDestroyed() || result == null
                        || !accessCode.equals(prefs.getString("access_code", ""))) return;
                TvAppLayout.save(this, accessCode, result);
                applyAppLayout();
            });
        });
    }

    private void applyAppLayout() {
        if (isFinishing() || themeScreen == null) return;
        // This layout is served by another activity. Return right after finish so this screen is
        // not restyled.
        if (TvAppLayout.atlas(this)) {
            startActivity(new Intent(this, AtlasActivity.class));
            finish();
            return;
        }
        boolean current = TvAppLayout.aurora(this);
        // Restyle only when the aurora setting changed since the last render.
        if (renderedAurora == current) return;
        renderedAurora = current;
        themeScreen.setBackground(TvAppLayout.background(this));
        if (entryChoice && body != null) body.setBackgroundColor(current ? Color.TRANSPARENT : 0xFF0D0914);
        if (sidebar != null) {
            View selected = selectedMenuItem();
            if (selected != null) selected.setBackground(NexusMenu.selection(this));
            sidebar.invalidate();
        }
    }


    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new AppUpdater(this);
        prefs = Profiles.preferences(this);
        Telemetry.emit(this, "app_open", 0L);
        providerInfo = new ProviderInfo(new File(getCacheDir(), "provider-info"));
        streamOutput = prefs.getString("stream_output", "mpegts");
        // Only "mpegts" and "hls" are accepted; any other stored value falls back to "mpegts".
        if (!streamOutput.equals("mpegts") && !streamOutput.equals("hls")) streamOutput = "mpegts";
        // Copied because the set returned by SharedPreferences must not be modified.
        favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
        noticeCode = prefs.getString("notice_cache_code", "");
        // If the cached notices fail to parse, the list stays empty.
        try { notices = NoticeClient.parse(prefs.getString("notice_cache", "{\"notices\":[]}")); }
        catch (IOException ignored) {}
        getWindow().setStatusBarColor(0xFF0D0914);
        getWindow().setNavigationBarColor(0xFF0D0914);
        buildShell();
        if (getIntent().getBooleanExtra("license_login", false)) {
            // Removed so later reads of this intent no longer send the user to the license login.
            getIntent().removeExtra("license_login");
            showLicenseLogin();
            return;
        }
        String savedUrl = prefs.getString("playlist_url", "");
        // Startup precedence: saved playlist, then an import that is running or finished without
        // error, then a saved access code, then the entry choice.
        if (!savedUrl.isEmpty()) restoreSaved(savedUrl, prefs.getString("source_type", "Playlist M3U"));
        else if (CatalogImportService.state != null && CatalogImportService.state.error == null) {
            loading = true;
            showContentLoading();
        } else if (!prefs.getString("access_code", "").isEmpty()) {
            resolveAndLoad(prefs.getString("access_code", ""), prefs.getString("access_user", ""),
                    prefs.getString("access_password", ""));
        } else showEntryChoice();
    }

    private void restoreSaved(final String savedSource, final String savedType) {
        sourceType = savedType;
        restoringCache = true;
        loading = true;
        showContentLoading();
        contentLoading.status("Abrindo catálogo salvo no aparelho…");
        final long loadGeneration = generation;
        worker.execute(() -> {
            try {
                // Assigned on the worker thread; the UI reads it only after the post below.
                catalog = new CatalogStore(new File(getFilesDir(), "catalog"));
                if (catalog.hasSource(savedSource)) {
                    final CatalogStore.Overview ready = catalog.overview();
                    ui.post(() -> {
                        // Stale result: a cancel or screen reset bumped generation, or the
                        // activity was destroyed, while the catalog was opening.
                        if (loadGeneration != generation || isDestroyed()) return;
                        overview = ready;
                        source = savedSource;
                        // The local ready above shadows the field, so the field needs the
                        // qualified name here.
                        MainActivity.this.ready = true;
                        loading = false;
                        restoringCache = false;
                        dismissStartup();
                        importControl = null;
                        tab = 0;
                        showExplore();
                        refreshNotices();
                    });
                    return;
                }
            } catch (IOException ignored) {}
            // No usable cached catalog: load the source again
            ui.post(() -> {
                if (loadGeneration != generation || isDestroyed()) return;
                restoringCache = false;
                String code = prefs.getString("access_code", "");
                if (!code.isEmpty()) {
                    resolveAndLoad(code, prefs.getString("access_user", ""),
                            prefs.getString("access_password", ""), true);
                    return;
                }
                load(savedSource, savedType, true);
            });
        });
    }

    private void buildShell() {
        shell = EvsanixUi.column(this);
        shell.setBackgroundColor(Color.TRANSPARENT);
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        stage = new FrameLayout(this);
        stage.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1B1030, 0xFF090713, 0xFF120B20}));
        themeScreen = EvsanixUi.column(this);
        renderedAurora = TvAppLayout.aurora(this);
        shell.setOnApplyWindowInsetsListener(null);
        themeScreen.setOnApplyWindowInsetsListener((view, insets) -> {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetTop = insets.getSystemWindowInsetTop();
            insetRight = insets.getSystemWindowInsetRight();
            insetBottom = insets.getSystemWindowInsetBottom();
            // Screens with navigation, and the entry choice, pad only by the system insets. Other
            // screens keep a minimum margin.
            applyScreenInsets(view, nav != null || entryChoice);
            return insets;
        });
        themeScreen.setBackground(TvAppLayout.background(this));
        themeScreen.addView(shell, new LinearLayout.LayoutParams(-1, 0, 1));
        stage.addView(themeScreen, new FrameLayout.LayoutParams(-1, -1));
        themeScreen.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8),
                EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8));
        setContentView(stage);
    }

    private void applyScreenInsets(View root, boolean scalableInsets) {
        // Each side becomes the larger of the system inset and the margin. With no system inset,
        // the margin is 12 dp at the sides and 8 dp at top and bottom.
        int side = scalableInsets ? 0 : EvsanixUi.dp(this, 12);
        int topBottom = scalableInsets ? 0 : EvsanixUi.dp(this, 8);
        root.setPadding(Math.max(insetLeft, side), Math.max(insetTop, topBottom),
                Math.max(insetRight, side), Math.max(insetBottom, topBottom));
    }

    private void showStartup() {
        // Skip the splash when system animations are disabled
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) <= 0) return;
        startupSplash = new StartupSplash(this);
        stage.addView(startupSplash, new FrameLayout.LayoutParams(-1, -1));
        startupAnimator = ValueAnimator.ofFloat(0, 1);
        startupAnimator.setDuration(RemoteConfig.splashDuration(prefs));
        startupAnimator.setInterpolator(new LinearInterpolator());
        startupAnimator.addUpdateListener(animator -> {
            if (startupSplash != null) startupSplash.setProgress((float) animator.getAnimatedValue());
        });
        startupAnimator.start();
        // Same duration as the animator, so the splash is removed when the progress reaches 1.
        ui.postDelayed(finishStartup, RemoteConfig.splashDuration(prefs));
    }

    private void dismissStartup() {
        // Safe to call more than once. It also clears the pending timeout when the splash is
        // dismissed early.
        ui.removeCallbacks(finishStartup);
        if (startupAnimator != null) {
            startupAnimator.cancel();
            startupAnimator.removeAllUpdateListeners();
            startupAnimator = null;
        }
        if (startupSplash != null) {
            stage.removeView(startupSplash);
            startupSplash = null;
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Order matters: the license gate sees every key first, then the loading overlay, then the
        // splash, then menu handling.
        if (LicenseGate.handleKey(this, event)) return true;
        if (contentLoading != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // BACK is consumed on both DOWN and UP while the overlay shows. Only UP during
                // loading acts, and it moves the task to the back instead of finishing.
                if (event.getAction() == KeyEvent.ACTION_UP && loading) moveTaskToBack(true);
                return true;
            }
            // Keys are swallowed until the overlay holds focus. During loading they pull focus
            // back to its cancel button.
            if (!contentLoading.hasFocus()) {
                if (loading) contentLoading.focusCancel();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (startupSplash != null) {
            // Every key is swallowed while the splash shows; only a BACK release dismisses it
            // early.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) dismissStartup();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (menuLeftKey) return true;
                View focused = stage.findFocus();
                View next = focused != null && !(focused instanceof EditText) ? focused.focusSearch(View.FOCUS_LEFT) : null;
                // The grid still has a column to the left of the selected item
                boolean gridMovesLeft = grid != null && grid.hasFocus() && grid.getSelectedItemPosition() >= 0
                        && grid.getSelectedItemPosition() % Math.max(1, grid.getNumColumns()) != 0;
                // LEFT comes from content when focus search finds nothing further left or lands
                // inside the menu, and the grid is not moving left itself. Text fields keep LEFT
                // for cursor movement.
                boolean fromContent = !(focused instanceof EditText) && !gridMovesLeft
                        && (next == null || isInsideMenu(next));
                if (sidebar != null && !sidebar.isExpanded() && (sidebar.hasFocus() || fromContent || focused == body)) {
                    lastContentFocus = isInsideMenu(focused) ? null : focused;
                    openSidebar(selectedMenuItem());
                    // Latch: key repeats are swallowed and the matching UP is consumed, so holding
                    // or releasing LEFT does not move focus inside the menu that just opened.
                    menuLeftKey = true;
                    return true;
                }
            } else if (menuLeftKey) {
                menuLeftKey = false;
                return true;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_UP && menuRightKey) {
                menuRightKey = false;
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (menuRightKey) return true;
                if (sidebar != null && sidebar.isExpanded() && sidebar.hasFocus()) {
                    menuExpanded = false;
                    sidebar.setExpanded(false);
                    // Return to the view focused before the menu opened. If it is gone or refuses
                    // focus, fall back to the current section: tab 1 maps to 1, tab 2 to 2, any
                    // other tab to -1.
                    if (lastContentFocus == null || !lastContentFocus.isAttachedToWindow() || !lastContentFocus.requestFocus()) {
                        int content = tab == 1 ? 1 : tab == 2 ? 2 : -1;
                        focusSectionContent(content);
                    }
                    // Same latch for RIGHT, so the release does not move focus again inside the
                    // content.
                    menuRightKey = true;
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void openSidebar(View selected) {
        menuExpanded = true;
        sidebar.setExpanded(true);
        if (selected != null) selected.requestFocus();
    }

    private boolean isInsideMenu(View view) {
        while (view != null) {
            if (view == sidebar) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    private View selectedMenuItem() {
        if (nav == null || nav.getChildCount() == 0) return null;
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            if (child.isSelected()) return child;
        }
        // When no item is marked selected, the first menu item stands in for it.
        return nav.getChildAt(0);
    }

    private void showContentLoading() {
        // At most one loading overlay is attached at a time.
        dismissContentLoading();
        contentLoading = new ContentLoading(this, this::cancelContentLoading);
        stage.addView(contentLoading, new FrameLayout.LayoutParams(-1, -1));
        contentLoading.focusCancel();
    }

    private void cancelContentLoading() {
        // Cancel the most specific work first: a running import service, then an in-flight
        // request, and only then invalidate plain worker loads.
        if (CatalogImportService.state != null && CatalogImportService.state.running) {
            CatalogImportService.cancel(this);
        } else if (importControl != null) {
            importControl.cancel();
        } else if (loading) {
            // Bumped before failed() so any result the worker still posts is dropped as stale.
            generation++;
            failed("Carregamento cancelado.");
        }
    }

    private void dismissContentLoading() {
        if (contentLoading != null) {
            stage.removeView(contentLoading);
            contentLoading = null;
        }
    }

    private void resetScreen(boolean tv) {
        applyScreenInsets((View) shell.getParent(), tv || entryChoice);
        lastContentFocus = null;
        releasePreview();
        channelInfoLogo = null;
        searchScreen = false;
        listsScreen = false;
        historyScreen = false;
        if (tvHero != null) {
            tvHero.close();
            tvHero = null;
        }
        if (kidsTask != null) {
            kidsTask.cancel(true);
            kidsTask = null;
        }
        // Invalidates UI posts from every background load started for the previous screen.
        generation++;
        if (resultsTask != null) resultsTask.cancel(true);
        if (searchWork != null) ui.removeCallbacks(searchWork);
        shell.removeAllViews();
        // A new banner is created on each reset because the shell was just emptied.
        noticeBanner = EvsanixUi.button(this, "", true);
        noticeBanner.setTextSize(13);
        noticeBanner.setMaxLines(2);
        noticeBanner.setEllipsize(TextUtils.TruncateAt.END);
        noticeBanner.setVisibility(View.GONE);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
        noticeParams.setMargins(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), 0);
        shell.addView(noticeBanner, noticeParams);
        body = EvsanixUi.column(this);
        // Cleared here; only TV screens rebuild them in buildNav.
        nav = null;
        sidebar = null;
        if (tv) {
            tvColumns = EvsanixUi.row(this);
            shell.addView(tvColumns, new LinearLayout.LayoutParams(-1, 0, 1));
            tvColumns.addView(body, new LinearLayout.LayoutParams(0, -1, 1));
        } else shell.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        if (epgTask != null) epgTask.cancel(true);
        if (detailsTask != null) detailsTask.cancel(true);
        epgHost = null;
        noticeHost = null;
        grid = null;
        channels = null;
        resultsBox = null;
        resultsStatus = null;
        searchProgress = null;
        previewLoading = null;
        pageItems.clear();
        nextPage = 0;
        pageLoading = false;
        previewView = null;
        nativePreview = null;
        if (tv) buildNav();
        TvCinema.enterOnDraw(body);
        renderNotices();
        ContentLoading pending = contentLoading;
        // The overlay stays until the new screen is about to draw, so nothing blank shows in
        // between.
        if (pending != null && !loading) {
            // Remove the loading overlay once the new screen is about to draw
            View nextBody = body;
            OneShotPreDrawListener.add(nextBody, () -> {
                // Skip if another reset replaced body, a newer overlay was shown, or loading
                // restarted in the meantime.
                if (body == nextBody && contentLoading == pending && !loading) dismissContentLoading();
            });
        }
    }
}
