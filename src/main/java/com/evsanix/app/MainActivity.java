/*
 * Runs the TV-style main screen: it restores or imports a catalog, then swaps whole screens (entry
 * choice, activation, login, home, live grid, library grid, search, history, lists, details,
 * settings) inside one shell layout. Each screen builder starts with resetScreen, which stops the
 * preview, cancels per-screen tasks and bumps generation. Background results from the executors
 * check that counter, the entry identity or view attachment before touching views. Imports run in
 * CatalogImportService and report back through importChanged, while notices, remote config and
 * layout are polled every 30 seconds while resumed.
 */
package com.evsanix.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is a set of flags (tab, searchScreen, listsScreen, historyScreen, detailEntry,
 * activationEntry, entryChoice) rather than a back stack. onBackPressed, onConfigurationChanged
 * and onStart read these flags to decide which screen to rebuild, so a new screen must set or
 * clear them consistently.
 */
public final class MainActivity extends FragmentActivity {
    /**
     * Labels indexed by destination number. The same number is used in the tv_nav_N view tags, in
     * buildNav's item order and in tvNavigate's dispatch, so reordering this array changes what
     * each menu item opens.
     */
    private static final String[] TV_DESTINATIONS = {"Início", "Canais ao Vivo", "Filmes", "Séries", "Esportes", "Minha Lista", "Busca", "Configurações", "Animes", "Listas", "Perfis", "Ativação", "Kids", "Avisos", "Histórico"};
    /**
     * Must stay parallel to TV_DESTINATIONS, fifteen entries each, because navigationItem reads
     * both arrays with the same destination index.
     */
    private static final int[] TV_ICONS = {R.drawable.mistic_nav_home, R.drawable.mistic_nav_live, R.drawable.mistic_nav_movies, R.drawable.mistic_nav_series, R.drawable.mistic_nav_sports, R.drawable.mistic_nav_bookmark, R.drawable.mistic_nav_search, R.drawable.mistic_nav_settings, R.drawable.mistic_nav_animes, R.drawable.mistic_nav_lists, R.drawable.mistic_nav_profile, R.drawable.mistic_nav_activate, R.drawable.mistic_nav_kids, R.drawable.mistic_nav_alert, R.drawable.mistic_nav_history};
    /**
     * Minimum gap in milliseconds between automatic remote-config fetches. noticePoll calls
     * refreshConfig every 30 seconds, so at 30 s the check 30 000 < 60 000 skips and at 60 s it
     * fetches: roughly every second poll.
     */
    private static final long CONFIG_CHECK_INTERVAL = 60_000L;
    /**
     * Sent as the User-Agent for live preview streams, both in the native player's headers and on
     * the OkHttp data source used by ExoPlayer.
     */
    private static final String NAVIGATION_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";

    /**
     * Each single-thread executor runs its tasks one at a time, in submission order.
     * <p>
     * Separate single-thread executors, so kids loading and search work never queue behind general
     * catalog work.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Its Future is kept in kidsTask, so resetScreen and a new addKidsHome call can interrupt a
     * running kids load.
     */
    private final ExecutorService kidsWorker = Executors.newSingleThreadExecutor();
    /**
     * Runs requestResults pages and is lent to GamePlayback. Only the latest search Future is
     * held, in resultsTask.
     */
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler through which worker results are posted back. onDestroy clears all of
     * its callbacks at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Image loader shared by cards, logos, previews and backdrops. It is closed in onDestroy.
     */
    private final PosterLoader artwork = new PosterLoader();
    /**
     * Two threads, so a provider details lookup, an EPG lookup and episode artwork enrichment do
     * not wait for each other.
     */
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    /**
     * Runs notice, remote-config and layout fetches one after another. The layoutFetching,
     * configFetching and noticeFetching flags keep each kind from being queued twice.
     */
    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate. Lifecycle callbacks check it for null before use.
     */
    private AppUpdater updates;
    /**
     * Preferences of the current profile from Profiles.preferences. The profile switch in the
     * settings page replaces this field, so keep reading it through the field rather than holding
     * a copy.
     */
    private SharedPreferences prefs;
    /**
     * Cache rooted in a provider-info folder of the cache directory. It answers details, EPG,
     * episodes and recommendation metadata keyed by the source address.
     */
    private ProviderInfo providerInfo;
    /**
     * Catalog store from the last import or restore. Queries on it run on the worker executors.
     */
    private CatalogStore catalog;
    /**
     * Shelves and category lists of the current catalog. showExplore, renderHomeRow and
     * categoryNames read it without null checks, so they are reached only once ready is true.
     */
    private CatalogStore.Overview overview;
    /**
     * Starts from the copy cached in preferences. It is shown only while noticeCode equals the
     * current access code.
     */
    private List<NoticeClient.Notice> notices = Collections.emptyList();
    /**
     * Access code the notices in notices were fetched for. A mismatch hides all notices.
     */
    private String noticeCode = "";

    /**
     * Full-screen loading overlay on stage. While non-null, dispatchKeyEvent keeps focus inside it
     * and Back never reaches the screen below.
     */
    private ContentLoading contentLoading;

    /**
     * Bumped whenever a screen is rebuilt or a load is cancelled. Background work captures it
     * first and drops its UI post if it changed meanwhile, so stale results never reach a newer
     * screen.
     * <p>
     * Bumped whenever a new request starts or pending ones are dropped. A posted result is applied
     * only if its captured number still equals this, so late pages from cancelled or superseded
     * queries are ignored.
     * <p>
     * Volatile, so increments made on the main thread are visible to the worker threads.
     */
    private volatile long generation;
    /**
     * Id of the last finished import applied to the UI. A repeated callback for the same finished
     * import would otherwise rebuild home a second time.
     */
    private long appliedImport;
    /**
     * Total item count of the current query. maybeLoadMore compares nextPage with it to stop
     * paging.
     */
    private long total;

    /**
     * True once a catalog and overview are usable. Browse screens redirect to showLogin while it
     * is false.
     */
    private boolean ready;
    /**
     * Whether importListener is currently registered with CatalogImportService. It is cleared in
     * onStop and onDestroy, which detach the listener.
     */
    private boolean observingImport;
    /**
     * Remembered sidebar expansion, passed to NexusMenu whenever buildNav recreates the menu, so a
     * rebuilt screen keeps the menu open or closed.
     */
    private boolean menuExpanded = true;
    /**
     * Set when a D-pad left key-down opened the menu, so that key's repeats and its key-up are
     * swallowed instead of moving focus again.
     */
    private boolean menuLeftKey;
    /**
     * Same as menuLeftKey, for the D-pad right press that collapsed the menu.
     */
    private boolean menuRightKey;
    /**
     * One Runnable instance, so dismissStartup can remove exactly the delayed callback that
     * showStartup posted.
     */
    private final Runnable finishStartup = this::dismissStartup;

    /**
     * Root FrameLayout set as content view. Overlays (splash, loading) are added on top of
     * themeScreen here.
     */
    private FrameLayout stage;
    private StartupSplash startupSplash;
    private ValueAnimator startupAnimator;
    /**
     * Holds the notice banner and either body or tvColumns. resetScreen empties it for each new
     * screen.
     */
    private LinearLayout shell;
    /**
     * Content root of the current screen, replaced by resetScreen each time.
     */
    private LinearLayout body;
    /**
     * Container whose children are the menu items: the NexusMenu entries or a horizontal row. It
     * is null on screens built without navigation.
     */
    private LinearLayout nav;
    /**
     * Null when the horizontal strip is used instead of the collapsible menu. Focus and click code
     * check this to choose the behaviour.
     */
    private NexusMenu sidebar;
    /**
     * Horizontal row holding the optional sidebar and body on TV-style screens.
     */
    private LinearLayout tvColumns;
    /**
     * Featured hero on the home screen. It is closed by resetScreen and paused or resumed with the
     * activity.
     */
    private TvHero tvHero;
    /**
     * Whether the open details came from the hero, so restoreBrowseFocus returns to the hero
     * rather than a card.
     */
    private boolean detailFromHero;

    /**
     * With detailFromSearch, records where the open detail page came from. closeDetails rebuilds
     * that screen.
     */
    private boolean detailFromHistory;
    private boolean detailFromSearch;
    /**
     * Panel for the live programme guide. loadEpg drops results when this no longer refers to the
     * panel it filled.
     */
    private LinearLayout epgHost;
    /**
     * Column listing notice cards on screens that call addNotices. It is null elsewhere, so
     * renderNotices then only updates the banner.
     */
    private LinearLayout noticeHost;
    /**
     * Banner above the content showing the first undismissed notice. It is recreated by
     * resetScreen.
     */
    private TextView noticeBanner;
    /**
     * elapsedRealtime of the last successful notice fetch. 0 forces the next refreshNotices to
     * fetch.
     */
    private long noticeChecked;
    /**
     * These three flags prevent overlapping fetches of the same kind. Each is cleared on the UI
     * thread when its fetch ends, whether it succeeded or failed.
     */
    private boolean noticeFetching;
    private boolean configFetching;
    private boolean layoutFetching;
    /**
     * Aurora state the theme background was last drawn for. applyAppLayout redraws only when the
     * stored state differs.
     */
    private boolean renderedAurora;
    /**
     * elapsedRealtime of the last applied remote config. 0 means never, which lets the first
     * automatic check run.
     */
    private long configChecked;
    /**
     * Set once the catalog-refresh dialog has been shown, so it appears at most once per activity
     * instance.
     */
    private boolean configPrompted;
    /**
     * Polls notices, remote config and app layout every 30 seconds.
     * <p>
     * Polls every 30 seconds while resumed. noticeChecked is reset before each pass, and the pass
     * posts itself again at the end, so only one chain may run. onResume removes any pending copy
     * before posting, and onPause stops it.
     */
    private final Runnable noticePoll = new Runnable() {
        @Override public void run() {
            // Zeroing the timestamp defeats refreshNotices' 30-second cache check, so each poll
            // fetches unless a fetch is already running.
            noticeChecked = 0;
            refreshNotices();
            refreshConfig();
            refreshAppLayout();
            ui.postDelayed(this, 30_000);
        }
    };
    /**
     * Top-level section: 0 home and search, 1 live, 2 library, 3 settings. navigate, filterKind,
     * buildNav and onConfigurationChanged all map from these values.
     */
    private int tab;
    private boolean serverMode = true;
    /**
     * Library filter while tab is 2: 1 movies, 2 series, 0 favorites or a collection. filterKind
     * passes it to catalog queries as the content kind.
     */
    private int libraryKind = 1;
    /**
     * Collection key such as sports, anime or kids, which routes queries through collectionPage
     * and categoryNames. null for plain sections.
     */
    private String collection;
    /**
     * Selected category name. null means all categories.
     */
    private String category;
    /**
     * Favorite entry URLs of the current profile. toggleFavorite writes a fresh copy to
     * preferences on every change, and onStart reloads it.
     */
    private Set<String> favorites;
    private ListView channels;
    private GridView grid;
    /**
     * Channel whose preview and guide are shown. ChannelAdapter highlights rows with the same URL,
     * while loadEpg compares it by identity to drop stale guides.
     */
    private PlaylistParser.Entry selectedChannel;
    /**
     * Entry whose detail page is open, or null. Async detail, episode and artwork work compares
     * against it by identity to drop stale results.
     */
    private PlaylistParser.Entry detailEntry;
    /**
     * Entry to refocus when the detail page closes. restoreBrowseFocus clears it once focus has
     * been placed.
     */
    private PlaylistParser.Entry detailOrigin;
    /**
     * Scroll offset of the browse scroll when details opened, restored on return.
     */
    private int detailScrollY;
    /**
     * Restricts library queries to URLs in favorites. It is true only for the favorites library
     * reached through navigate with libraryKind 0.
     */
    private boolean onlyFavorites;
    /**
     * Only mpegts or hls. onCreate forces any other stored value back to mpegts, and the value is
     * passed to imports and playback addresses.
     */
    private String streamOutput = "mpegts";
    /**
     * With pendingUser and pendingPassword, holds the last values passed to resolveAndLoad.
     * showLogin prefills the code and user from them before falling back to stored values.
     */
    private String pendingCode = "";
    private String pendingUser = "";
    private String pendingPassword = "";
    /**
     * View that had focus in the content before D-pad left opened the menu. D-pad right tries to
     * return focus there.
     */
    private View lastContentFocus;
    private boolean searchScreen;
    /**
     * Adapter position to reselect after the grid is rebuilt. showResults keeps paging until it is
     * loaded, then resets it to 0.
     */
    private int restoreCatalogPosition;
    /**
     * Asks showResults to call restoreBrowseFocus once search results return to the search screen.
     */
    private boolean restoreSearchFocus;
    /**
     * Asks showResults to focus the grid when results arrive. It is needed because an empty or
     * hidden grid cannot take focus when the screen is built.
     */
    private boolean restoreGridFocus;
    private String query = "";
    /**
     * Pending debounced search posted by scheduleResults. It is removed whenever a newer query or
     * screen replaces it.
     */
    private Runnable searchWork;
    private LinearLayout resultsBox;
    private TextView resultsStatus;
    /**
     * Running search query. It is cancelled with interruption before each new request and on
     * resetScreen.
     */
    private Future<?> resultsTask;
    private NeonLoading searchProgress;
    private NeonLoading previewLoading;
    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    /**
     * Incremented by releasePreview. Each preview captures it, so callbacks from a replaced
     * preview return without acting.
     */
    private long previewSession;
    private TextView previewTitle;
    private TextView previewMessage;
    /**
     * Platform media player view used instead of ExoPlayer when the engine preference is android.
     */
    private NativePreview nativePreview;
    /**
     * True between onPrepared and release. releasePreview uses it to record history only for a
     * native preview that actually played.
     */
    private boolean nativePreviewReady;

    /**
     * Entry of the preview being loaded or played. activateChannel treats a second selection of
     * this same URL as a request for full screen.
     */
    private PlaylistParser.Entry previewHistoryEntry;
    private boolean listsScreen;
    private boolean historyScreen;
    private Future<?> epgTask;
    private Future<?> kidsTask;
    private Future<?> detailsTask;
    /**
     * Backing list shared with the current ChannelAdapter or PosterAdapter. showResults mutates it
     * in place and then notifies, so it is only touched on the main thread.
     */
    private final List<PlaylistParser.Entry> pageItems = new ArrayList<>();
    /**
     * Offset of the next page to request. 0 means nothing is loaded yet, which maybeLoadMore
     * treats as nothing to continue.
     */
    private long nextPage;
    /**
     * True while a page request is in flight. It blocks maybeLoadMore from stacking duplicate page
     * requests.
     */
    private boolean pageLoading;
    /**
     * Address of the imported catalog. It keys provider lookups, and async results compare against
     * it to drop answers for a replaced source.
     */
    private String source = "";
    /**
     * Label of the import origin. The value Servidor switches the login status text to the
     * server-validation wording.
     */
    private String sourceType = "Playlist M3U";
    /**
     * Message kept across showLogin rebuilds so an error stays visible after rotation.
     */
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
    /**
     * Logo overlay above the live preview. It is non-null only while the live grid is built, and
     * selectChannel and scheduleResults use that to tell the live screen is showing.
     */
    private ImageView channelInfoLogo;

    /**
     * True while an import or a cache restore is running. It keeps the loading overlay and turns
     * Back into moving the task to the background.
     */
    private boolean loading;
    /**
     * True while restoreSaved is opening the stored catalog. onStart then skips attaching to the
     * import service.
     */
    private boolean restoringCache;
    /**
     * Entry choice screen is showing. It makes applyScreenInsets use raw insets and lets
     * applyAppLayout recolour its background.
     */
    private boolean entryChoice;
    /**
     * Activation screen is showing, which keeps isHomeScreen false and steers Back and rotation.
     */
    private boolean activationEntry;
    /**
     * With the next three fields, holds the last system window insets reported to themeScreen.
     * applyScreenInsets applies them again whenever a screen is rebuilt.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * One listener instance, so observe and detach pass the same object.
     */
    private final CatalogImportService.Listener importListener = this::importChanged;
    /**
     * Handle for cancelling a running network request. It is cleared on success, failure and cache
     * restore.
     */
    private NetworkClient.RequestControl importControl;
    /**
     * Polls device sync and reschedules activation tracking every 30 seconds while resumed.
     * onResume and onPause start and stop it like noticePoll.
     */
    private final Runnable activationPoll = new Runnable() {
        @Override public void run() {
            DeviceSync.poll(MainActivity.this);
            ActivationTracker.schedule(MainActivity.this);
            ui.postDelayed(this, 30_000);
        }
    };
    /**
     * Reapplies the stored layout at once, then fetches a fresh one on noticeWorker and stores and
     * applies it only if the access code is still the same. A failed fetch leaves the stored
     * layout in place.
     */
    private void refreshAppLayout() {
        if (layoutFetching || isDestroyed()) return;
        // Captured before the fetch, so a result that arrives after the user switched codes is
        // recognised and dropped.
        String accessCode = prefs.getString("access_code", "");
        // Applies the stored layout first, so a slow or failing network does not hold back the
        // theme.
        applyAppLayout();
        layoutFetching = true;
        noticeWorker.execute(() -> {
            String json = null;
            // An IOException leaves json null, which the UI post treats as nothing to save.
            try { json = TvAppLayout.fetch(accessCode); }
            catch (IOException ignored) {}
            String result = json;
            ui.post(() -> {
                // Reset before any checks, so a dropped or failed result still lets the next poll
                // fetch again.
                layoutFetching = false;
                // Ignore results that belong to an access code that is no longer active
                if (isDestroyed() || result == null
                        || !accessCode.equals(prefs.getString("access_code", ""))) return;
                TvAppLayout.save(this, accessCode, result);
                applyAppLayout();
            });
        });
    }

    /**
     * Applies the stored layout choice. One layout hands over to AtlasActivity and finishes this
     * one; otherwise only a change of the aurora flag redraws the theme background, the
     * entry-choice body and the menu highlight.
     */
    private void applyAppLayout() {
        // themeScreen is null until buildShell runs, so earlier calls do nothing.
        if (isFinishing() || themeScreen == null) return;
        if (TvAppLayout.atlas(this)) {
            startActivity(new Intent(this, AtlasActivity.class));
            // finish removes this activity from the back stack, so Back in AtlasActivity does not
            // come back here.
            finish();
            return;
        }
        boolean current = TvAppLayout.aurora(this);
        // Returning when nothing changed avoids resetting backgrounds on every 30-second poll.
        if (renderedAurora == current) return;
        renderedAurora = current;
        themeScreen.setBackground(TvAppLayout.background(this));
        if (entryChoice && body != null) body.setBackgroundColor(current ? Color.TRANSPARENT : 0xFF0D0914);
        if (sidebar != null) {
            View selected = selectedMenuItem();
            // The menu highlight drawable depends on the layout, so the selected item gets a new
            // one from NexusMenu.selection.
            if (selected != null) selected.setBackground(NexusMenu.selection(this));
            sidebar.invalidate();
        }
    }


    /**
     * Loads per-profile settings and the cached notices, builds the shell, then picks one start
     * path. The paths are: license login when the intent asks for it, reopening a saved playlist,
     * showing a service import still in progress, re-resolving a stored access code, or the entry
     * choice.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new AppUpdater(this);
        prefs = Profiles.preferences(this);
        Telemetry.emit(this, "app_open", 0L);
        // Details cache lives in the cache directory, so the system may clear it. Only looked-up
        // provider data is kept there.
        providerInfo = new ProviderInfo(new File(getCacheDir(), "provider-info"));
        streamOutput = prefs.getString("stream_output", "mpegts");
        // Any stored value other than the two supported formats falls back to mpegts.
        if (!streamOutput.equals("mpegts") && !streamOutput.equals("hls")) streamOutput = "mpegts";
        // Copied into a new HashSet because the set returned by SharedPreferences must not be
        // modified.
        favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
        noticeCode = prefs.getString("notice_cache_code", "");
        // An empty JSON list is the default when nothing is cached. A parse error keeps the empty
        // list assigned in the field initializer.
        try { notices = NoticeClient.parse(prefs.getString("notice_cache", "{\"notices\":[]}")); }
        catch (IOException ignored) {}
        getWindow().setStatusBarColor(0xFF0D0914);
        getWindow().setNavigationBarColor(0xFF0D0914);
        buildShell();
        if (getIntent().getBooleanExtra("license_login", false)) {
            // The extra is removed from the intent, so a later read of the same intent does not
            // reopen the license login.
            getIntent().removeExtra("license_login");
            showLicenseLogin();
            return;
        }
        String savedUrl = prefs.getString("playlist_url", "");
        // A saved playlist wins over an access code. restoreSaved itself falls back to the code
        // when the cache is unusable.
        if (!savedUrl.isEmpty()) restoreSaved(savedUrl, prefs.getString("source_type", "Playlist M3U"));
        else if (CatalogImportService.state != null && CatalogImportService.state.error == null) {
            loading = true;
            showContentLoading();
        } else if (!prefs.getString("access_code", "").isEmpty()) {
            resolveAndLoad(prefs.getString("access_code", ""), prefs.getString("access_user", ""),
                    prefs.getString("access_password", ""));
        } else showEntryChoice();
    }

    /**
     * Opens the stored catalog on worker and goes straight to home if it still holds savedSource.
     * Otherwise it starts a fresh import with refresh set: by access code when one is stored, else
     * from the saved source and type.
     */
    private void restoreSaved(final String savedSource, final String savedType) {
        sourceType = savedType;
        restoringCache = true;
        loading = true;
        showContentLoading();
        contentLoading.status("Abrindo catálogo salvo no aparelho…");
        // Captured so cancelling (cancelContentLoading bumps generation) or any screen rebuild
        // discards this restore's result.
        final long loadGeneration = generation;
        worker.execute(() -> {
            try {
                // Opening the store touches disk, which is why this runs on the worker instead of
                // the UI thread.
                catalog = new CatalogStore(new File(getFilesDir(), "catalog"));
                if (catalog.hasSource(savedSource)) {
                    final CatalogStore.Overview ready = catalog.overview();
                    ui.post(() -> {
                        if (loadGeneration != generation || isDestroyed()) return;
                        overview = ready;
                        source = savedSource;
                        // Qualified with MainActivity.this because the local variable ready
                        // shadows the field here.
                        MainActivity.this.ready = true;
                        loading = false;
                        restoringCache = false;
                        // Removes a splash that may still be showing, since home is about to be
                        // built.
                        dismissStartup();
                        importControl = null;
                        // Home is tab 0. showExplore builds the hero and shelves from overview.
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

    /**
     * Builds the fixed view tree stage > themeScreen > shell. Screens later replace only shell's
     * children, and overlays are stacked on stage above themeScreen.
     */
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
        // Removes the listener just installed on shell, so insets are handled only by
        // themeScreen's listener below.
        shell.setOnApplyWindowInsetsListener(null);
        themeScreen.setOnApplyWindowInsetsListener((view, insets) -> {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetTop = insets.getSystemWindowInsetTop();
            insetRight = insets.getSystemWindowInsetRight();
            insetBottom = insets.getSystemWindowInsetBottom();
            // TV-style screens (nav present) and the entry choice use the raw insets, the rest get
            // the minimum padding.
            applyScreenInsets(view, nav != null || entryChoice);
            return insets;
        });
        themeScreen.setBackground(TvAppLayout.background(this));
        themeScreen.addView(shell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        stage.addView(themeScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Initial padding until the first insets arrive. The inset listener then replaces it
        // through applyScreenInsets.
        themeScreen.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8),
                EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8));
        setContentView(stage);
    }

    /**
     * Pads root by the system insets. Unless scalableInsets, each side gets at least 12 dp and top
     * and bottom at least 8 dp; e.g. insetLeft 0 gives max(0, 12 dp) = 12 dp on the left.
     */
    private void applyScreenInsets(View root, boolean scalableInsets) {
        int side = scalableInsets ? 0 : EvsanixUi.dp(this, 12);
        int topBottom = scalableInsets ? 0 : EvsanixUi.dp(this, 8);
        root.setPadding(Math.max(insetLeft, side), Math.max(insetTop, topBottom),
                Math.max(insetRight, side), Math.max(insetBottom, topBottom));
    }

    /**
     * Adds the splash over stage and animates its progress from 0 to 1 over the remote-configured
     * duration. A separate timed dismissal of the same length ends it.
     */
    private void showStartup() {
        // Skip the splash when system animations are disabled
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) <= 0) return;
        startupSplash = new StartupSplash(this);
        stage.addView(startupSplash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startupAnimator = ValueAnimator.ofFloat(0, 1);
        startupAnimator.setDuration(RemoteConfig.splashDuration(prefs));
        startupAnimator.setInterpolator(new LinearInterpolator());
        startupAnimator.addUpdateListener(animator -> {
            if (startupSplash != null) startupSplash.setProgress((float) animator.getAnimatedValue());
        });
        startupAnimator.start();
        // This timer ends the splash even when no animation frame runs. dismissStartup removes it
        // if the splash ends earlier.
        ui.postDelayed(finishStartup, RemoteConfig.splashDuration(prefs));
    }

    /**
     * Each step checks and clears its own field, so onStop, onDestroy, Back, key events and import
     * completion can all call this repeatedly.
     */
    private void dismissStartup() {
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

    /**
     * Routes keys in priority order: license gate, loading overlay, splash, then D-pad left and
     * right for the side menu, and finally normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (LicenseGate.handleKey(this, event)) return true;
        if (contentLoading != null) {
            // Back is consumed on both key-down and key-up. Only the key-up moves the task to the
            // background, and only while loading.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP && loading) moveTaskToBack(true);
                return true;
            }
            // Any key while focus is outside the overlay pulls focus back to its cancel control
            // and is consumed.
            if (!contentLoading.hasFocus()) {
                if (loading) contentLoading.focusCancel();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (startupSplash != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) dismissStartup();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Key repeats after the menu has already opened are swallowed.
                if (menuLeftKey) return true;
                View focused = stage.findFocus();
                // EditText is excluded, so D-pad left moves the text cursor instead of opening the
                // menu.
                View next = focused != null && !(focused instanceof EditText) ? focused.focusSearch(View.FOCUS_LEFT) : null;
                // The grid still has a column to the left of the selected item
                boolean gridMovesLeft = grid != null && grid.hasFocus() && grid.getSelectedItemPosition() >= 0
                        && grid.getSelectedItemPosition() % Math.max(1, grid.getNumColumns()) != 0;
                // Left leaves the content when no view lies left or the next view is inside the
                // menu, unless the grid can still move. E.g. 4 columns: position 5 gives 5 % 4 =
                // 1, so the grid moves; position 4 gives 0, so the menu opens.
                boolean fromContent = !(focused instanceof EditText) && !gridMovesLeft
                        && (next == null || isInsideMenu(next));
                // Only a collapsed sidebar opens. Focus sitting on body itself also counts,
                // because focusSectionContent can leave focus there.
                if (sidebar != null && !sidebar.isExpanded() && (sidebar.hasFocus() || fromContent || focused == body)) {
                    // Focus that was already inside the menu is not remembered, so D-pad right
                    // falls back to the section's default target.
                    lastContentFocus = isInsideMenu(focused) ? null : focused;
                    openSidebar(selectedMenuItem());
                    menuLeftKey = true;
                    return true;
                }
            } else if (menuLeftKey) {
                menuLeftKey = false;
                return true;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Key-up of the press that collapsed the menu.
            if (event.getAction() == KeyEvent.ACTION_UP && menuRightKey) {
                menuRightKey = false;
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (menuRightKey) return true;
                // D-pad right collapses only an expanded sidebar that holds focus. Otherwise right
                // moves focus normally.
                if (sidebar != null && sidebar.isExpanded() && sidebar.hasFocus()) {
                    menuExpanded = false;
                    sidebar.setExpanded(false);
                    // Falls back to the section target when the remembered view is gone, detached
                    // or refuses focus.
                    if (lastContentFocus == null || !lastContentFocus.isAttachedToWindow() || !lastContentFocus.requestFocus()) {
                        // Maps tab to a destination for focusSectionContent: live 1, library 2,
                        // else -1. -1 takes the grid path there, so on home the grid tag is not
                        // found and the Todas chip or body gets focus.
                        int content = tab == 1 ? 1 : tab == 2 ? 2 : -1;
                        focusSectionContent(content);
                    }
                    menuRightKey = true;
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Also stores the state in menuExpanded, so a rebuilt menu opens expanded too.
     */
    private void openSidebar(View selected) {
        menuExpanded = true;
        sidebar.setExpanded(true);
        if (selected != null) selected.requestFocus();
    }

    /**
     * Walks up the parent chain looking for sidebar. With no sidebar no view matches, so it
     * returns false.
     */
    private boolean isInsideMenu(View view) {
        while (view != null) {
            if (view == sidebar) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    /**
     * Returns the selected nav item, the first item when none is selected, or null when there is
     * no nav or it is empty.
     */
    private View selectedMenuItem() {
        if (nav == null || nav.getChildCount() == 0) return null;
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            if (child.isSelected()) return child;
        }
        return nav.getChildAt(0);
    }

    /**
     * Replaces any existing overlay with a fresh one and gives its cancel control focus.
     */
    private void showContentLoading() {
        dismissContentLoading();
        contentLoading = new ContentLoading(this, this::cancelContentLoading);
        stage.addView(contentLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLoading.focusCancel();
    }

    /**
     * Cancels whichever load is active, checked in this order: a running service import, a request
     * held in importControl, then any other loading such as restoreSaved. The last case is ended
     * by bumping generation and showing login with a cancel message.
     */
    private void cancelContentLoading() {
        if (CatalogImportService.state != null && CatalogImportService.state.running) {
            CatalogImportService.cancel(this);
        } else if (importControl != null) {
            importControl.cancel();
        } else if (loading) {
            // The bump makes restoreSaved's pending posts see a changed generation and return.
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

    /**
     * Tears down the current screen and builds an empty one. It stops preview and hero, cancels
     * search, kids, EPG and detail work, bumps generation and clears per-screen views and paging.
     * It then adds a fresh notice banner and body; with tv, body sits in a row that buildNav fills
     * with the menu.
     */
    private void resetScreen(boolean tv) {
        // shell's parent is themeScreen, so the padding covers the whole themed area.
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
        // Bumped before the new screen can start requests, so every request it makes carries a
        // newer number than the cancelled ones.
        generation++;
        if (resultsTask != null) resultsTask.cancel(true);
        if (searchWork != null) ui.removeCallbacks(searchWork);
        shell.removeAllViews();
        // A new banner per screen. renderNotices fills it at the end of this method.
        noticeBanner = EvsanixUi.button(this, "", true);
        noticeBanner.setTextSize(13);
        noticeBanner.setMaxLines(2);
        noticeBanner.setEllipsize(TextUtils.TruncateAt.END);
        noticeBanner.setVisibility(View.GONE);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noticeParams.setMargins(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), 0);
        shell.addView(noticeBanner, noticeParams);
        body = EvsanixUi.column(this);
        // nav and sidebar are cleared so screens built without navigation keep them null.
        // dispatchKeyEvent, navigate and the inset listener check that.
        nav = null;
        sidebar = null;
        if (tv) {
            tvColumns = EvsanixUi.row(this);
            shell.addView(tvColumns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            tvColumns.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        } else shell.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Interrupts guide and details lookups of the old screen. Their posts also check view
        // identity before applying.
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
        // Cleared in place because the old adapter held this list. The next showResults creates a
        // new adapter for the new list view.
        pageItems.clear();
        nextPage = 0;
        pageLoading = false;
        previewView = null;
        nativePreview = null;
        // The menu is built after body is placed, so buildNav can insert the sidebar before body
        // or the strip above tvColumns.
        if (tv) buildNav();
        TvCinema.enterOnDraw(body);
        renderNotices();
        // Captured so the listener removes only this overlay, not a newer one created before the
        // draw.
        ContentLoading pending = contentLoading;
        if (pending != null && !loading) {
            // Remove the loading overlay once the new screen is about to draw
            View nextBody = body;
            // The overlay stays while loading. Once a screen is built after loading ended, it is
            // removed on the first draw, so no empty frame shows in between.
            OneShotPreDrawListener.add(nextBody, () -> {
                if (body == nextBody && contentLoading == pending && !loading) dismissContentLoading();
            });
        }
    }

    /**
     * Works out the active destination, then builds either a collapsible NexusMenu (landscape and
     * at least 600 dp wide) or a scrolling horizontal strip, and adds one item per destination.
     */
    private void buildNav() {
        boolean kids = Profiles.kids(prefs);
        // E.g. tab 2 with libraryKind 2 gives 3 (series), with libraryKind 0 gives 5 (my list);
        // collection anime gives 8, kids 12, any other collection 4 (sports); tab 3 gives 7.
        int active = collection == null
                ? (tab == 1 ? 1 : tab == 2 ? libraryKind == 0 ? 5 : libraryKind == 2 ? 3 : 2 : tab == 3 ? 7 : 0)
                : collection.equals("anime") ? 8 : collection.equals("kids") ? 12 : 4;
        // Wide landscape screens get the collapsible sidebar, others a horizontal strip.
        boolean nexus = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getResources().getConfiguration().screenWidthDp >= 600;
        if (nexus) {
            sidebar = new NexusMenu(this, menuExpanded);
            sidebar.setTag("tv_sidebar");
            nav = sidebar.entries();
            // A click on the menu background itself opens it with the current item focused.
            sidebar.setOnClickListener(v -> openSidebar(selectedMenuItem()));
            tvColumns.addView(sidebar, 0, new LinearLayout.LayoutParams(sidebar.currentWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            HorizontalScrollView scroller = new HorizontalScrollView(this);
            scroller.setTag("tv_sidebar");
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.setBackground(TvCinema.panel(this, 14));
            scroller.addView(nav = EvsanixUi.row(this));
            // Inserted just above tvColumns, so the strip sits between the notice banner and the
            // content.
            shell.addView(scroller, shell.indexOfChild(tvColumns), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(this, 48)));
        }
        // The sidebar leaves out search (6), profiles (10) and notices (13). On the home screen
        // those three appear as round utility buttons.
        int[] items = nexus ? new int[]{0, 2, 3, 1, 4, 8, 12, 5, 14, 7}
                : new int[]{0, 2, 3, 1, 4, 8, 12, 5, 14, 7, 6, 10, 13};
        for (int destination : items) {
            // Kids profiles never get the settings entry (7).
            if (kids && destination == 7) continue;
            // In a kids profile the Kids entry is always highlighted, whatever else is active.
            boolean selected = active == destination || (destination == 12 && kids);
            LinearLayout item = navigationItem(destination, true, selected);
            // Sidebar item height is screenHeightDp / 15 clamped to 34–54 dp, e.g. 720 dp high
            // gives 48 dp; strip items are 44 dp high and wrap their width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    nexus ? -1 : -2,
                    EvsanixUi.dp(this, nexus
                            ? Math.max(34, Math.min(54, getResources().getConfiguration().screenHeightDp / 15))
                            : 44));
            if (nexus) params.bottomMargin = EvsanixUi.dp(this, 3);
            else params.rightMargin = EvsanixUi.dp(this, 4);
            if (sidebar != null) sidebar.addEntry(item, params);
            else nav.addView(item, params);
        }
    }

    /**
     * Builds one menu item tagged tv_nav_<destination>: the profile avatar for 10, otherwise the
     * icon from TV_ICONS, an optional label, focus ring and click handling. Without a label it is
     * an icon-only utility button.
     */
    private LinearLayout navigationItem(int destination, boolean label, boolean selected) {
        LinearLayout item = EvsanixUi.row(this);
        item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        item.setPadding(EvsanixUi.dp(this, 10), 0, EvsanixUi.dp(this, 3), 0);
        item.setTag("tv_nav_" + destination);
        if (destination == 10) {
            RoundAvatar avatar = new RoundAvatar(this);
            avatar.setImageBitmap(ProfileActivity.imageFor(this, Profiles.current(prefs)));
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(avatar, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 27), EvsanixUi.dp(this, 27)));
        } else {
            ImageView icon = new ImageView(this);
            icon.setImageResource(TV_ICONS[destination]);
            // The unselected tint is muted. markMenuSelection later changes only the background,
            // not this tint.
            icon.setColorFilter(selected ? EvsanixUi.WHITE : 0xffC7BACF);
            item.addView(icon, new LinearLayout.LayoutParams(
                    EvsanixUi.dp(this, label ? 20 : 17), EvsanixUi.dp(this, label ? 20 : 17)));
        }
        if (label) {
            TextView text = EvsanixUi.text(this, TV_DESTINATIONS[destination], 12, EvsanixUi.WHITE, selected);
            text.setPadding(EvsanixUi.dp(this, 7), 0, 0, 0);
            if (sidebar != null) item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            else item.addView(text);
        }
        EvsanixUi.remoteTarget(item, 12);
        setMenuSelected(item, selected);
        item.setId(View.generateViewId());
        item.setContentDescription(TV_DESTINATIONS[destination]);
        // A touch on a collapsed sidebar item only expands the menu. The whole gesture is
        // consumed, so the destination opens only on a later tap.
        if (label) item.setOnTouchListener(new View.OnTouchListener() {
            private boolean opening;

            @Override public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                // sidebar is non-null here, because isInsideMenu returns false without a sidebar
                // and && short-circuits.
                if (action == MotionEvent.ACTION_DOWN) opening = isInsideMenu(item) && !sidebar.isExpanded();
                // Touches not meant to open the menu are passed on, so the normal click fires.
                if (!opening) return false;
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    opening = false;
                    if (action == MotionEvent.ACTION_UP && isInsideMenu(item)) openSidebar(item);
                }
                return true;
            }
        });
        item.setOnClickListener(v -> {
            // Checked before tvNavigate, because navigating rebuilds the menu and detaches this
            // item.
            boolean fromSidebar = isInsideMenu(item);
            tvNavigate(destination);
            // From the sidebar, collapse the menu and move focus into the new section's content.
            if (fromSidebar && sidebar != null) {
                menuExpanded = false;
                sidebar.setExpanded(false);
                focusSectionContent(destination);
            } else if (sidebar == null && nav != null && destination != 6 && !shell.isInTouchMode()) {
                View target = nav.findViewWithTag(item.getTag());
                if (target != null) target.requestFocus();
            }
        });
        return item;
    }

    /**
     * Moves focus into a section after a menu choice: hero play button for home, channel list for
     * live and sports, catalog grid otherwise. It then tries the all-categories chip, and finally
     * body itself.
     */
    private void focusSectionContent(int destination) {
        if (destination == 6 && body.findViewWithTag("tv_search_input") != null) return;
        String target = destination == 0 ? "tv_hero_watch"
                : destination == 1 || destination == 4 ? "tv_live_list" : "tv_catalog_grid";
        View content = body.findViewWithTag(target);
        if (content != null && content.requestFocus()) return;
        // A grid without items cannot take focus yet, so restoreGridFocus asks showResults to
        // focus it when results arrive.
        if (content == grid && grid != null) restoreGridFocus = true;
        View chip = body.findViewWithTag(destination == 1 || destination == 4
                ? "tv_category_Todos" : "tv_category_Todas");
        if (chip != null && chip.requestFocus()) return;
        // body is made focusable as a last resort, so focus leaves the menu even when the screen
        // has nothing focusable yet.
        body.setFocusableInTouchMode(true);
        body.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        body.requestFocus();
    }

    /**
     * Highlights only the item tagged with selected. With no match every item ends up unselected.
     */
    private void markMenuSelection(int selected) {
        View selectedView = nav.findViewWithTag("tv_nav_" + selected);
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            setMenuSelected(child, child == selectedView);
        }
    }

    /**
     * Padding is set after the background because setBackground can apply the drawable's own
     * padding.
     */
    private void setMenuSelected(View target, boolean selectedState) {
        target.setSelected(selectedState);
        target.setBackground(selectedState ? NexusMenu.selection(this) : null);
        target.setPadding(EvsanixUi.dp(this, 10), 0, EvsanixUi.dp(this, 3), 0);
        target.setForeground(TvCinema.focusRing(this, 12));
    }

    /**
     * Maps a destination number to its screen. Movies, series and favorites go through library tab
     * 2 with libraryKind 1, 2 or 0. Home, live and settings (7 mapped to tab 3) go through
     * navigate; the rest open dedicated screens or collections.
     */
    private void tvNavigate(int destination) {
        if (destination == 14) { showHistory(); return; }
        if (destination == 12) { openCollection("kids"); return; }
        if (destination == 13) {
            // Reuses the banner's click handler, which opens the first undismissed notice. Without
            // a visible banner a toast says there is none.
            if (noticeBanner != null && noticeBanner.getVisibility() == View.VISIBLE) {
                noticeBanner.performClick();
            } else Toast.makeText(this, "Nenhum aviso novo.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (destination == 11) { showActivation(); return; }
        if (destination == 8) { openCollection("anime"); return; }
        if (destination == 9) { showTvLists(); return; }
        if (destination == 10) {
            startActivity(new Intent(this, ProfileActivity.class));
            TvCinema.activityTransition(this);
            return;
        }
        if (destination == 2 || destination == 3) {
            collection = null;
            libraryKind = destination == 2 ? 1 : 2;
            navigate(2);
            return;
        }
        if (destination == 4) { openCollection("sports"); return; }
        if (destination == 5) {
            collection = null;
            libraryKind = 0;
            navigate(2);
            return;
        }
        if (destination == 6) { showTvSearch(); return; }
        navigate(destination == 7 ? 3 : destination);
    }

    /**
     * Resets browse state (restore flags, detail, collection, preview, query, category, favorites
     * filter) and shows a top tab: 0 home, 1 live, 2 library, anything else settings.
     */
    private void navigate(int destination) {
        restoreCatalogPosition = 0;
        restoreGridFocus = restoreSearchFocus = false;
        detailOrigin = null;
        detailEntry = null;
        collection = null;
        releasePreview();
        selectedChannel = null;
        tab = destination;
        query = "";
        category = null;
        onlyFavorites = false;
        if (destination == 0) showExplore();
        else if (destination == 1) showCatalog(true);
        else if (destination == 2) {
            // Library kind 0 is the favorites list, so only favorite URLs are queried.
            onlyFavorites = libraryKind == 0;
            showCatalog(false);
        } else showSettings();
        // On the strip outside touch mode, focus moves to the new section's menu item. On the
        // sidebar, focusSectionContent handles focus instead.
        if (!shell.isInTouchMode() && nav != null && sidebar == null) {
            // Reverse of tvNavigate's mapping: tab 3 gives item 7, library kinds 0, 2 and 1 give
            // items 5, 3 and 2, other tabs keep their number.
            int menuItem = destination == 3 ? 7
                    : destination == 2 ? (libraryKind == 0 ? 5
                    : libraryKind == 2 ? 3 : 2) : destination;
            View target = nav.findViewWithTag("tv_nav_" + menuItem);
            if (target == null) target = shell.findViewWithTag("tv_rail_" + menuItem);
            if (target != null) target.requestFocus();
        }
    }

    private LinearLayout paddedColumn(int padding) {
        LinearLayout column = EvsanixUi.column(this);
        column.setPadding(EvsanixUi.dp(this, padding), EvsanixUi.dp(this, padding),
                EvsanixUi.dp(this, padding), EvsanixUi.dp(this, padding));
        return column;
    }

    /**
     * One-pixel-wide spacer that adds height dp of vertical space.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, EvsanixUi.dp(this, height)));
    }

    /**
     * Adds child at full width and wrapped height with a bottom margin in dp.
     */
    private void add(LinearLayout parent, View child, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = EvsanixUi.dp(this, bottomMargin);
        parent.addView(child, params);
    }

    /**
     * fillViewport stretches short content to the scroller's height, so centred content stays
     * centred.
     */
    private ScrollView scroll(LinearLayout parent) {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        parent.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return scroller;
    }

    private LinearLayout panel() {
        LinearLayout panel = paddedColumn(18);
        panel.setBackground(EvsanixUi.round(this, 0xff21162E, 24, true));
        return panel;
    }

    /**
     * center picks the larger logo (214 × 64 dp) for login and activation. Otherwise it uses 120 ×
     * 48 dp.
     */
    private void brand(LinearLayout parent, boolean center) {
        LinearLayout row = EvsanixUi.row(this);
        row.setGravity(center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mistic_menu_wordmark);
        logo.setTag("brand_logo");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("MisticPlay");
        row.addView(logo, new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, center ? 214 : 120),
                EvsanixUi.dp(this, center ? 64 : 48)));
        parent.addView(row);
    }

    /**
     * Resets to a plain screen and shows the activation-or-login choice. The choice callbacks lead
     * to showActivation and showLogin.
     */
    private void showEntryChoice() {
        activationEntry = false;
        entryChoice = true;
        releasePreview();
        resetScreen(false);
        applyScreenInsets((View) shell.getParent(), true);
        body.setGravity(Gravity.CENTER);
        // Same colour rule as applyAppLayout, which updates it later if the layout changes while
        // this screen shows.
        body.setBackgroundColor(TvAppLayout.aurora(this) ? Color.TRANSPARENT : 0xff0D0914);
        EntryChoiceView choice = new EntryChoiceView(this, this::showActivation, this::showLogin);
        body.addView(choice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        choice.focusActivation();
    }

    /**
     * Shows this device's identifier in large type with links to manual login and saved lists. The
     * screen starts no polling; activationPoll runs whenever the activity is resumed.
     */
    private void showActivation() {
        entryChoice = false;
        activationEntry = true;
        resetScreen(false);
        ScrollView scroller = scroll(body);
        LinearLayout wrapper = EvsanixUi.column(this);
        wrapper.setGravity(Gravity.CENTER);
        scroller.addView(wrapper);
        LinearLayout card = paddedColumn(18);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(TvCinema.panel(this, 22));
        // Card width is screen width less 58 dp, capped at 620 and at least 1 dp, e.g. 400 dp wide
        // gives 342 dp.
        int width = EvsanixUi.dp(this, Math.max(1, Math.min(620,
                getResources().getConfiguration().screenWidthDp - 58)));
        wrapper.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        brand(card, true);

        TextView title = EvsanixUi.text(this, "Ative seu MisticPlay", 28, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER);
        add(card, title, 5);
        TextView subtitle = EvsanixUi.text(this, "Informe o MAC abaixo ao seu provedor", 14, 0xffC7BACF, false);
        subtitle.setGravity(Gravity.CENTER);
        add(card, subtitle, 17);
        TextView label = EvsanixUi.text(this, "SEU MAC", 9, 0xffC7BACF, true);
        label.setGravity(Gravity.CENTER);
        add(card, label, 4);

        // Text size 20 below 540 dp width, 31 otherwise, so the identifier fits on one line.
        TextView mac = EvsanixUi.text(this, DeviceIdentity.id(this),
                getResources().getConfiguration().screenWidthDp < 540 ? 20 : 31, 0xffD4ABFF, true);
        mac.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        mac.setLetterSpacing(0.04f);
        mac.setBackground(EvsanixUi.round(this, 0xff21162E, 16, true));
        mac.setPadding(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 10), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 10));
        mac.setTag("tv_activation_mac");
        mac.setGravity(Gravity.CENTER);
        add(card, mac, 4);

        TextView hint = EvsanixUi.text(this, "Assim que ele ativar, o app libera automaticamente.", 11, 0xffC7BACF, false);
        hint.setGravity(Gravity.CENTER);
        add(card, hint, 12);

        TextView manual = EvsanixUi.text(this, "Entrar com URL/código, usuário e senha", 12, EvsanixUi.WHITE, false);
        manual.setGravity(Gravity.CENTER);
        manual.setPadding(EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 8));
        manual.setTag("tv_manual_login");
        manual.setClickable(true);
        EvsanixUi.remoteTarget(manual, 6);
        manual.setOnClickListener(v -> showLogin());
        add(card, manual, 0);

        // The saved-lists link appears only when at least one list is stored.
        if (TvSources.hasSaved(this)) {
            TextView saved = EvsanixUi.text(this, "Listas salvas", 12, EvsanixUi.WHITE, false);
            saved.setGravity(Gravity.CENTER);
            EvsanixUi.remoteTarget(saved, 5);
            saved.setOnClickListener(v -> showTvLists());
            add(card, saved, 5);
        }
        TextView support = EvsanixUi.text(this, "Suporte: fale com seu revendedor", 11, 0xffC7BACF, false);
        support.setGravity(Gravity.CENTER);
        add(card, support, 0);
    }

    /**
     * Asks once for a profile name after a successful import. It skips when not ready, when
     * already answered or when a prompt is already open.
     */
    private void showNamePrompt() {
        if (!ready || isFinishing() || isDestroyed()
                || prefs.getBoolean("tv_name_prompted", false) || namePrompt != null) return;
        namePrompt = new Dialog(this);
        Dialog dialog = namePrompt;
        LinearLayout dialogBody = paddedColumn(18);
        dialogBody.setBackground(TvCinema.panel(this, 16));
        add(dialogBody, EvsanixUi.text(this, "Como podemos te chamar?", 18, EvsanixUi.WHITE, false), 12);
        // One-element holder, so the listener created in the same expression can reach the
        // keyboard instance.
        TvKeyboard[] keyboardRef = new TvKeyboard[1];
        keyboardRef[0] = new TvKeyboard(this, "Seu nome", "", 30, new TvKeyboard.Listener() {
            @Override public void changed(String value) { }
            @Override public void submit(String value) {
                if (value.trim().isEmpty()) keyboardRef[0].input.setError("Informe seu nome");
                else { saveWelcomeName(value); dialog.dismiss(); }
            }
        });
        // The keyboard's own submit control is hidden. The Save button below performs the same
        // empty-name check.
        keyboardRef[0].findViewWithTag("tv_keyboard_submit").setVisibility(View.GONE);
        dialogBody.addView(keyboardRef[0], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView skip = EvsanixUi.text(this, "Agora não", 14, EvsanixUi.WHITE, false);
        skip.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 9), 0, EvsanixUi.dp(this, 9));
        EvsanixUi.remoteTarget(skip, 4);
        skip.setOnClickListener(v -> {
            prefs.edit().putBoolean("tv_name_prompted", true).apply();
            dialog.dismiss();
        });
        add(dialogBody, skip, 0);
        TextView save = EvsanixUi.text(this, "Salvar", 14, EvsanixUi.WHITE, false);
        save.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 9), 0, EvsanixUi.dp(this, 9));
        EvsanixUi.remoteTarget(save, 4);
        save.setOnClickListener(v -> {
            String value = keyboardRef[0].input.getText().toString();
            if (value.trim().isEmpty()) keyboardRef[0].input.setError("Informe seu nome");
            else { saveWelcomeName(value); dialog.dismiss(); }
        });
        add(dialogBody, save, 0);
        dialog.setContentView(dialogBody);
        // Any dismissal clears the guard and redraws home shelves if home is showing.
        dialog.setOnDismissListener(ignored -> {
            namePrompt = null;
            if (ready && overview != null && isHomeScreen()) renderShelves();
        });
        // Cancelling with Back also counts as answered, so the prompt does not come again.
        dialog.setOnCancelListener(ignored ->
                prefs.edit().putBoolean("tv_name_prompted", true).apply());
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Width is the smaller of 650 dp and 78% of the display width; height wraps content (-2).
        dialog.getWindow().setLayout(Math.min(EvsanixUi.dp(this, 650),
                (int) (getResources().getDisplayMetrics().widthPixels * .78f)), -2);
        // Keeps the system keyboard hidden, because the dialog uses the on-screen TvKeyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        keyboardRef[0].input.requestFocus();
    }

    /**
     * Writes the trimmed name into the current profile's JSON record and marks the prompt
     * answered. A blank name does nothing. A JSON error skips the edit, so neither the list nor
     * the flag changes; with no matching id the list is stored unchanged.
     */
    private void saveWelcomeName(String raw) {
        String name = raw.trim();
        if (name.isEmpty()) return;
        try {
            SharedPreferences profiles = Profiles.raw(this);
            JSONArray all = Profiles.list(profiles);
            String current = Profiles.id(profiles);
            for (int i = 0; i < all.length(); i++) {
                JSONObject profile = all.getJSONObject(i);
                if (current.equals(profile.optString("id"))) {
                    profile.put("name", name);
                    break;
                }
            }
            profiles.edit().putString("profiles", all.toString())
                    .putBoolean("tv_name_prompted", true).apply();
        } catch (JSONException ignored) { }
    }

    /**
     * Opens an empty search with the keyboard. The one-argument form restores a query without it.
     */
    private void showTvSearch() { showTvSearch("", true); }
    private void showTvSearch(String text) { showTvSearch(text, false); }

    /**
     * Builds the search screen: title, field, progress, status line and result column. A non-empty
     * initial query requests results at once.
     */
    private void showTvSearch(String initialQuery, boolean showKeyboard) {
        if (!ready) {
            showLogin();
            return;
        }
        releasePreview();
        detailEntry = null;
        collection = null;
        category = null;
        onlyFavorites = false;
        tab = 0;
        query = initialQuery;
        resetScreen(true);
        // Set after resetScreen, which always clears it.
        searchScreen = true;
        markMenuSelection(6);
        ScrollView scroll = scroll(body);
        scroll.setTag("tv_browse_scroll");
        bindSearchScrolling(scroll);
        LinearLayout screen = paddedColumn(18);
        scroll.addView(screen);

        add(screen, sectionTitle("Busca"), 6);
        EditText field = addSearch(screen, "Buscar filmes, séries e canais");
        field.setTag("tv_search_input");
        field.setSelection(field.length());
        field.setOnClickListener(clicked -> showSearchKeyboard(field));
        searchProgress = NeonLoading.addTo(screen, "Buscando conteúdos");
        resultsStatus = EvsanixUi.text(this, "Comece a digitar para ver resultados.", 12, EvsanixUi.MUTED, false);
        add(screen, resultsStatus, 10);
        resultsBox = EvsanixUi.column(this);
        screen.addView(resultsBox);
        field.requestFocus();
        if (showKeyboard) {
            // Posted so the request happens after the field is attached and has taken focus, which
            // showSearchKeyboard checks.
            field.post(() -> showSearchKeyboard(field));
        }
        if (!initialQuery.isEmpty()) requestResults(0);
    }

    private void showSearchKeyboard(EditText field) {
        // Only opens the keyboard while this exact search field is still on screen and focused.
        if (!searchScreen || body.findViewWithTag("tv_search_input") != field
                || !field.isAttachedToWindow() || !field.hasFocus()) return;
        // Requests the soft keyboard through WindowCompat, attached to the field.
        WindowCompat.getInsetsController(getWindow(), field)
                .show(WindowInsetsCompat.Type.ime());
    }

    /**
     * Lets license setup run, clears ready and loading so browse screens redirect to login, stops
     * the preview and shows the login form.
     */
    void showLicenseLogin() {
        LicenseGate.allowSetup(this);
        ready = false;
        loading = false;
        releasePreview();
        showLogin();
    }

    /**
     * Builds the login form in two columns from 640 dp width, with tighter spacing below 470 dp
     * height. Server and user are prefilled from pending values or stored ones; the password never
     * is.
     */
    private void showLogin() {
        entryChoice = false;
        activationEntry = false;
        resetScreen(false);
        boolean wide = getResources().getConfiguration().screenWidthDp >= 640;
        boolean comfortable = getResources().getConfiguration().screenHeightDp >= 470;
        ScrollView scroll = scroll(body);
        scroll.setTag("tv_login_scroll");
        LinearLayout content = wide ? EvsanixUi.row(this) : EvsanixUi.column(this);
        content.setTag("tv_login_columns");
        content.setGravity(Gravity.CENTER);
        TvLayout.safeArea(content, scroll);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout left = paddedColumn(comfortable ? 16 : 8);
        LinearLayout box = paddedColumn(comfortable ? 18 : 12);
        box.setTag("tv_login_form");
        box.setBackground(TvCinema.panel(this, 20));
        if (wide) {
            content.addView(left, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            content.addView(box, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            content.addView(left, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        brand(left, true);
        TextView title = EvsanixUi.text(this, "Acesse seu catálogo",
                comfortable ? 29 : 23, EvsanixUi.WHITE, true);
        title.setGravity(Gravity.CENTER); add(left, title, 8);
        TextView caption = EvsanixUi.text(this,
                "Conecte sua fonte para reunir canais, filmes e séries no mesmo lugar.",
                14, EvsanixUi.MUTED, false);
        caption.setGravity(Gravity.CENTER); add(left, caption, 10);
        TextView versionLabel = EvsanixUi.text(this,
                "DemoPlay • v" + appVersion(), 11, EvsanixUi.MUTED, false);
        versionLabel.setGravity(Gravity.CENTER); add(left, versionLabel, 0);
        serverField = field(box, "URL / CÓDIGO", "URL do servidor ou código",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, !comfortable);
        serverField.setText(pendingCode.isEmpty() ? prefs.getString("access_code", "")
                : pendingCode);
        userField = field(box, "USUÁRIO", "Seu usuário", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, !comfortable);
        userField.setText(pendingUser.isEmpty() ? prefs.getString("access_user", "")
                : pendingUser);
        passwordField = field(box, "SENHA", "Sua senha",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, !comfortable);
        TextView note = EvsanixUi.text(this,
                "Seu acesso fica salvo neste aparelho até você desconectar.",
                12, EvsanixUi.MUTED, false);
        add(box, note, comfortable ? 12 : 8);
        // While loading, the status shows a connecting text matching sourceType and the button is
        // disabled. Otherwise it shows loginMessage, hidden when empty.
        loginStatus = EvsanixUi.text(this, loading ? (sourceType.equals("Servidor")
                ? "Validando acesso no servidor…" : "Recebendo a playlist…") : loginMessage,
                13, EvsanixUi.MUTED, false);
        loginStatus.setVisibility(loading || !loginMessage.isEmpty()
                ? View.VISIBLE : View.GONE);
        add(box, loginStatus, 8);
        enter = EvsanixUi.button(this, loading ? "Conectando…" : "▶  ENTRAR NO PLAYER", true);
        enter.setEnabled(!loading);
        enter.setAlpha(loading ? 0.55f : 1f);
        add(box, enter, 0);
        enter.setOnClickListener(clicked -> connect());
        // Visible only while loading; it runs the same cancel path as the overlay.
        cancel = EvsanixUi.button(this, "Cancelar carregamento", false);
        cancel.setVisibility(loading ? View.VISIBLE : View.GONE);
        add(box, cancel, 0);
        cancel.setOnClickListener(clicked -> cancelContentLoading());
        wireLoginFocus();
    }

    /**
     * Chains D-pad down and up through server, user, password and the enter button. Views built in
     * code have no id, so fresh ids are generated first.
     */
    private void wireLoginFocus() {
        View[] order = {serverField, userField, passwordField, enter};
        for (View view : order) view.setId(View.generateViewId());
        for (int i = 1; i < order.length; i++) {
            order[i - 1].setNextFocusDownId(order[i].getId());
            order[i].setNextFocusUpId(order[i - 1].getId());
        }
    }

    /**
     * Adds a spaced label and an input to box. compact tightens margins and sets a 44 dp minimum
     * height.
     */
    private EditText field(LinearLayout box, String title, String hint, int type,
                           boolean compact) {
        TextView label = EvsanixUi.text(this, title, 12, EvsanixUi.MUTED, true);
        label.setLetterSpacing(.10f);
        add(box, label, compact ? 4 : 7);
        EditText value = EvsanixUi.input(this, hint, type);
        if (compact) {
            value.setMinHeight(EvsanixUi.dp(this, 44));
            value.setPadding(EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 7),
                    EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 7));
        }
        value.setContentDescription(title);
        add(box, value, compact ? 6 : 12);
        return value;
    }

    private void connect() {
        try {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(enter.getWindowToken(), 0);
            String first = serverField.getText().toString().trim();
            // Only non-URL input is normalized, so a typed address keeps its exact form.
            if (!first.matches("(?i)^https?://.*")) first = CodeResolver.normalize(first);
            String user = userField.getText().toString().trim();
            String password = passwordField.getText().toString();
            if (user.isEmpty() || password.isEmpty()) {
                throw new IllegalArgumentException("Preencha usuário e senha.");
            }
            // Records direct or partner mode and removes the activation account keys.
            prefs.edit().putString("license_access_mode",
                    first.matches("(?i)^https?://.*") ? "direct" : "partner")
                    .remove("activation_account").remove("activation_attempt_account")
                    .apply();
            // The field is emptied before importing; the password stays only in the local
            // variable.
            passwordField.setText("");
            if (first.matches("(?i)^https?://.*")) {
                first = ConnectionConfig.xtream(first, user, password,
                        prefs.getString("stream_output", "mpegts"));
                // A direct server login forgets any stored access code and keeps the credentials
                // used.
                prefs.edit().remove("access_code").putString("access_user", user)
                        .putString("access_password", password).apply();
                startImport(first, "Servidor", "", user, password, false);
            } else {
                resolveAndLoad(first, user, password);
            }
        } catch (IllegalArgumentException invalid) {
            // Validation errors thrown above end up here and show in the status line; nothing is
            // started.
            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.setText(invalid.getMessage());
        }
    }

    private void resolveAndLoad(String code, String user, String password) {
        resolveAndLoad(code, user, password, false);
    }

    /**
     * Stores the code and credentials as pending values (showLogin prefills from them). It then
     * starts a server import with an empty address, passing the code to the import service
     * instead.
     */
    private void resolveAndLoad(String code, String user, String password, boolean refresh) {
        pendingCode = code;
        pendingUser = user;
        pendingPassword = password;
        startImport("", "Servidor", code, user, password, refresh);
    }

    private void load(String value, String type) {
        load(value, type, false);
    }

    private void load(String value, String type, boolean refresh) {
        startImport(value, type, "", "", "", refresh);
    }

    /**
     * Common entry for every import. It marks loading, clears readiness and login message,
     * rebuilds an empty screen, shows the overlay, starts the service and subscribes to its state.
     */
    private void startImport(String value, String originLabel, String code,
                             String user, String password, boolean refresh) {
        sourceType = originLabel;
        loading = true;
        ready = false;
        loginMessage = "";
        releasePreview();
        resetScreen(false);
        showContentLoading();
        CatalogImportService.start(this, value, originLabel, code, user, password,
                streamOutput, refresh);
        observeImport();
    }

    /**
     * Registers the listener once. When already registered it replays the current state, so
     * progress made meanwhile is shown at once.
     */
    private void observeImport() {
        if (!observingImport) {
            observingImport = true;
            CatalogImportService.observe(importListener);
        } else if (CatalogImportService.state != null) {
            importChanged(CatalogImportService.state);
        }
    }

    /**
     * While an import runs, mirrors its status into the overlay and login line. When it ends,
     * applies the result or the error once per import id, then shows home, refreshes notices and
     * may ask for a name.
     */
    private void importChanged(CatalogImportService.State state) {
        if (isDestroyed()) return;
        if (state.running) {
            // Progress is shown only when not ready or already loading, so a running import does
            // not cover a screen the user is browsing.
            if (!ready || loading) {
                loading = true;
                ready = false;
                if (contentLoading == null) showContentLoading();
                contentLoading.status(state.status);
                if (loginStatus != null) loginStatus.setText(state.status);
            }
            return;
        }
        // Each finished import is applied only once.
        if (appliedImport == state.id) return;
        appliedImport = state.id;
        // Clears the shared state only if it is still this one, so a newer import started
        // meanwhile is kept.
        if (CatalogImportService.state == state) CatalogImportService.state = null;
        if (state.error != null) {
            failed(state.error);
            return;
        }
        // Re-read from preferences, falling back to the current value when the key is absent.
        streamOutput = prefs.getString("stream_output", streamOutput);
        catalog = state.catalog;
        overview = state.overview;
        source = state.address;
        sourceType = state.type;
        ready = true;
        loading = false;
        // No longer needed once the import succeeded.
        pendingPassword = "";
        tab = 0;
        query = "";
        category = null;
        // Remembers this validated source and its code for the saved-lists screen.
        TvSources.rememberValidated(this, source, sourceType,
                prefs.getString("access_code", ""));
        showExplore();
        refreshNotices();
        showNamePrompt();
    }

    /**
     * Returns to the login form with the message shown and the button relabelled for a retry.
     * Blocked-device paths also end here.
     */
    private void failed(String message) {
        loading = false;
        ready = false;
        restoringCache = false;
        importControl = null;
        loginMessage = message;
        showLogin();
        // showLogin has just recreated loginStatus, enter and cancel, so these calls reach the new
        // views.
        loginStatus.setVisibility(View.VISIBLE);
        loginStatus.setText(message);
        enter.setEnabled(true);
        enter.setAlpha(1f);
        enter.setText("TENTAR NOVAMENTE");
        cancel.setVisibility(View.GONE);
    }

    /**
     * Turns an exception into user-facing text. NetworkClient failures and argument errors keep
     * their own message, common network exceptions go through NetworkClient.describe, other I/O
     * errors get a connection-or-storage message, and anything else a generic one.
     */
    static String localError(Exception reason) {
        if (reason instanceof NetworkClient.Failure
                || reason instanceof IllegalArgumentException) {
            return reason.getMessage();
        }
        // These types are IOExceptions, so they are checked before the general IOException branch
        // below.
        if (reason instanceof SocketException
                || reason instanceof UnknownHostException
                || reason instanceof InterruptedIOException
                || reason instanceof SSLException) {
            return NetworkClient.describe(reason);
        }
        if (reason instanceof IOException) {
            return "Não foi possível receber ou salvar o catálogo. Confira a "
                    + "conexão e o espaço livre do aparelho.";
        }
        return "Não foi possível abrir o catálogo. Tente novamente.";
    }

    private void refreshConfig() { refreshConfig(false); }

    /**
     * Fetches remote config on noticeWorker and applies it if the access code is unchanged. A new
     * revision rebuilds home or the plain settings screen, then any pending catalog refresh is
     * offered. Manual calls report success or failure with a toast.
     */
    private void refreshConfig(boolean manualRefresh) {
        long now = SystemClock.elapsedRealtime();
        // Automatic checks run at most once per interval; manual ones always run.
        if (configFetching || (!manualRefresh && configChecked > 0
                && now - configChecked < CONFIG_CHECK_INTERVAL)) return;
        configFetching = true;
        // Captured so a result for a code that has since changed is dropped.
        String expectedCode = prefs.getString("access_code", "");
        noticeWorker.execute(() -> {
            try {
                JSONObject remote = RemoteConfig.fetcher.fetch(expectedCode);
                ui.post(() -> {
                    configFetching = false;
                    if (isDestroyed()
                            || !expectedCode.equals(prefs.getString("access_code", ""))) return;
                    try {
                        String previous = prefs.getString("remote_revision", "");
                        // apply may throw IOException for an unusable payload. configChecked then
                        // stays unchanged, so the next automatic poll tries again.
                        RemoteConfig.apply(this, expectedCode, remote);
                        if (manualRefresh) {
                            Toast.makeText(this,
                                    "Configurações sincronizadas.",
                                    Toast.LENGTH_SHORT).show();
                        }
                        configChecked = SystemClock.elapsedRealtime();
                        streamOutput = prefs.getString(
                                "stream_output", streamOutput);
                        // Only a changed remote_revision rebuilds the visible screen, so an
                        // unchanged config leaves it alone.
                        boolean changed = !previous.equals(prefs.getString("remote_revision", ""));
                        if (changed && ready && !loading) {
                            if (isHomeScreen()) renderShelves();
                            else if (tab == 3 && !listsScreen && !historyScreen
                                    && detailEntry == null && !activationEntry) {
                                showSettings();
                            }
                        }
                        // Runs after every successful apply, so a refresh flagged by this config
                        // is offered right away.
                        offerCatalogRefresh();
                    } catch (IOException invalid) {
                        if (manualRefresh) {
                            Toast.makeText(this,
                                    "Não foi possível sincronizar. As opções salvas foram mantidas.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (IOException ignored) {
                ui.post(() -> {
                    configFetching = false;
                    if (manualRefresh && !isDestroyed()) {
                        Toast.makeText(this,
                                "Não foi possível sincronizar. Confira a conexão.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Shows the refresh dialog at most once per activity when remote config flagged a pending
     * refresh. Accepting clears the flag and reimports with refresh, by code when one is stored.
     * Choosing later keeps the flag, so a new activity asks again.
     */
    private void offerCatalogRefresh() {
        if (!ready || loading || configPrompted
                || !prefs.getBoolean("remote_refresh_pending", false)
                || isFinishing() || isDestroyed()) return;
        configPrompted = true;
        new AlertDialog.Builder(this)
                .setTitle("Atualização do catálogo disponível")
                .setMessage("Seu administrador solicitou uma atualização da lista. "
                        + "Seu histórico e favoritos serão mantidos.")
                .setPositiveButton("Atualizar agora", (dialog, which) -> {
                    prefs.edit().putBoolean("remote_refresh_pending", false).apply();
                    String code = prefs.getString("access_code", "");
                    if (code.isEmpty()) {
                        load(source, sourceType, true);
                    } else {
                        resolveAndLoad(code, prefs.getString("access_user", ""),
                                prefs.getString("access_password", ""), true);
                    }
                })
                .setNegativeButton("Depois", null)
                .show();
    }

    /**
     * Gives the screen a notice column and fills it from the cached notices.
     */
    private void addNotices(LinearLayout screen) {
        noticeHost = EvsanixUi.column(this);
        screen.addView(noticeHost);
        renderNotices();
    }

    /**
     * Redraws both notice surfaces from the cached list. The banner shows the first notice not
     * dismissed for this code, and noticeHost shows one card per undismissed notice. Nothing shows
     * when the cache belongs to another access code.
     */
    private void renderNotices() {
        String code = prefs.getString("access_code", "");
        if (noticeBanner != null) {
            noticeBanner.setVisibility(View.GONE);
            noticeBanner.setText("");
            if (code.equals(noticeCode)) {
                // The banner shows only the first notice not yet dismissed.
                for (NoticeClient.Notice item : notices) {
                    if (item.dismissed(prefs, code)) continue;
                    noticeBanner.setText("● AVISO: " + item.title + "  ›");
                    noticeBanner.setVisibility(View.VISIBLE);
                    noticeBanner.setContentDescription("Ler aviso: " + item.title);
                    noticeBanner.setOnClickListener(clicked -> {
                        ScrollView scroll = new ScrollView(this);
                        TextView message = EvsanixUi.text(this, item.message, 16, EvsanixUi.WHITE, false);
                        message.setPadding(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 16),
                                EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 16));
                        scroll.addView(message);
                        new AlertDialog.Builder(this)
                                .setTitle(item.title)
                                .setView(scroll)
                                .setPositiveButton("Li e fechar", (dialog, which) -> {
                                    // Dismissal is stored per access code, then both surfaces are
                                    // redrawn without the notice.
                                    item.dismiss(prefs, code);
                                    renderNotices();
                                })
                                .setNegativeButton("Ler depois", null)
                                .show();
                    });
                    break;
                }
            }
        }
        if (noticeHost == null) return;
        noticeHost.removeAllViews();
        if (!code.equals(noticeCode)) return;
        for (NoticeClient.Notice item : notices) {
            if (item.dismissed(prefs, code)) continue;
            LinearLayout card = panel();
            card.setBackground(EvsanixUi.round(this, Color.rgb(48, 21, 78), 20, true));
            add(card, EvsanixUi.text(this, "AVISO DEMOAPP", 11, 0xffd4abff, true), 8);
            add(card, EvsanixUi.text(this, item.title, 18, EvsanixUi.WHITE, true), 8);
            add(card, EvsanixUi.text(this, item.message, 14, EvsanixUi.WHITE, false), 12);
            TextView close = EvsanixUi.button(this, "Li e fechar ×", true);
            close.setContentDescription("Fechar aviso: " + item.title);
            close.setOnClickListener(clicked -> {
                item.dismiss(prefs, code);
                renderNotices();
            });
            card.addView(close);
            add(noticeHost, card, 18);
        }
    }

    /**
     * Fetches notices for the current code unless the same code was fetched under 30 seconds ago
     * or a fetch is running. Success caches them in preferences and redraws.
     */
    private void refreshNotices() {
        String code = prefs.getString("access_code", "");
        long now = SystemClock.elapsedRealtime();
        // E.g. fetched at 100 000 ms and now 120 000 gives 20 000 < 30 000, so it skips.
        // noticePoll zeroes noticeChecked to bypass this.
        if (code.equals(noticeCode) && noticeChecked > 0 && now - noticeChecked < 30_000) return;
        if (noticeFetching) return;
        noticeFetching = true;
        noticeWorker.execute(() -> {
            try {
                List<NoticeClient.Notice> fetched = NoticeClient.fetcher.fetch(code);
                ui.post(() -> {
                    noticeFetching = false;
                    if (isDestroyed()
                            || !code.equals(prefs.getString("access_code", ""))) return;
                    // Stamped only on success, so a failed fetch is retried on the next call.
                    noticeChecked = SystemClock.elapsedRealtime();
                    notices = fetched;
                    noticeCode = code;
                    prefs.edit().putString("notice_cache_code", code)
                            .putString("notice_cache",
                                    NoticeClient.encode(fetched)).apply();
                    renderNotices();
                });
            } catch (IOException ignored) {
                ui.post(() -> noticeFetching = false);
            }
        });
    }

    private String origin() {
        return "Acesso conectado";
    }

  /**
   * Row of three icon-only menu items (search, notices, profile) followed by a clock, placed at
   * the top right of home.
   */
  private LinearLayout homeUtilities() {
    LinearLayout row = EvsanixUi.row(this);
    row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    int[] destinations = { 6, 13, 10 };
    for (int destination : destinations) {
      LinearLayout utility = navigationItem(destination, false, false);
      utility.setGravity(Gravity.CENTER);
      utility.setPadding(0, 0, 0, 0);
      utility.setBackground(EvsanixUi.round(this, 0xb2241b32, 24, true));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          EvsanixUi.dp(this, 34), EvsanixUi.dp(this, 34));
      params.leftMargin = EvsanixUi.dp(this, 9);
      row.addView(utility, params);
    }
    TextClock clock = new TextClock(this);
    // Both formats are HH:mm, so the clock shows 24-hour time whatever the system setting.
    clock.setFormat12Hour("HH:mm");
    clock.setFormat24Hour("HH:mm");
    clock.setTextColor(EvsanixUi.WHITE);
    clock.setTextSize(14);
    clock.setPadding(EvsanixUi.dp(this, 14), 0, EvsanixUi.dp(this, 4), 0);
    row.addView(clock);
    return row;
  }

  /**
   * True only on the plain home page: tab 0, empty query, and no search, history, lists, details
   * or activation screen.
   */
  private boolean isHomeScreen() {
    return tab == 0 && query.isEmpty() && !searchScreen && !historyScreen
        && !listsScreen && detailEntry == null && !activationEntry;
  }

  /**
   * Builds the home page: notices, a hero of up to five featured entries, shortcut tiles, and a
   * results area. The area holds the shelves, or search results when searchDiscovery fills it.
   */
  private void showExplore() {
    if (!ready) {
      showLogin();
      return;
    }
    activationEntry = false;
    resetScreen(true);
    ScrollView scroll = scroll(body);
    scroll.setTag("tv_browse_scroll");
    bindSearchScrolling(scroll);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout column = EvsanixUi.column(this);
    scroll.addView(column);
    addNotices(column);
    List<PlaylistParser.Entry> featured = new ArrayList<>();
    Set<String> selected = new HashSet<>();
    for (CatalogStore.Shelf shelf : overview.shelves) {
      for (PlaylistParser.Entry entry : shelf.items) {
        // Takes the first five entries across all shelves that are not live, allowed for the
        // profile, not adult, and whose URL was not yet picked.
        if (featured.size() < 5 && ContentKind.of(entry) != 3
            && Profiles.allowed(prefs, entry) && !ParentalControl.adult(entry)
            && selected.add(entry.url)) {
          featured.add(entry);
        }
      }
    }
    if (!featured.isEmpty()) {
      tvHero = new TvHero(this, featured, artwork,
          this::openFeatured, this::openFeaturedAlt, this::isFavorite, this::toggleFavorite);
      // Details are looked up against the source that was active when the hero was built.
      String lookupSource = source;
      tvHero.setArtworkResolver(entry -> featuredDetails(lookupSource, entry));
      tvHero.setTag("tv_featured");
      // Hero height is 47.5% of the screen height with a 245 dp floor, e.g. 600 dp high gives 285
      // dp.
      int maxHeight = Math.max(245, Math.round(getResources().getConfiguration().screenHeightDp * 0.475f));
      LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(this, maxHeight));
      heroParams.bottomMargin = EvsanixUi.dp(this, 3);
      FrameLayout hero = new FrameLayout(this);
      hero.addView(tvHero, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      FrameLayout.LayoutParams utilityParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
      utilityParams.setMargins(0, EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 10), 0);
      hero.addView(homeUtilities(), utilityParams);
      column.addView(hero, heroParams);
    }
    // Without a hero, the utility row sits at the top of the column instead of over the hero.
    if (featured.isEmpty()) add(column, homeUtilities(), 8);
    // Shortcuts stack vertically below 680 dp width, otherwise they share one row.
    LinearLayout actions = getResources().getConfiguration().screenWidthDp < 680
        ? EvsanixUi.column(this) : EvsanixUi.row(this);
    addHomeShortcut(actions, "Lançamentos", "Novidades do catálogo", "movie", this::openReleases);
    addHomeShortcut(actions, "Em alta", "Filmes e séries em destaque", "bolt",
        () -> Discovery.load(this, prefs, "trending", this::searchDiscovery));
    if (prefs.getBoolean("remote_show_continue", true)) addHomeShortcut(actions,
        "Continue assistindo", "Retome de onde parou", "play", () -> {
          // Focuses the first card of the row that addWatchShelf tagged tv_continue.
          View view = body.findViewWithTag("tv_continue");
          if (view == null) {
            Toast.makeText(this, "Você ainda não tem títulos em andamento.",
                Toast.LENGTH_SHORT).show();
            return;
          }
          ((ViewGroup) view).getChildAt(0).requestFocus();
        });
    addHomeShortcut(actions, "Minha lista", "Seus favoritos", "heart",
        () -> tvNavigate(5));
    searchProgress = NeonLoading.addTo(column, "Carregando catálogo");
    resultsStatus = EvsanixUi.text(this, "", 13, 0xffc7bacf, false);
    resultsStatus.setVisibility(View.GONE);
    add(column, resultsStatus, 10);
    resultsBox = EvsanixUi.column(this);
    column.addView(resultsBox);
    // Shelves are drawn only for an empty query. searchDiscovery calls requestResults after this
    // to fill the area instead.
    if (query.trim().isEmpty()) renderShelves();
    add(column, actions, 16);
    gap(column, 16);
  }

  /**
   * Passing tvHero as the source makes openContent set detailFromHero, so closing details returns
   * focus to the hero.
   */
  void openFeatured(PlaylistParser.Entry entry) {
    openContent(entry, tvHero);
  }

  void openFeaturedAlt(PlaylistParser.Entry entry) {
    openContent(entry, tvHero);
  }

  boolean isFavorite(PlaylistParser.Entry entry) {
    return favorites.contains(entry.url);
  }

  /**
   * Used as the hero's artwork resolver. It returns null when the provider lookup fails.
   */
  ProviderInfo.Details featuredDetails(String lookupSource, PlaylistParser.Entry entry) {
    try {
      return providerInfo.details(lookupSource, entry);
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * In a vertical container each tile fills the width with a bottom gap. In a row the tiles share
   * width equally with a left gap after the first.
   */
  private void addHomeShortcut(LinearLayout container, String title, String subtitle,
      String icon, Runnable action) {
    LinearLayout option = EvsanixUi.row(this);
    option.setGravity(Gravity.CENTER_VERTICAL);
    option.setPadding(EvsanixUi.dp(this, 9), 0, EvsanixUi.dp(this, 8), 0);
    option.setBackground(TvCinema.gradient(GradientDrawable.Orientation.TL_BR, 12, this,
        0xff381356, 0xff201132));
    EvsanixUi.Icon symbol = new EvsanixUi.Icon(this, icon, 0xffd4abff);
    symbol.setBackground(EvsanixUi.round(this, 0xff4a1971, 12, false));
    option.addView(symbol, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 33), EvsanixUi.dp(this, 33)));
    LinearLayout text = EvsanixUi.column(this);
    text.setPadding(EvsanixUi.dp(this, 8), 0, 0, 0);
    text.addView(EvsanixUi.text(this, title, 13, EvsanixUi.WHITE, true));
    text.addView(EvsanixUi.text(this, subtitle, 10, 0xffc7bacf, false));
    option.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    EvsanixUi.remoteTarget(option, 12);
    option.setContentDescription(title);
    option.setOnClickListener(ignored -> action.run());
    boolean column = container.getOrientation() == LinearLayout.VERTICAL;
    option.setMinimumHeight(EvsanixUi.dp(this, 56));
    LinearLayout.LayoutParams params = column
        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    if (column) {
      params.bottomMargin = EvsanixUi.dp(this, 7);
    } else if (container.getChildCount() > 0) {
      params.leftMargin = EvsanixUi.dp(this, 10);
    }
    container.addView(option, params);
  }

  /**
   * Opens movies in the first visible movie category whose normalized name contains a release-like
   * word. Otherwise it opens all movies and shows a toast.
   */
  private void openReleases() {
    for (String category : overview.categories(1)) {
      String key = SearchText.key(category);
      if (!ParentalControl.categoryHidden(this, category)
          && (!Profiles.kids(prefs) || Profiles.childSafe(category))
          && (key.contains("lancamento") || key.contains("novidade")
              || key.contains("estreia"))) {
        openKind(1, category);
        return;
      }
    }
    openKind(1, null);
    Toast.makeText(this, "Seu provedor não separou uma categoria de lançamentos.",
        Toast.LENGTH_SHORT).show();
  }

  /**
   * Returns an empty string if the package info lookup fails.
   */
  private String appVersion() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return info.versionName;
    } catch (PackageManager.NameNotFoundException error) {
      return "";
    }
  }

  /**
   * Rebuilds the home results area: kids strips first in a kids profile, then the movie row and
   * the live row, the continue shelf unless remotely disabled, and the discovery sections.
   */
  private void renderShelves() {
    if (resultsBox == null) return;
    resultsBox.removeAllViews();
    resultsBox.setPadding(EvsanixUi.dp(this, 16), 0, EvsanixUi.dp(this, 12), 0);
    if (Profiles.kids(prefs)) addKidsHome();
    renderHomeRow(false);
    renderHomeRow(true);
    if (prefs.getBoolean("remote_show_continue", true)) {
      addWatchShelf();
    }
    Discovery.mount(this, prefs, resultsBox, artwork, new Discovery.Search() {
      @Override public void open(String title, boolean movie) {
        searchDiscovery(title, movie);
      }
      @Override public void game(JSONObject game) {
        GamePlayback.open(MainActivity.this, prefs, catalog, searchWorker, ui, game,
            entry -> MainActivity.this.play(entry));
      }
    });
  }

  /**
   * Builds one home row from the overview shelves of one kind, taking up to six distinct allowed,
   * non-adult entries. It shows as many as fit: 6 from 840 dp width, 4 from 600 dp, otherwise 2.
   */
  private void renderHomeRow(boolean live) {
    Map<String, PlaylistParser.Entry> chosen = new LinkedHashMap<>();
    for (CatalogStore.Shelf shelf : overview.shelves) {
      if ((shelf.kind == 3) != live) continue;
      for (PlaylistParser.Entry entry : shelf.items) {
        if (chosen.size() >= 6 || !Profiles.allowed(prefs, entry)
            || ParentalControl.adult(entry)) continue;
        chosen.putIfAbsent(entry.url, entry);
      }
    }
    if (chosen.isEmpty()) return;
    add(resultsBox, homeHeading(live ? "Canais ao Vivo" : "Em Alta no Mistic Play",
        live ? "live" : "movie", live ? () -> navigate(1)
            : () -> Discovery.load(this, prefs, "trending", this::searchDiscovery)), 7);
    LinearLayout row = EvsanixUi.row(this);
    int width = getResources().getConfiguration().screenWidthDp;
    int visible = width >= 840 ? 6 : width >= 600 ? 4 : 2;
    int requestedHeight = live ? 40 : 60;
    float heightShare = live ? 0.083f : 0.134f;
    // Poster height is a share of the screen height with a floor: 8.3% and 40 dp for live, 13.4%
    // and 60 dp otherwise. E.g. 720 dp high gives 60 dp live and 96 dp for movies.
    int posterHeight = Math.max(requestedHeight,
        Math.round(getResources().getConfiguration().screenHeightDp * heightShare));
    int index = 0;
    for (PlaylistParser.Entry entry : chosen.values()) {
      if (index == visible) break;
      LinearLayout card = EvsanixUi.column(this);
      FrameLayout image = artwork(entry, EvsanixUi.dp(this, posterHeight));
      if (live) {
        ((ImageView) image.getChildAt(image.getChildCount() - 1)).setPadding(
            EvsanixUi.dp(this, 7), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 7),
            EvsanixUi.dp(this, 4));
        // A live entry without a logo has its artwork replaced by the cleaned channel name.
        if (entry.logo == null || entry.logo.isEmpty()) {
          image.removeAllViews();
          TextView channelName = EvsanixUi.text(this, ChannelQuality.name(entry.name),
              13, EvsanixUi.WHITE, true);
          channelName.setGravity(Gravity.CENTER);
          image.addView(channelName, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
      }
      card.addView(image);
      // Six colours indexed by card position; index stays below 6 because visible is at most 6.
      int[] color = { 0xff6020a0, 0xff192353, 0xff651e34, 0xff40204f,
          0xff123451, 0xff172862 };
      card.setBackground(TvCinema.gradient(GradientDrawable.Orientation.TL_BR, 8, this,
          color[index], 0xff141024));
      image.setBackgroundColor(Color.TRANSPARENT);
      card.setClipToOutline(true);
      card.setTag(contentTag(entry));
      card.setContentDescription(entry.name);
      card.setForeground(TvCinema.posterEdge(this, 8));
      EvsanixUi.remoteTarget(card, 8);
      TvCinema.cardFocus(card);
      card.setOnClickListener(ignored -> {
        // A live card opens the live section and selects the channel for preview instead of
        // playing it.
        if (live) {
          openKind(3, null);
          selectChannel(entry);
        } else {
          openContent(entry, card);
        }
      });
      addHomeCard(row, card, visible);
      index++;
    }
    add(resultsBox, row, 9);
  }

  private LinearLayout homeHeading(String title, String icon, Runnable action) {
    LinearLayout row = EvsanixUi.row(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(new EvsanixUi.Icon(this, icon, 0xffc040ff),
        new LinearLayout.LayoutParams(EvsanixUi.dp(this, 20), EvsanixUi.dp(this, 20)));
    TextView label = EvsanixUi.text(this, title + "  ›", 16, EvsanixUi.WHITE, true);
    label.setPadding(EvsanixUi.dp(this, 8), 0, 0, 0);
    row.addView(label);
    EvsanixUi.remoteTarget(row, 7);
    row.setContentDescription(title);
    row.setOnClickListener(ignored -> action.run());
    return row;
  }

  /**
   * The weight sum equals visible, so each card takes 1/visible of the width even when fewer are
   * added; e.g. 2 cards with visible 4 fill half the row.
   */
  private void addHomeCard(LinearLayout row, View card, int visible) {
    row.setWeightSum(visible);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    if (row.getChildCount() > 0) params.leftMargin = EvsanixUi.dp(this, 7);
    row.addView(card, params);
  }

  /**
   * Loads the first kids page of each kind (live, movies, series) on kidsWorker, appending a strip
   * for each non-empty kind. It then reports whether anything was found, or an error with a retry.
   */
  private void addKidsHome() {
    if (kidsTask != null) kidsTask.cancel(true);
    LinearLayout section = EvsanixUi.column(this);
    add(resultsBox, section, 0);
    String requestedProfile = Profiles.id(prefs);
    // Captured, so results are applied only if the catalog has not been replaced meanwhile.
    CatalogStore requestedCatalog = catalog;
    TextView emptyText = EvsanixUi.text(this, "Carregando catálogo infantil…",
        14, 0xffc7bacf, false);
    add(section, emptyText, 8);
    NeonLoading loading = NeonLoading.addTo(section, "Carregando catálogo infantil");
    loading.setLoading(true);
    kidsTask = kidsWorker.submit(() -> {
      try {
        int[] kinds = { 3, 1, 2 };
        long identified = 0;
        for (int kind : kinds) {
          // kidsTask.cancel(true) interrupts the thread, which stops between kinds.
          if (Thread.currentThread().isInterrupted()) return;
          CatalogStore.Page typePage = requestedCatalog.kidsPage(null, "", null, null, 0L, kind);
          // Sums totals over all kinds; zero overall means no kids content was identified.
          identified += typePage.total;
          ui.post(() -> {
            if (!currentKidsHost(section, requestedProfile, requestedCatalog)
                || typePage.total == 0) return;
            add(section, EvsanixUi.text(this, ContentKind.title(kind) + " infantis",
                20, EvsanixUi.WHITE, true), 12);
            HorizontalScrollView strip = new HorizontalScrollView(this);
            LinearLayout items = EvsanixUi.row(this);
            for (PlaylistParser.Entry entry : typePage.entries.subList(
                0, Math.min(10, typePage.entries.size()))) {
              // At most ten posters per strip. Live posters are 96 dp high, others 205 dp.
              LinearLayout poster = poster(entry, EvsanixUi.dp(this, 142),
                  EvsanixUi.dp(this, kind == 3 ? 96 : 205));
              LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                  EvsanixUi.dp(this, 142), ViewGroup.LayoutParams.WRAP_CONTENT);
              params.rightMargin = EvsanixUi.dp(this, 12);
              items.addView(poster, params);
            }
            strip.addView(items);
            add(section, strip, 20);
          });
        }
        long finalIdentified = identified;
        ui.post(() -> {
          if (!currentKidsHost(section, requestedProfile, requestedCatalog)) return;
          loading.setLoading(false);
          emptyText.setText(finalIdentified == 0
              ? "Nenhum conteúdo identificado como infantil nesta fonte."
              : "Catálogo infantil pronto");
        });
      } catch (Exception error) {
        // An interrupted task was cancelled by a newer load or screen, so no error is shown.
        if (Thread.currentThread().isInterrupted()) return;
        ui.post(() -> {
          if (!currentKidsHost(section, requestedProfile, requestedCatalog)) return;
          loading.setLoading(false);
          emptyText.setText("Não foi possível abrir o catálogo infantil. "
              + localError(error));
          TextView retry = EvsanixUi.button(this, "Tentar novamente", false);
          // Redrawing all shelves restarts this load, since renderShelves calls addKidsHome again.
          retry.setOnClickListener(ignored -> renderShelves());
          add(section, retry, 12);
        });
      }
    });
  }

  /**
   * A posted kids result applies only if its section is still inside the current results box, the
   * catalog is the same object and the same kids profile is active.
   */
  private boolean currentKidsHost(LinearLayout section, String requestedProfile,
      CatalogStore requestedCatalog) {
    return !isDestroyed() && section.getParent() == resultsBox
        && catalog == requestedCatalog && Profiles.kids(prefs)
        && requestedProfile.equals(Profiles.id(prefs));
  }

  /**
   * Seeds from the first non-live history item that is completed or watched for at least a minute
   * and allowed for the profile. It asks Recommendations for up to eight titles on worker, passing
   * the identities of completed items, and adds a strip if the screen is unchanged.
   */
  private void addRecommendationShelf() {
    Set<String> completed = new HashSet<>();
    WatchHistory.Item basis = null;
    for (WatchHistory.Item item : WatchHistory.all(prefs)) {
      if (item.live) continue;
      if (item.completed) completed.add(Recommendations.identity(item.entry));
      // 60 000 ms is one minute of playback.
      if (basis == null && (item.completed || item.position >= 60_000)
          && Profiles.allowed(prefs, item.entry)) basis = item;
    }
    if (basis == null) return;
    PlaylistParser.Entry seed = basis.entry;
    LinearLayout section = EvsanixUi.column(this);
    add(resultsBox, section, 0);
    String requestedSource = source;
    worker.execute(() -> {
      try {
        List<PlaylistParser.Entry> result = Recommendations.select(
            seed, catalog.recommendationCandidates(seed), completed,
            providerInfo.recommendationMetadata(requestedSource), 8);
        ui.post(() -> {
          // Dropped when the source changed, the section left the results box or nothing was
          // recommended.
          if (isDestroyed() || !requestedSource.equals(source)
              || section.getParent() != resultsBox || result.isEmpty()) return;
          add(section, EvsanixUi.text(this, "Porque você assistiu "
              + SeriesEpisode.of(seed.name).title, 19, EvsanixUi.WHITE, true), 12);
          HorizontalScrollView strip = new HorizontalScrollView(this);
          strip.setHorizontalScrollBarEnabled(false);
          LinearLayout items = EvsanixUi.row(this);
          for (PlaylistParser.Entry entry : result) {
            if (!Profiles.allowed(prefs, entry)) continue;
            LinearLayout poster = poster(entry, EvsanixUi.dp(this, 142), EvsanixUi.dp(this, 205));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, 142), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = EvsanixUi.dp(this, 12);
            items.addView(poster, params);
          }
          strip.addView(items);
          add(section, strip, 24);
        });
      } catch (IOException ignored) {
      }
    });
  }

    /**
     * One card per ContentCollection key. Two keys get drawn art, the others a bundled logo; each
     * card opens its collection.
     */
    private void addCollectionShortcuts() {
        add(resultsBox, EvsanixUi.text(this, "Escolha o que assistir", 19, EvsanixUi.WHITE, true), 12);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = EvsanixUi.row(this);
        for (String id : ContentCollection.KEYS) {
            LinearLayout card = paddedColumn(12);
            card.setMinimumHeight(EvsanixUi.dp(this, 150));
            card.setGravity(Gravity.CENTER);
            int color = id.equals("football") ? Color.rgb(63, 24, 112) : 0xff21162e;
            card.setBackground(EvsanixUi.round(this, color, 20, true));
            FrameLayout art = new FrameLayout(this);
            art.setBackground(EvsanixUi.round(this, id.equals("disney") || id.equals("hbo") ? Color.rgb(245, 243, 250) : 0xff17101f, 14, false));
            if (id.equals("football") || id.equals("novelas")) {
                art.addView(new CollectionArt(this, id.equals("football")), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                ImageView logo = new ImageView(this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setPadding(EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12));
                logo.setImageResource(id.equals("netflix") ? R.drawable.collection_netflix
                        : id.equals("globoplay") ? R.drawable.collection_globoplay
                        : id.equals("disney") ? R.drawable.collection_disney : R.drawable.collection_hbo);
                art.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            card.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(this, 76)));
            gap(card, 10);
            TextView title = EvsanixUi.text(this, ContentCollection.title(id), 16, EvsanixUi.WHITE, true);
            title.setGravity(Gravity.CENTER);
            card.addView(title);
            if (id.equals("football")) {
                TextView format = EvsanixUi.text(this, "CANAIS E JOGOS AO VIVO", 9, 0xffd4abff, true);
                format.setGravity(Gravity.CENTER);
                add(card, format, 0);
            }
            EvsanixUi.remoteTarget(card, 20);
            card.setContentDescription("Abrir " + ContentCollection.title(id));
            card.setOnClickListener(clicked -> openCollection(id));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    EvsanixUi.dp(this, id.equals("football") ? 178 : 150), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = EvsanixUi.dp(this, 12);
            row.addView(card, params);
        }
        scroller.addView(row);
        add(resultsBox, scroller, 24);
    }

    /** Opens Live for sports/football and Library for the other collections. */
    private void openCollection(String id) {
        releasePreview();
        restoreCatalogPosition = 0;
        restoreGridFocus = false;
        collection = id;
        query = "";
        category = null;
        onlyFavorites = false;
        detailEntry = null;
        if (id.equals("football") || id.equals("sports")) {
            selectedChannel = null;
            tab = 1;
            showCatalog(true);
        } else {
            tab = 2;
            // The library title comes from ContentCollection because collection is set, and
            // onlyFavorites stays false.
            libraryKind = 0;
            showCatalog(false);
        }
    }

    /**
     * Shows up to 3 (from 720 dp width, else 1) allowed, parental-approved in-progress items. An
     * empty result shows a hint, and only a non-empty row gets the tv_continue tag the home
     * shortcut looks for.
     */
    private void addWatchShelf() {
        add(resultsBox, homeHeading("Continue Assistindo", "play", this::showHistory), 7);
        LinearLayout row = EvsanixUi.row(this);
        int visible = getResources().getConfiguration().screenWidthDp >= 720 ? 3 : 1;
        for (WatchHistory.Item item : WatchHistory.continuing(prefs)) {
            if (!Profiles.allowed(prefs, item.entry) || !ParentalControl.allowed(this, item.entry)) continue;
            addHomeCard(row, historyCard(item), visible);
            if (row.getChildCount() == visible) break;
        }
        if (row.getChildCount() == 0) {
            add(resultsBox, EvsanixUi.text(this, "Seus títulos em andamento aparecem aqui.", 12, 0xffc7bacf, false), 12);
        } else {
            row.setTag("tv_continue");
            add(resultsBox, row, 9);
        }
    }

    /**
     * Art height is screenHeightDp / 13 with a 37 dp floor, and its width is twice that; e.g. 720
     * dp high gives 55 × 110 dp.
     */
    private LinearLayout historyCard(WatchHistory.Item item) {
        LinearLayout card = paddedColumn(4);
        card.setBackground(TvCinema.panel(this, 10));
        LinearLayout line = EvsanixUi.row(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int height = Math.max(37, getResources().getConfiguration().screenHeightDp / 13);
        line.addView(artwork(item.entry, EvsanixUi.dp(this, height)), new LinearLayout.LayoutParams(EvsanixUi.dp(this, height * 2), EvsanixUi.dp(this, height)));
        LinearLayout text = EvsanixUi.column(this);
        text.setPadding(EvsanixUi.dp(this, 7), 0, EvsanixUi.dp(this, 4), 0);
        text.addView(EvsanixUi.text(this, seriesCardTitle(item.entry), 12, EvsanixUi.WHITE, true));
        // Subtitle: live, watched, time remaining when the duration exceeds the position, else the
        // elapsed time.
        text.addView(EvsanixUi.text(this, item.live ? "Ao vivo" : item.completed ? "Assistido"
                        : item.duration > item.position ? watchTime(item.duration - item.position) + " restantes" : watchTime(item.position),
                10, 0xffc7bacf, false));
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(line);
        if (!item.live && item.duration > 0) {
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // Percent watched, capped at 100; e.g. 30 of 90 minutes gives 33.
            bar.setProgress((int) Math.min(100.0, item.position * 100.0 / item.duration));
            bar.setProgressTintList(ColorStateList.valueOf(0xffbb39ff));
            card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(this, 4)));
        }
        card.setTag(contentTag(item.entry));
        EvsanixUi.remoteTarget(card, 10);
        card.setOnClickListener(clicked -> openContent(item.entry, card));
        return card;
    }

    /**
     * Lists allowed history items in three sections: movies, series and live. Each is laid out as
     * rows of square tiles, with a hint when a section is empty.
     */
    private void showHistory() {
        resetScreen(true);
        historyScreen = true;
        markMenuSelection(14);
        LinearLayout scrollContent = paddedColumn(12);
        ScrollView scroll = scroll(body);
        scroll.setTag("tv_browse_scroll");
        scroll.addView(scrollContent);
        add(scrollContent, sectionTitle("Histórico"), 12);
        // Sections 1 and 2 follow ContentKind, 3 holds live channels.
        Map<Integer, List<WatchHistory.Item>> sections = new LinkedHashMap<>();
        sections.put(1, new ArrayList<>()); sections.put(2, new ArrayList<>()); sections.put(3, new ArrayList<>());
        for (WatchHistory.Item item : WatchHistory.all(prefs)) {
            if (!Profiles.allowed(prefs, item.entry) || !ParentalControl.allowed(this, item.entry)) continue;
            sections.get(item.live ? 3 : ContentKind.of(item.entry)).add(item);
        }
        // Columns are (width − 86) / 142 clamped to 1–7, e.g. 960 dp wide gives 874 / 142 = 6.
        int columns = Math.max(1, Math.min(7, (getResources().getConfiguration().screenWidthDp - 86) / 142));
        for (Map.Entry<Integer, List<WatchHistory.Item>> section : sections.entrySet()) {
            String title = section.getKey() == 3 ? "Ao vivo" : ContentKind.title(section.getKey());
            LinearLayout block = EvsanixUi.column(this);
            block.setTag("tv_history_kind_" + section.getKey());
            add(block, EvsanixUi.text(this, title, 21, EvsanixUi.WHITE, true), 10);
            List<WatchHistory.Item> items = section.getValue();
            if (items.isEmpty()) add(block, EvsanixUi.text(this, "Nenhum conteúdo assistido nesta seção.", 13, 0xffc7bacf, false), 6);
            for (int start = 0; start < items.size(); start += columns) {
                LinearLayout row = EvsanixUi.row(this);
                row.setGravity(Gravity.TOP);
                for (int index = start; index < start + columns; index++) {
                    // A short last row is padded with empty views, so its tiles keep the same
                    // width as full rows.
                    View tile = index < items.size() ? historyTile(items.get(index)) : new View(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    // No right margin after the last column.
                    if (index + 1 < start + columns) params.rightMargin = EvsanixUi.dp(this, 12);
                    row.addView(tile, params);
                }
                add(block, row, 14);
            }
            add(scrollContent, block, 20);
        }
    }

    private View historyTile(WatchHistory.Item item) {
        LinearLayout tile = paddedColumn(6);
        tile.setTag(contentTag(item.entry));
        tile.setBackground(TvCinema.panel(this, 14));
        // Square artwork: height follows the measured width.
        FrameLayout art = new FrameLayout(this) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(width), MeasureSpec.EXACTLY));
            }
        };
        art.setBackground(EvsanixUi.round(this, 0xff21162e, 9, false));
        art.setClipToOutline(true);
        art.addView(item.live ? channelLogo(item.entry) : artwork(item.entry, EvsanixUi.dp(this, 160)), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        add(tile, art, 6);
        add(tile, EvsanixUi.text(this, item.entry.name, 14, EvsanixUi.WHITE, true), 3);
        add(tile, EvsanixUi.text(this, item.live ? "Ao vivo" : item.completed ? "Assistido"
                : item.duration > item.position ? watchTime(item.duration - item.position) + " restantes" : watchTime(item.position), 11, 0xffc7bacf, false), 0);
        EvsanixUi.remoteTarget(tile, 14);
        tile.setOnClickListener(clicked -> openContent(item.entry, tile));
        return tile;
    }

    /**
     * Formats milliseconds as h:mm:ss from one hour up, else m:ss; e.g. 3 725 000 ms gives 1:02:05
     * and 125 000 ms gives 2:05.
     */
    private String watchTime(long millis) {
        long seconds = millis / 1000L;
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Opens live (kind 3) or the library for kind 1 or 2, optionally preselecting a category, with
     * other browse state reset.
     */
    private void openKind(int kind, String topCategory) {
        releasePreview();
        selectedChannel = null;
        restoreCatalogPosition = 0;
        restoreGridFocus = false;
        collection = null;
        query = "";
        category = topCategory;
        onlyFavorites = false;
        if (kind == 3) {
            tab = 1;
            showCatalog(true);
        } else {
            tab = 2;
            libraryKind = kind;
            showCatalog(false);
        }
    }

    /**
     * Kind passed to catalog queries: 3 (live) on tab 1, libraryKind on tab 2, 0 on home and
     * search.
     */
    private int filterKind() {
        return tab == 1 ? 3 : tab == 2 ? libraryKind : 0;
    }

    /** Live TV browser with optional sports games, categories, channel list and channel info. */
    private void showTvLiveGrid() {
        tab = 1;
        releasePreview();
        resetScreen(true);
        LinearLayout root = paddedColumn(12);
        body.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        boolean sports = "sports".equals(collection) || "football".equals(collection);
        add(root, sectionTitle(sports ? "Esportes" : "Ao vivo"), 8);
        // Narrow screens get a button opening a category dialog instead of the side column.
        if (getResources().getConfiguration().screenWidthDp < 760) {
            TextView categoryButton = EvsanixUi.button(this, category == null ? "Todas as categorias" : category, false);
            categoryButton.setOnClickListener(clicked -> chooseCategory(categoryNames(3), true));
            add(root, categoryButton, 5);
        }
        if (sports) {
            LinearLayout gamesBox = EvsanixUi.column(this);
            ScrollView gamesScroll = new ScrollView(this);
            gamesScroll.addView(gamesBox);
            // Games panel height is 49% of the screen height clamped to 112–300 dp, e.g. 400 dp
            // high gives 196 dp.
            int gameHeight = Math.max(112, Math.min(300, getResources().getConfiguration().screenHeightDp * 49 / 100));
            LinearLayout.LayoutParams gamesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(this, gameHeight));
            gamesParams.bottomMargin = EvsanixUi.dp(this, 8);
            root.addView(gamesScroll, gamesParams);
            Discovery.games(this, prefs, gamesBox, artwork, new Discovery.Search() {
                @Override public void open(String term, boolean teams) { searchDiscovery(term, teams); }
                @Override public void game(JSONObject game) {
                    GamePlayback.open(MainActivity.this, prefs, catalog, searchWorker, ui, game,
                            entry -> play(entry));
                }
            });
            add(root, EvsanixUi.text(this, "Canais de esportes", 17, EvsanixUi.WHITE, true), 6);
        }
        boolean wide = getResources().getConfiguration().screenWidthDp >= 760;
        LinearLayout columns = wide ? EvsanixUi.row(this) : EvsanixUi.column(this);
        root.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (wide) {
            ScrollView categoriesScroll = new ScrollView(this);
            categoriesScroll.setFillViewport(true);
            LinearLayout categories = paddedColumn(9);
            categories.setBackground(TvCinema.panel(this, 14));
            categoriesScroll.addView(categories);
            columns.addView(categoriesScroll, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 144), ViewGroup.LayoutParams.MATCH_PARENT));
            add(categories, EvsanixUi.text(this, "Categorias", 13, 0xffd4abff, true), 8);
            List<String> names = new ArrayList<>(); names.add("Todos"); names.addAll(categoryNames(3));
            for (String name : names) {
                boolean all = name.equals("Todos");
                // Hidden categories and, in kids profiles, non-child-safe ones get no chip. All is
                // always shown.
                if (!all && (ParentalControl.categoryHidden(this, name) || (Profiles.kids(prefs) && !Profiles.childSafe(name)))) continue;
                TextView button = EvsanixUi.button(this, name, all ? category == null : name.equals(category));
                button.setTextSize(12);
                button.setTag("tv_category_" + name);
                button.setOnClickListener(clicked -> {
                    // Rebuilds the whole live screen for the new category, then refocuses the
                    // matching chip in the new view tree.
                    category = all ? null : name; releasePreview(); selectedChannel = null; showTvLiveGrid();
                    View chosen = body.findViewWithTag("tv_category_" + name);
                    if (chosen != null) chosen.requestFocus();
                });
                add(categories, button, 4);
            }
        }
        LinearLayout channelsBox = paddedColumn(6);
        LinearLayout infoBox = paddedColumn(10);
        ScrollView infoScroll = new ScrollView(this);
        infoScroll.addView(infoBox);
        if (wide) {
            columns.addView(channelsBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Wide layout puts the list and info side by side, the info column taking 1.45 shares
            // against the list's 1.
            columns.addView(infoScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.45f));
        } else {
            columns.addView(infoScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.80f));
            columns.addView(channelsBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        addResultsStatus(channelsBox); channels = new ListView(this);
        channels.setTag("tv_live_list");
        channels.setDivider(null); channels.setDrawSelectorOnTop(true);
        channels.setSelector(TvCinema.edge(this, 10)); channels.setCacheColorHint(0);
        // The first click previews a channel, a second click on the same one goes full screen (see
        // activateChannel).
        channels.setOnItemClickListener((parent, view, position, id) ->
                activateChannel((PlaylistParser.Entry) parent.getItemAtPosition(position)));
        // Long press toggles the favorite heart instead of opening.
        channels.setOnItemLongClickListener((parent, view, position, id) -> { toggleFavorite((PlaylistParser.Entry) parent.getItemAtPosition(position)); return true; });
        loadMoreOnScroll(channels);
        channelsBox.addView(channels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addChannelInfo(infoBox, sports);
        requestResults(0L);
    }

    /**
     * Goes full screen only when entry is both the selected channel and the one whose preview was
     * started. Otherwise it selects it, which starts the preview.
     */
    private void activateChannel(PlaylistParser.Entry entry) {
        if (selectedChannel != null && selectedChannel.url.equals(entry.url)
                && previewHistoryEntry != null && previewHistoryEntry.url.equals(entry.url)) {
            releasePreview();
            play(entry);
        } else {
            selectChannel(entry);
        }
    }

    /**
     * Library grid for movies, series, favorites or a collection, with a category rail from 700 dp
     * width. Live requests are handed to showTvLiveGrid.
     */
    private void showCatalog(boolean live) {
        if (!ready) {
            showLogin();
            return;
        }
        if (live) {
            showTvLiveGrid();
            return;
        }
        resetScreen(true);
        LinearLayout top = EvsanixUi.row(this);


        body.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int width = getResources().getConfiguration().screenWidthDp;
        boolean tablet = width >= 700;
        if (tablet) {
            ScrollView categoryRailScroll = new ScrollView(this);
            categoryRailScroll.setFillViewport(true);
            LinearLayout side = paddedColumn(9);
            side.setBackground(TvCinema.panel(this, 14));
            categoryRailScroll.addView(side);
            top.addView(categoryRailScroll, new LinearLayout.LayoutParams(EvsanixUi.dp(this,142), ViewGroup.LayoutParams.MATCH_PARENT));
            add(side, EvsanixUi.text(this, "Categorias", 13, 0xffd4abff, true), 8);
            List<String> names = new ArrayList<>();
            names.add("Todas");

            names.addAll(categoryNames(libraryKind));
            for (String category : names) {
                boolean all = category.equals("Todas");
                // Same filter as the live rail: hidden categories and, for kids, non-child-safe
                // ones are left out.
                if (!all && (ParentalControl.categoryHidden(this, category) || Profiles.kids(prefs) && !Profiles.childSafe(category))) continue;
                TextView item = EvsanixUi.button(this, category, all ? this.category == null : category.equals(this.category));
                item.setTextSize(12);

                item.setTag("tv_category_" + category);
                // Resets the saved position and rebuilds the library for the category, then
                // refocuses the chip.
                item.setOnClickListener(clicked -> { this.category = all ? null : category; restoreCatalogPosition = 0; showCatalog(false); View restore = body.findViewWithTag("tv_category_" + category); if (restore != null) restore.requestFocus(); });
                add(side, item, 4);
            }
        }
        LinearLayout content = paddedColumn(13);
        top.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        String title = collection != null ? ContentCollection.title(collection) : libraryKind == 1 ? "Filmes" : libraryKind == 2 ? "Séries" : "Favoritos";

        add(content, sectionTitle(title), 9);
        if (!tablet) {
            TextView categoryNavigation = EvsanixUi.button(this, category == null ? "Todas as categorias" : category, false);
            categoryNavigation.setOnClickListener(clicked -> chooseCategory(categoryNames(libraryKind), false));
            add(content, categoryNavigation, 6);
        }

        addSearch(content, "Buscar em " + title);
        addResultsStatus(content);
        grid = new GridView(this);
        grid.setTag("tv_catalog_grid");
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setDrawSelectorOnTop(true);
        grid.setSelector(TvCinema.edge(this, 12));
        // Column width is 112 dp below 550 dp width, else 145 dp. AUTO_FIT with
        // STRETCH_COLUMN_WIDTH picks the count and widens columns to fill.
        grid.setColumnWidth(EvsanixUi.dp(this, getResources().getConfiguration().screenWidthDp < 550 ? 112 : 145));
        grid.setHorizontalSpacing(EvsanixUi.dp(this, 10));
        grid.setVerticalSpacing(EvsanixUi.dp(this, 12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setOnItemClickListener((parent, item, position, id) -> {
            // Remembers the position, so closing details can reselect it.
            restoreCatalogPosition = position;
            openContent((PlaylistParser.Entry)parent.getItemAtPosition(position));
        });
        grid.setOnItemLongClickListener((parent, item, position, id) -> { toggleFavorite((PlaylistParser.Entry)parent.getItemAtPosition(position)); return true; });
        loadMoreOnScroll(grid);

        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        requestResults(0);
    }

    /**
     * Overview categories for a kind, or the collection's own categories. A read error gives an
     * empty list.
     */
    private List<String> categoryNames(int kind) {
        if (collection == null) return overview.categories(kind);
        try { return catalog.collectionCategories(collection); }
        catch (IOException e) { return Collections.emptyList(); }
    }


    /**
     * Index 0 is the all entry and maps back to a null category. The list is filtered like the
     * side rails.
     */
    private void chooseCategory(List<String> names, boolean live) {
        List<String> values = new ArrayList<>();
        values.add("Todas");
        for (String category : names) {
            if (!ParentalControl.categoryHidden(this, category) && (!Profiles.kids(prefs) || Profiles.childSafe(category))) values.add(category);
        }

        AlertDialog categories = new AlertDialog.Builder(this).setTitle("Categorias")
            .setItems(values.toArray(new String[0]), (dialog, index) -> {
                category = index == 0 ? null : values.get(index);

                if (live) { releasePreview(); selectedChannel = null; }
                restoreCatalogPosition = 0;
                showCatalog(live);
            }).setNegativeButton("Voltar", null).create();
        TvCinema.dialogTransition(this, categories.getWindow());
        categories.show();
    }

    private TextView sectionTitle(String text) {
        TextView title = EvsanixUi.text(this, text, 28, EvsanixUi.WHITE, true);
        title.setPadding(EvsanixUi.dp(this,14), EvsanixUi.dp(this,7), EvsanixUi.dp(this,14), EvsanixUi.dp(this,8));
        title.setBackgroundColor(0);
        return title;
    }

    private void addResultsStatus(LinearLayout parent) {
        searchProgress = NeonLoading.addTo(parent, "Carregando catálogo");
        add(parent, resultsStatus = EvsanixUi.text(this, "", 12, 0xffc7bacf, false), 6);
    }


    /**
     * Requests the next page once the last visible item is within eight of the end; e.g. 200
     * items, first 185 and 8 visible gives 193 ≥ 192.
     */
    private void loadMoreOnScroll(AbsListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) { }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                if (visible > 0 && first + visible >= total - 8) maybeLoadMore();
            }
        });
    }

    /**
     * Pages home and search results when the scroll is less than 260 dp from the bottom. Skipped
     * for an empty query, since shelves do not page.
     */
    private void bindSearchScrolling(ScrollView scroll) {
        scroll.setOnScrollChangeListener((target, x, y, oldX, oldY) -> {
            if (query.isEmpty()) return;
            View last = scroll.getChildAt(0);
            if (last.getBottom() - y - scroll.getHeight() < EvsanixUi.dp(this,260)) maybeLoadMore();
        });
    }

    /**
     * nextPage 0 means no page has loaded, and nextPage at or above total means all are loaded.
     */
    private void maybeLoadMore() {
        if (!pageLoading && nextPage > 0 && nextPage < total) requestResults(nextPage);
    }

    private EditText addSearch(LinearLayout parent, String hint) {
        EditText search = EvsanixUi.input(this, hint, EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
        search.setText(query);
        search.setCompoundDrawablePadding(EvsanixUi.dp(this,8));
        add(parent, search, 12);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Each text change schedules a debounced search with the new text.
            public void onTextChanged(CharSequence value, int start, int count, int after) { scheduleResults(value.toString()); }
            public void afterTextChanged(Editable value) {}
        });
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                if (searchWork != null) ui.removeCallbacks(searchWork);
                // query already holds the field text, set by onTextChanged.
                recordSearch(query);
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(field.getWindowToken(), 0);
                requestResults(0);
                return true;
            }
            return false;
        });
        return search;
    }

    /**
     * Debounces typing: stores the query, cancels pending and running work, bumps generation and
     * clears results, then asks again after 350 ms. An empty query on home reloads at once.
     * pageLoading blocks paging meanwhile.
     */
    private void scheduleResults(String value) {
        query = value;
        if (searchWork != null) ui.removeCallbacks(searchWork);
        if (resultsTask != null) resultsTask.cancel(true);
        generation++;
        pageLoading = true;
        // On the live grid the preview and info panel are cleared, so no channel stays selected
        // while results change.
        if (tab == 1 && channelInfoLogo != null) {
            releasePreview();
            selectedChannel = null;
            artwork.load(channelInfoLogo, null);
            previewTitle.setText("Selecione um canal");
            previewMessage.setText("");
            if (epgHost != null) epgHost.removeAllViews();
        }
        clearResultViews();
        if (query.trim().isEmpty() && tab == 0) { requestResults(0); return; }
        searchWork = () -> requestResults(0);
        ui.postDelayed(searchWork, 350);
    }

    /**
     * Hides the list rather than detaching it, so the list and adapter survive until new results
     * arrive. Grid focus is remembered for restoring.
     */
    private void clearResultViews() {
        if (resultsStatus == null) return;
        resultsStatus.setVisibility(View.GONE);
        if (resultsBox != null) resultsBox.removeAllViews();
        AbsListView current = tab == 1 ? channels : grid;
        if (current != null) {
            if (current == grid && current.hasFocus()) restoreGridFocus = true;
            current.clearAnimation();
            current.setVisibility(View.INVISIBLE);
        }
        if (searchProgress != null) searchProgress.setLoading(true);
    }

    /**
     * Runs a discovery term as a search. Live terms open the live grid filtered by the term,
     * others rebuild home and search there.
     */
    private void searchDiscovery(String value, boolean live) {
        releasePreview();
        detailEntry = null;
        selectedChannel = null;
        collection = null;
        category = null;
        onlyFavorites = false;
        query = value;
        tab = live ? 1 : 0;
        if (live) { showCatalog(true); return; }
        showExplore();
        requestResults(0);
    }

    private void recordSearch(String value) {
        if (value.trim().isEmpty()) return;
        Set<String> searches = new LinkedHashSet<>(prefs.getStringSet("searches", Collections.emptySet()));
        // A term already stored moves to the end, as the most recent.
        searches.remove(value.trim());
        searches.add(value.trim());
        // keep only the 20 most recent entries
        while (searches.size() > 20) searches.remove(searches.iterator().next());
        prefs.edit().putStringSet("searches", searches).apply();
    }

    /**
     * Builds a catalog query from the current screen state and runs it on searchWorker. State is
     * copied into locals first, so later changes on the main thread do not affect the running
     * query.
     */
    private void requestResults(long offset) {
        if (!ready) return;
        int currentTab = tab;
        // Settings, details and screens without a status line have no results to fill.
        if (currentTab == 3 || detailEntry != null || resultsStatus == null) return;
        // A new query (offset 0) resets paging counters.
        if (offset == 0) { nextPage = 0; total = 0; }
        // an empty query on the explore tab shows the shelves instead of a search
        if (currentTab == 0 && query.trim().isEmpty()) {
            generation++;
            pageLoading = false;
            if (resultsTask != null) resultsTask.cancel(true);
            if (searchProgress != null) searchProgress.setLoading(false);
            if (searchScreen) {
                if (resultsBox != null) resultsBox.removeAllViews();
                resultsStatus.setVisibility(View.VISIBLE);
                resultsStatus.setText("Comece a digitar para ver resultados.");
                return;
            }
            resultsStatus.setVisibility(View.GONE);
            renderShelves();
            return;
        }
        if (resultsTask != null) resultsTask.cancel(true);
        // The post applies only while generation still equals this number, so any later request or
        // reset cancels it.
        long request = ++generation;
        String value = query;
        String selected = category;
        String group = collection;
        int kind = filterKind();
        boolean kids = Profiles.kids(prefs);
        // Copies favorites, so the worker does not read the set while the main thread changes it.
        Set<String> only = onlyFavorites ? new HashSet<>(favorites) : null;
        pageLoading = true;
        if (offset == 0) clearResultViews();
        resultsTask = searchWorker.submit(() -> {
            try {
                // Query chosen in order: kids profile, collection, non-live kind, live search
                // naming more than one broadcaster, then a plain channel search.
                CatalogStore.Page page = kids
                        ? catalog.kidsPage(group, value, selected, only, offset, kind)
                        : group != null
                        ? catalog.collectionPage(group, value, selected, only, offset, kind)
                        : kind != 3 ? catalog.page(value, selected, only, offset, kind)
                        : GameChannels.broadcasters(value).size() > 1
                        ? catalog.broadcastPage(value, selected, only, offset)
                        : catalog.channelPage(value, selected, only, offset);
                ui.post(() -> {
                    // Also requires the query text to be unchanged and the catalog still ready.
                    if (request == generation && !isDestroyed() && ready && value.equals(query)) showResults(page, offset);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (request == generation && !isDestroyed() && value.equals(query)) {
                        pageLoading = false;
                        if (searchProgress != null) searchProgress.setLoading(false);
                        resultsStatus.setText(localError(e));
                        resultsStatus.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Applies a page: updates totals, replaces or appends items, renders cards on home or updates
     * the list adapter, and restores position and focus. It also pages on when the list already
     * shows its end.
     */
    private void showResults(CatalogStore.Page page, long offset) {
        if (searchProgress != null) searchProgress.setLoading(false);
        total = page.total;
        // Assumes 200 items per page; e.g. offset 0 gives nextPage 200, and paging stops once
        // nextPage reaches total.
        nextPage = page.offset + 200;
        resultsStatus.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
        resultsStatus.setText(total == 0 ? "Nenhum conteúdo disponível nesta seleção." : "");
        // a page that is not the requested continuation replaces the current items
        boolean fresh = offset == 0 || page.offset != offset;
        if (fresh) pageItems.clear();
        pageItems.addAll(page.entries);
        if (tab == 0) {
            renderGlobalResults(page, fresh);
            if (fresh) TvCinema.reveal(resultsBox);
        } else {
            AbsListView list = tab == 1 ? channels : grid;
            if (list != null) {
                list.setVisibility(View.VISIBLE);
                if (list.getAdapter() == null) {
                    BaseAdapter adapter = tab == 1 ? new ChannelAdapter(pageItems) : new PosterAdapter(pageItems);
                    if (list instanceof GridView) ((GridView) list).setAdapter(adapter);
                    else ((ListView) list).setAdapter(adapter);
                } else ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                if (fresh) {
                    // The saved position is clamped to the loaded range, with −1 or an empty list
                    // giving 0.
                    list.setSelection(Math.min(Math.max(0, restoreCatalogPosition), Math.max(0, pageItems.size() - 1)));
                    TvCinema.reveal(list);
                    if (restoreGridFocus && list == grid) {
                        restoreGridFocus = false;
                        View focused = stage.findFocus();
                        if (focused == null || focused == body || focused == grid) list.requestFocus();
                    }
                }
                // While the saved position lies beyond the loaded items, another page is loaded;
                // e.g. position 450 needs three 200-item pages.
                if (restoreCatalogPosition >= pageItems.size() && nextPage < total) list.post(this::maybeLoadMore);
                else if (restoreCatalogPosition > 0 && !pageItems.isEmpty()) {
                    list.setSelection(Math.min(restoreCatalogPosition, pageItems.size() - 1));
                    restoreCatalogPosition = 0;
                }
            }
        }
        pageLoading = false;
        if (restoreSearchFocus && searchScreen) restoreBrowseFocus();
        AbsListView current = tab == 1 ? channels : grid;
        // After layout, a list that already shows its last items pages on, since no scroll event
        // would trigger it.
        if (current != null) current.post(() -> {
            if (current == channels || current == grid) {
                int count = current.getCount();
                if (count > 0 && current.getLastVisiblePosition() >= count - 8) maybeLoadMore();
            }
        });
    }

    /**
     * Lays entries in rows of width / 155 columns, clamped to 1–5. E.g. 700 dp gives 4 columns,
     * and 10 entries give rows of 4, 4 and 2, the last padded with 2 fillers.
     */
    private void renderGlobalResults(CatalogStore.Page page, boolean fresh) {
        if (fresh) resultsBox.removeAllViews();
        int columns = Math.max(1, Math.min(5, getResources().getConfiguration().screenWidthDp / 155));
        for (int start = 0; start < page.entries.size(); start += columns) {
            LinearLayout row = EvsanixUi.row(this);
            for (int index = start; index < Math.min(start + columns, page.entries.size()); index++) {
                LinearLayout card = poster(page.entries.get(index), EvsanixUi.dp(this,132), EvsanixUi.dp(this,132));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.rightMargin = EvsanixUi.dp(this,8);
                row.addView(card, params);
            }
            for (int filler = page.entries.size() - start; filler < columns; filler++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            add(resultsBox, row, 12);
        }
    }

    /**
     * Builds a card art frame: a placeholder with a kind icon and caption, then an ImageView
     * loaded with the logo. Live entries with a logo skip the placeholder, and below 80 dp only a
     * small live icon is used.
     */
    private FrameLayout artwork(PlaylistParser.Entry entry, int height) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(EvsanixUi.round(this, 0xff21162e, 4, false));
        box.setClipToOutline(true);
        LinearLayout art = EvsanixUi.column(this);
        art.setGravity(Gravity.CENTER);
        art.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12));
        int kind = ContentKind.of(entry);
        art.addView(new EvsanixUi.Icon(this, kind == 1 ? "movie" : kind == 2 ? "series" : "live", 0xffd4abff), new LinearLayout.LayoutParams(EvsanixUi.dp(this,40), EvsanixUi.dp(this,40)));
        gap(art,12);
        TextView caption = EvsanixUi.text(this, seriesCardTitle(entry), 13, 0xffc7bacf, true);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(3);
        if (height < EvsanixUi.dp(this,80)) {
            art.setPadding(EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4));
            art.removeAllViews();
            art.addView(new EvsanixUi.Icon(this, "live", 0xffd4abff), new LinearLayout.LayoutParams(EvsanixUi.dp(this,28), EvsanixUi.dp(this,28)));
        } else if (kind != 3) art.addView(caption);
        if (kind != 3 || entry.logo == null || entry.logo.trim().isEmpty())
                box.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(this);
        image.setScaleType(kind == 3 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (kind == 3) image.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12));
        // The ImageView is always the last child. renderHomeRow and renderEpisodes find it that
        // way, and details reads it as child 1.
        box.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        artwork.load(image, entry.logo);
        box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return box;
    }

    private FrameLayout channelLogo(PlaylistParser.Entry e) {
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackground(EvsanixUi.round(this, 0xFF2A1942, 8, false));
        String clean = ChannelQuality.name(e.name).trim();
        // Up to three code points of the cleaned name, uppercased; counting code points avoids
        // splitting a surrogate pair. E.g. a name cleaned to news one gives NEW, and an empty name
        // gives TV.
        String initials = clean.isEmpty() ? "TV" : clean.substring(0, clean.offsetByCodePoints(0, Math.min(3, clean.codePointCount(0, clean.length())))).toUpperCase(Locale.ROOT);
        TextView fallback = EvsanixUi.text(this, initials, 16, 0xFFD4ABFF, true);
        fallback.setGravity(Gravity.CENTER);
        wrap.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The initials stay visible only while no logo image is set.
        ImageView logo = new ImageView(this) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable);
                fallback.setVisibility(drawable == null ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);
                fallback.setVisibility(bitmap == null ? View.VISIBLE : View.INVISIBLE);
            }
        };
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 3));
        wrap.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        artwork.load(logo, e.logo);
        return wrap;
    }

    /**
     * Tag from the URL hash. Two URLs with the same hash share a tag, and findViewWithTag returns
     * the first.
     */
    private String contentTag(PlaylistParser.Entry entry) {
        return "tv_content_" + entry.url.hashCode();
    }

    /**
     * Series entries show the series title parsed from the episode name. Other kinds keep the
     * name.
     */
    private String seriesCardTitle(PlaylistParser.Entry entry) {
        if (ContentKind.of(entry) != 2) {
            return entry.name;
        }
        return SeriesEpisode.of(entry.name).title;
    }

    /**
     * Builds a clickable poster with art, gradient shade and title. The title is child 1, which
     * PosterAdapter relies on.
     */
    private LinearLayout poster(PlaylistParser.Entry e, int size, int artHeight) {
        LinearLayout card = EvsanixUi.column(this);
        FrameLayout art = artwork(e, artHeight);
        card.addView(art);
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0x00100B1A, 0xEE100B1A}));
        art.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView title = posterTitle(e);
        card.setBackground(TvCinema.panel(this, 12));
        card.setClipToOutline(true);
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        art.setBackground(EvsanixUi.round(this, 0xFF21162E, 10, true));
        art.setClipToOutline(true);
        EvsanixUi.remoteTarget(card, 10);
        TvCinema.cardFocus(card);
        card.setForeground(TvCinema.posterEdge(this, 12));
        card.setContentDescription(
                seriesCardTitle(e) + ", " + ContentKind.label(ContentKind.of(e)) + ", " + e.group);
        card.setTag(contentTag(e));
        card.setOnClickListener(v -> {
            if (grid != null) {
                // indexOf gives −1 for an entry missing from pageItems. showResults clamps
                // negative positions to 0.
                restoreCatalogPosition = pageItems.indexOf(e);
            }
            openContent(e, card);
        });
        card.setOnLongClickListener(v -> {
            toggleFavorite(e);
            return true;
        });
        return card;
    }

    private TextView posterTitle(PlaylistParser.Entry entry) {
        TextView title = EvsanixUi.text(this, posterLabel(entry), 13, EvsanixUi.WHITE, true);
        title.setPadding(EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 7), EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 9));
        return title;
    }

    /**
     * A leading heart marks favorites. PosterAdapter measures these same labels to align row
     * heights.
     */
    private String posterLabel(PlaylistParser.Entry entry) {
        return (favorites.contains(entry.url) ? "♥  " : "") + seriesCardTitle(entry);
    }

    /**
     * Opens a detail page after profile and parental checks; the PIN gate re-enters on success.
     * Builds backdrop, shades, title, badges, actions and cover, then loads provider details and,
     * for series, episodes in the background.
     */
    private void details(PlaylistParser.Entry entry) {
        if (!Profiles.allowed(prefs, entry)) {
            return;
        }
        if (!ParentalControl.allowed(this, entry)) {
            ParentalControl.gate(this, entry, () -> details(entry));
            return;
        }
        releasePreview();
        resetScreen(false);
        detailEntry = entry;
        FrameLayout stage = new FrameLayout(this);
        stage.setTag("tv_detail_stage");
        body.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView backdrop = new ImageView(this);
        backdrop.setTag("tv_detail_backdrop");
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Starts with the entry's own logo. loadDetails may replace it with a provider backdrop.
        artwork.loadBackdrop(backdrop, entry.logo);
        stage.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ScrollView content = new ScrollView(this);
        content.setFillViewport(true);
        LinearLayout page = EvsanixUi.column(this);
        page.setTag("tv_details");
        content.addView(page);
        FrameLayout hero = new FrameLayout(this);
        View leftShade = new View(this);
        leftShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xBE0D0914, 0x650D0914, 0x160D0914}));
        stage.addView(leftShade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View topShade = new View(this);
        topShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x000D0914, 0x440D0914, 0xEE0D0914}));
        stage.addView(topShade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stage.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        boolean compact = getResources().getConfiguration().screenWidthDp < 540;
        LinearLayout heroContent = compact ? EvsanixUi.column(this) : EvsanixUi.row(this);
        heroContent.setPadding(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 20));
        LinearLayout copy = paddedColumn(14);
        copy.setTag("tv_detail_description");
        copy.setBackground(TvCinema.descriptionSurface(this));
        heroContent.addView(copy, compact ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(copy, EvsanixUi.text(this, ContentKind.of(entry) == 2 ? "SÉRIE" : "FILME", 10, 0xFFC7BACF, true), 3);
        SeriesEpisode episode = SeriesEpisode.of(entry.name);
        add(copy, EvsanixUi.text(this, ContentKind.of(entry) == 2 && episode.identified ? episode.title : entry.name, compact ? 25 : 34, EvsanixUi.WHITE, true), 5);
        HorizontalScrollView badgesScroll = new HorizontalScrollView(this);
        badgesScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout badges = EvsanixUi.row(this);
        badgesScroll.addView(badges);
        add(copy, badgesScroll, 8);
        LinearLayout quick = getResources().getConfiguration().screenWidthDp < 540
                ? EvsanixUi.column(this) : EvsanixUi.row(this);
        // A saved position above zero turns the main button into resume.
        long saved = PlaybackHistory.position(prefs, entry.url);
        TextView mainAction = EvsanixUi.button(this, saved > 0 ? "▶ Retomar" : "▶ Play", true);
        mainAction.setContentDescription(saved > 0 ? "Retomar conteúdo" : "Reproduzir conteúdo");
        mainAction.setTag("tv_detail_watch");
        mainAction.setTextSize(15);
        mainAction.setMinHeight(0);
        mainAction.setPadding(EvsanixUi.dp(this, 14), 0, EvsanixUi.dp(this, 14), 0);
        // Series are played from the episode list, so only other content gets a play button.
        if (ContentKind.of(entry) != 2) {
            mainAction.setOnClickListener(v -> play(entry));
            quick.addView(mainAction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, EvsanixUi.dp(this, 38)));
        }
        TextView favoriteAction = EvsanixUi.button(this, favorites.contains(entry.url) ? "★ Favoritado" : "☆ Favoritar", false);
        favoriteAction.setTextSize(12);
        favoriteAction.setMinHeight(0);
        favoriteAction.setPadding(EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 6), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 6));
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, 120), EvsanixUi.dp(this, 38));
        favoriteParams.leftMargin = EvsanixUi.dp(this, 8);
        quick.addView(favoriteAction, favoriteParams);
        favoriteAction.setOnClickListener(v -> {
            toggleFavorite(entry);
            favoriteAction.setText(favorites.contains(entry.url) ? "★ Favoritado" : "☆ Favoritar");
        });
        add(copy, quick, 9);
        LinearLayout description = EvsanixUi.column(this);
        add(copy, description, 0);
        FrameLayout cover = artwork(entry, EvsanixUi.dp(this, 180));
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(EvsanixUi.dp(this, 124), EvsanixUi.dp(this, 180));
        coverParams.rightMargin = EvsanixUi.dp(this, compact ? 0 : 18);
        coverParams.bottomMargin = EvsanixUi.dp(this, compact ? 10 : 0);
        heroContent.addView(cover, 0, coverParams);
        hero.addView(heroContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Child 1 of cover is the ImageView, the placeholder being child 0 for movies and series.
        loadDetails(entry, description, backdrop, (ImageView) cover.getChildAt(1), badges);
        if (ContentKind.of(entry) == 2) {
            LinearLayout episodes = paddedColumn(16);
            add(page, episodes, 0);
            NeonLoading.addTo(episodes, "Carregando episódios").setLoading(true);
            String requestedSource = source;
            worker.execute(() -> {
                try {
                    // Some series take their episodes from the provider, the rest from the local
                    // catalog.
                    List<PlaylistParser.Entry> loaded = FastCatalog.series(entry)
                            ? providerInfo.episodes(requestedSource, entry) : catalog.seriesEpisodes(entry);
                    ui.post(() -> {
                        // detailEntry is compared by identity, so episodes loaded for a detail
                        // page the user has already left, or from a source since replaced, are
                        // dropped, even if the same title was reopened.
                        if (detailEntry == entry && !isDestroyed() && episodes.isAttachedToWindow()
                                && source.equals(requestedSource)) {
                            episodes.removeAllViews();
                            renderEpisodes(episodes, loaded);
                            // Only catalog-sourced episodes get extra artwork from the provider.
                            if (!FastCatalog.series(entry)) {
                                loadEpisodeArtwork(entry, episodes, loaded);
                            }
                        }
                    });
                } catch (IOException ignored) {
                    ui.post(() -> {
                        // The error replaces the spinner only while the same page is still
                        // showing.
                        if (detailEntry == entry && episodes.isAttachedToWindow()) {
                            episodes.removeAllViews();
                            add(episodes, EvsanixUi.text(this, "Não foi possível carregar os episódios.", 12, 0xFFC7BACF, false), 8);
                        }
                    });
                }
            });
        }
    }

    private void detailBadge(LinearLayout parent, String value) {
        TextView badge = EvsanixUi.text(this, value, 10, EvsanixUi.WHITE, false);
        badge.setPadding(EvsanixUi.dp(this, 7), EvsanixUi.dp(this, 3), EvsanixUi.dp(this, 7), EvsanixUi.dp(this, 3));
        badge.setBackground(EvsanixUi.round(this, 0xFF34305B, 8, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = EvsanixUi.dp(this, 6);
        parent.addView(badge, params);
    }

    /**
     * Shows a spinner, cancels the previous details task, and loads provider details on
     * infoWorker. Results fill the synopsis, badges, backdrop and cover only while the same page
     * and source are current. On failure a retry button calls this again.
     */
    private void loadDetails(PlaylistParser.Entry entry, LinearLayout description, ImageView backdrop, ImageView cover, LinearLayout badges) {
        description.removeAllViews();
        NeonLoading.addTo(description, "Buscando informações do provedor").setLoading(true);
        String requestedSource = source;
        if (detailsTask != null) {
            detailsTask.cancel(true);
        }
        detailsTask = infoWorker.submit(() -> {
            try {
                ProviderInfo.Details details = providerInfo.details(requestedSource, entry);
                ui.post(() -> {
                    if (!isDestroyed() && detailEntry == entry && description.isAttachedToWindow()
                            && source.equals(requestedSource)) {
                        description.removeAllViews();
                        add(description, EvsanixUi.text(this, details.plot.isEmpty()
                                ? "O provedor não disponibilizou a sinopse deste título." : details.plot,
                                12, EvsanixUi.WHITE, false), 8);
                        if (!details.genre.isEmpty()) {
                            detailBadge(badges, details.genre);
                        }
                        if (!details.date.isEmpty()) {
                            detailBadge(badges, details.date);
                        }
                        if (!details.duration.isEmpty()) {
                            detailBadge(badges, details.duration);
                        }
                        if (!details.rating.isEmpty()) {
                            detailBadge(badges, "★ " + details.rating);
                        }
                        if (!details.director.isEmpty()) {
                            add(description, EvsanixUi.text(this, "Direção: " + details.director, 10, 0xFFC7BACF, false), 4);
                        }
                        if (!details.cast.isEmpty()) {
                            add(description, EvsanixUi.text(this, "Elenco: " + details.cast, 10, 0xFFC7BACF, false), 0);
                        }
                        // The backdrop prefers the provider backdrop and falls back to the cover.
                        if (!details.backdrop.isEmpty()) {
                            artwork.loadBackdrop(backdrop, details.backdrop);
                        } else if (!details.cover.isEmpty()) {
                            artwork.loadBackdrop(backdrop, details.cover);
                        }
                        if (!details.cover.isEmpty()) {
                            artwork.load(cover, details.cover);
                        }
                    }
                });
            } catch (IOException ignored) {
                ui.post(() -> {
                    if (detailEntry != entry || !description.isAttachedToWindow() || !source.equals(requestedSource) || isDestroyed()) {
                        return;
                    }
                    description.removeAllViews();
                    add(description, EvsanixUi.text(this, "Não foi possível consultar os detalhes no provedor. O conteúdo continua disponível para reprodução.", 13, 0xFFC7BACF, false), 10);
                    TextView retry = EvsanixUi.button(this, "Tentar informações novamente", false);
                    add(description, retry, 8);
                    retry.setOnClickListener(v -> loadDetails(entry, description, backdrop, cover, badges));
                });
            }
        });
    }

    /**
     * Loads the programme guide for entry into epgHost. Results apply only if the same panel,
     * channel (by identity) and source are still current; a failure offers a retry.
     */
    private void loadEpg(PlaylistParser.Entry entry) {
        LinearLayout panel = epgHost;
        if (panel == null) {
            return;
        }
        String requestedSource = source;
        panel.removeAllViews();
        add(panel, EvsanixUi.text(this, "PROGRAMAÇÃO", 12, 0xFFD4ABFF, true), 6);
        NeonLoading.addTo(panel, "Buscando programação").setLoading(true);
        if (epgTask != null) {
            epgTask.cancel(true);
        }
        epgTask = infoWorker.submit(() -> {
            try {
                List<ProviderInfo.Programme> programmes = providerInfo.epg(requestedSource, entry, System.currentTimeMillis());
                ui.post(() -> {
                    if (isDestroyed() || epgHost != panel || selectedChannel != entry || !source.equals(requestedSource)) {
                        return;
                    }
                    panel.removeAllViews();
                    add(panel, EvsanixUi.text(this, "PROGRAMAÇÃO", 12, 0xFFD4ABFF, true), 6);
                    if (programmes.isEmpty()) {
                        // An empty guide still gets the header and this message; the loop below
                        // then adds nothing.
                        add(panel, EvsanixUi.text(this, "O provedor não disponibilizou programação para este canal.", 12, 0xFFC7BACF, false), 6);
                    }
                    DateFormat formatter = android.text.format.DateFormat.getTimeFormat(this);
                    long now = System.currentTimeMillis();
                    int shown = 0;
                    // Show at most four programmes that have not ended yet.
                    for (ProviderInfo.Programme programme : programmes) {
                        if (programme.end <= now) {
                            continue;
                        }
                        shown++;
                        // shown is incremented before the check, so the fifth upcoming programme
                        // ends the loop.
                        if (shown > 4) {
                            break;
                        }
                        add(panel, EvsanixUi.text(this, (programme.start <= now ? "Agora" : "A seguir")
                                + " • " + formatter.format(new Date(programme.start)) + "–"
                                + formatter.format(new Date(programme.end)) + " • " + programme.title,
                                13, EvsanixUi.WHITE, true), 5);
                        // Only the first listed programme, current or next, gets its description.
                        if (shown == 1 && !programme.description.isEmpty()) {
                            add(panel, EvsanixUi.text(this, programme.description, 12, 0xFFC7BACF, false), 8);
                        }
                    }
                });
            } catch (IOException ignored) {
                ui.post(() -> {
                    if (isDestroyed() || epgHost != panel || selectedChannel != entry || !source.equals(requestedSource)) {
                        return;
                    }
                    panel.removeAllViews();
                    add(panel, EvsanixUi.text(this, "Não foi possível consultar a programação no provedor.", 12, 0xFFC7BACF, false), 6);
                    TextView retry = EvsanixUi.button(this, "Tentar programação novamente", false);
                    add(panel, retry, 6);
                    retry.setOnClickListener(v -> loadEpg(entry));
                });
            }
        });
    }

    /**
     * Asks the provider for episode artwork. When it returns a different list, changed images
     * reload in place, and the map of updated episodes becomes the container's tag so a season
     * switch reuses them.
     */
    private void loadEpisodeArtwork(PlaylistParser.Entry series, LinearLayout episodes, List<PlaylistParser.Entry> loaded) {
        if (loaded.isEmpty()) {
            return;
        }
        String requestedSource = source;
        infoWorker.execute(() -> {
            try {
                List<PlaylistParser.Entry> enriched = providerInfo.withEpisodeArtwork(requestedSource, series, loaded);
                // Getting back the same list object means nothing was added, so no UI work is
                // posted.
                if (enriched != loaded) {
                    ui.post(() -> {
                        if (isDestroyed() || detailEntry != series || !episodes.isAttachedToWindow()) {
                            return;
                        }
                        Map<String, PlaylistParser.Entry> updated = new HashMap<>();
                        for (PlaylistParser.Entry episode : enriched) {
                            updated.put(episode.url, episode);
                            FrameLayout view = episodes.findViewWithTag("episode_image_" + episode.url.hashCode());
                            if (view == null) {
                                continue;
                            }
                            ImageView image = (ImageView) view.getChildAt(0);
                            // Skips images whose tag already equals the new logo.
                            if (image != null && !Objects.equals(image.getTag(), episode.logo)) {
                                artwork.load(image, episode.logo);
                            }
                        }
                        episodes.setTag(updated);
                    });
                }
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Groups episodes by season (TreeMap, ascending) and draws season buttons beside a strip of
     * the selected season. Picking a season re-runs the render, which reads the container's tag
     * for enriched episodes.
     */
    private void renderEpisodes(LinearLayout target, List<PlaylistParser.Entry> episodes) {
        if (episodes.isEmpty()) {
            add(target, EvsanixUi.text(this, "Nenhum episódio disponível.", 14, 0xffc7bacf, false), 8);
        } else {
            // Starts with an empty override map, which loadEpisodeArtwork may replace later.
            target.setTag(new HashMap<String, PlaylistParser.Entry>());
            TreeMap<Integer, List<PlaylistParser.Entry>> seasons = new TreeMap<>();
            for (PlaylistParser.Entry episode : episodes) {
                int season = SeriesEpisode.of(episode.name).season;
                if (!seasons.containsKey(season)) seasons.put(season, new ArrayList<PlaylistParser.Entry>());
                seasons.get(season).add(episode);
            }
            // The last episode of the series is flagged as finale when played.
            PlaylistParser.Entry finale = Recommendations.lastEpisode(episodes);
            // Holder so click lambdas can change the selection; it starts at the lowest season
            // number.
            int[] selectedSeason = new int[]{seasons.firstKey()};
            Runnable render = new Runnable() {@Override public void run() {
                target.removeAllViews();
                LinearLayout layout = EvsanixUi.row(MainActivity.this);
                target.addView(layout);
                LinearLayout seasonColumn = EvsanixUi.column(MainActivity.this);
                layout.addView(seasonColumn, new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 125), ViewGroup.LayoutParams.WRAP_CONTENT));
                add(seasonColumn, EvsanixUi.text(MainActivity.this, "TEMPORADAS", 9, 0xffc7bacf, false), 7);
                LinearLayout episodeColumn = EvsanixUi.column(MainActivity.this);
                LinearLayout.LayoutParams episodeColumnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                episodeColumnParams.leftMargin = EvsanixUi.dp(MainActivity.this, 14);
                layout.addView(episodeColumn, episodeColumnParams);
                add(episodeColumn, EvsanixUi.text(MainActivity.this, "EPISÓDIOS", 9, 0xffc7bacf, false), 7);
            for (Integer season : seasons.keySet()) {
                // selectedSeason[0] is an int, so season is unboxed and compared by value.
                TextView seasonButton = EvsanixUi.button(MainActivity.this, "Temporada " + season, selectedSeason[0] == season);
                seasonButton.setTag("tv_season_" + season);
                seasonButton.setTextSize(11); seasonButton.setMinHeight(0);
                seasonButton.setPadding(EvsanixUi.dp(MainActivity.this, 8), EvsanixUi.dp(MainActivity.this, 7), EvsanixUi.dp(MainActivity.this, 8), EvsanixUi.dp(MainActivity.this, 7));
                seasonButton.setOnClickListener(v -> {selectedSeason[0] = season; run(); View focusView = target.findViewWithTag("tv_season_" + season); if (focusView != null) focusView.requestFocus();});
                add(seasonColumn, seasonButton, 4);
            }
                HorizontalScrollView strip = new HorizontalScrollView(MainActivity.this);
                strip.setHorizontalScrollBarEnabled(false);
                strip.setTag("tv_episode_strip");
                LinearLayout stripRow = EvsanixUi.row(MainActivity.this);
                strip.addView(stripRow);
                episodeColumn.addView(strip);
            for (PlaylistParser.Entry episode : seasons.get(selectedSeason[0])) {
                LinearLayout card = EvsanixUi.column(MainActivity.this);
                Map<String, PlaylistParser.Entry> loadedEpisodes = (Map<String, PlaylistParser.Entry>) target.getTag();
                // Uses the enriched entry from the override map when loadEpisodeArtwork stored one
                // for this URL.
                PlaylistParser.Entry cardEntry = loadedEpisodes.get(episode.url) instanceof PlaylistParser.Entry ? loadedEpisodes.get(episode.url) : episode;
                FrameLayout artworkFrame = artwork(cardEntry, EvsanixUi.dp(MainActivity.this, 108));
                ImageView image = (ImageView) artworkFrame.getChildAt(artworkFrame.getChildCount() - 1);
                FrameLayout renderedFrame = new FrameLayout(MainActivity.this);
                // Same tag loadEpisodeArtwork searches for, wrapping the ImageView as child 0.
                renderedFrame.setTag("episode_image_" + episode.url.hashCode());
                artworkFrame.removeView(image);
                renderedFrame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                artworkFrame.addView(renderedFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                card.addView(artworkFrame, new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 192), EvsanixUi.dp(MainActivity.this, 108)));
                card.addView(EvsanixUi.text(MainActivity.this, episode.name, 10, EvsanixUi.WHITE, false));
                EvsanixUi.remoteTarget(card, 4);
                card.setContentDescription(episode.name + ", assistir episódio");
                // Plays the original episode entry; only its artwork comes from the enriched copy.
                card.setOnClickListener(view -> play(episode, episode == finale));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 192), ViewGroup.LayoutParams.WRAP_CONTENT);
                cardParams.rightMargin = EvsanixUi.dp(MainActivity.this, 10);
                stripRow.addView(card, cardParams);
            }
            TvCinema.enterOnDraw(episodeColumn);
            }};
            render.run();
        }
    }

    /**
     * Returns from details to where they were opened: history, the tab's catalog, search or home.
     * It then restores focus and scroll.
     */
    private void closeDetails() {
        detailEntry = null;
        if (detailFromHistory) {showHistory(); restoreBrowseFocus(); return;}
        if (tab != 0) {detailOrigin = null; restoreGridFocus = tab == 2; showCatalog(tab == 1); return;}
        if (detailFromSearch) {restoreSearchFocus = true; showTvSearch(query); return;}
        showExplore(); restoreBrowseFocus();
    }

    /**
     * Refocuses the card of detailOrigin (or the hero) and restores scroll. If the card is not
     * loaded yet during a search restore, it loads another page and waits for showResults to call
     * again.
     */
    private void restoreBrowseFocus() {
        ScrollView browseScroll = body.findViewWithTag("tv_browse_scroll");
        if (browseScroll == null || detailOrigin == null) return;
        View restoreTarget;
        if (detailFromHero && tvHero != null) {
            tvHero.restore(detailOrigin);
            restoreTarget = tvHero.findViewWithTag("tv_hero_watch");
        } else {
            restoreTarget = body.findViewWithTag(contentTag(detailOrigin));
        }
        if (restoreTarget == null && restoreSearchFocus && nextPage < total) {maybeLoadMore(); return;}
        int restoredScroll = detailScrollY;
        detailOrigin = null; restoreSearchFocus = false;
        View scrollTarget = restoreTarget;
        browseScroll.post(() -> {if (scrollTarget != null) scrollTarget.requestFocus(); browseScroll.scrollTo(0, restoredScroll);});
    }

    /**
     * Flips membership: remove returns false when absent, and then the URL is added. Saves a copy
     * and refreshes the visible list unless a detail page is open.
     */
    private void toggleFavorite(PlaylistParser.Entry entry) {
        if (!favorites.remove(entry.url)) favorites.add(entry.url);
        prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        Toast.makeText(this, favorites.contains(entry.url) ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        if (detailEntry != null) return;
        // Home redraws shelves; search, live and library rerun the query from offset 0.
        if (tab == 0 && query.isEmpty()) renderShelves();
        else if (tab == 0 || tab == 1 || tab == 2) requestResults(0);
    }

    private void openContent(PlaylistParser.Entry entry) {
        openContent(entry, getCurrentFocus());
    }

    /**
     * Live entries play at once. Others record where they came from and the scroll offset, then
     * open details.
     */
    private void openContent(PlaylistParser.Entry entry, View source) {
        int kind = ContentKind.of(entry);
        if (kind == 3) {play(entry); return;}
        ScrollView browseScroll = body.findViewWithTag("tv_browse_scroll");
        detailScrollY = browseScroll == null ? 0 : browseScroll.getScrollY();
        detailFromSearch = searchScreen; detailFromHistory = historyScreen; detailOrigin = entry; detailFromHero = source != null && source == tvHero;
        details(entry);
    }

    void play(PlaylistParser.Entry entry) {play(entry, null);}

    /**
     * Checks the license, device block, provider series, profile and parental gate in that order.
     * Then it starts PlayerActivity with the entry data and a playback address built for the
     * output format.
     */
    private void play(PlaylistParser.Entry entry, Boolean seriesFinale) {
        if (!LicenseGate.canUse(this)) {LicenseGate.show(this); return;}
        if (prefs.getBoolean("device_banned", false)) {failed("Este aparelho foi bloqueado pela revenda."); return;}
        // Provider-backed series cannot play as one item, so they open details with their episode
        // list.
        if (FastCatalog.series(entry)) {details(entry); return;}
        if (!Profiles.allowed(prefs, entry)) {
            Toast.makeText(this, "Conteúdo indisponível no perfil Kids", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ParentalControl.allowed(this, entry)) {
            ParentalControl.gate(this, entry, () -> play(entry, seriesFinale));
            return;
        }
        // Remembered so returning to the live grid reselects this channel.
        if (ContentKind.of(entry) == 3) selectedChannel = entry;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("name", entry.name); intent.putExtra("group", entry.group); intent.putExtra("logo", entry.logo); intent.putExtra("url", entry.url); intent.putExtra("live", ContentKind.of(entry) == 3);
        intent.putExtra("playback_url", PlaybackOptions.address(entry.url, ContentKind.of(entry) == 3, streamOutput));
        if (seriesFinale != null) intent.putExtra("series_finale", seriesFinale.booleanValue());
        startActivity(intent);
        TvCinema.activityTransition(this);
    }

    /**
     * Builds the preview panel. It holds the native player or an ExoPlayer view by engine setting,
     * a logo overlay on top, title, loading and message lines, a hint and the guide host. A
     * previously selected channel is selected again.
     */
    private void addChannelInfo(LinearLayout parent, boolean sports) {
        parent.setBackground(TvCinema.panel(this, 18));
        PreviewFrame preview = new PreviewFrame(this, sports ? 0.24f : 0.38f);
        preview.setTag("live_preview_frame");
        FrameLayout previewArea = preview.video();
        if (PlaybackOptions.engine(prefs).equals("android")) {
            nativePreview = new NativePreview(this);
            previewArea.addView(nativePreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            previewView = (PlayerView) getLayoutInflater().inflate(R.layout.evsanix_preview, previewArea, false);
            previewView.setUseController(false); previewView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER); previewView.setShutterBackgroundColor(0xff000000); previewView.setFocusable(false);
            previewArea.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        channelInfoLogo = new ImageView(this); channelInfoLogo.setBackgroundColor(0xff000000); channelInfoLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewArea.addView(channelInfoLogo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview.setFocusable(true); preview.setFocusableInTouchMode(true);
        // Pointer hover moves focus to the preview, so OK and clicks act on it.
        preview.setOnHoverListener((view, event) -> {if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocus(); return false;});
        preview.setForeground(TvCinema.focusRing(this, 14));
        preview.setOnClickListener(view -> {if (selectedChannel != null) activateChannel(selectedChannel);});
        preview.setContentDescription("Prévia do canal · tela cheia");
        add(parent, previewTitle = EvsanixUi.text(this, "Selecione um canal", 21, EvsanixUi.WHITE, true), 4);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); previewParams.gravity = Gravity.CENTER_HORIZONTAL; previewParams.bottomMargin = EvsanixUi.dp(this, 8);
        parent.addView(preview, previewParams); previewLoading = NeonLoading.addTo(parent, "Conectando ao canal"); add(parent, previewMessage = EvsanixUi.text(this, "", 12, 0xffc7bacf, false), 6);
        add(parent, EvsanixUi.text(this, "OK abre a prévia. Pressione novamente para tela cheia.", 12, 0xffd4abff, false), 10); add(parent, epgHost = EvsanixUi.column(this), 0);
        if (selectedChannel != null) selectChannel(selectedChannel);
    }

    /**
     * Without the live info panel the channel plays directly; home live cards call openKind first,
     * which builds that panel.
     */
    private void selectChannel(PlaylistParser.Entry entry) {
        if (!Profiles.allowed(prefs, entry)) return;
        if (!ParentalControl.allowed(this, entry)) {
            ParentalControl.gate(this, entry, () -> selectChannel(entry));
            return;
        }
        if (channelInfoLogo == null) {play(entry); return;}
        selectedChannel = entry; previewTitle.setText(entry.name); previewMessage.setText(""); artwork.load(channelInfoLogo, entry.logo); loadEpg(entry); preparePreview(entry);
        // Redraws rows, so the highlight moves to the new selection.
        if (channels != null && channels.getAdapter() instanceof BaseAdapter) ((BaseAdapter) channels.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Starts an inline preview for a live entry with the native player or ExoPlayer. Callbacks are
     * tagged with the current previewSession, so those of a replaced preview return early. A
     * preview that starts playing is saved to watch history.
     */
    private void preparePreview(PlaylistParser.Entry entry) {
        if (!LicenseGate.canUse(this)) {LicenseGate.show(this); return;}
        if (!Profiles.allowed(prefs, entry)) return;
        if (!ParentalControl.allowed(this, entry)) {
            ParentalControl.gate(this, entry, () -> preparePreview(entry));
            return;
        }
        // releasePreview bumps previewSession, so the captured value belongs to this preview only.
        releasePreview(); long requestedPreview = previewSession;
        previewHistoryEntry = entry;
        previewLoading.setLoading(true); String address = PlaybackOptions.address(entry.url, true, streamOutput);
        if (nativePreview != null) {
            Map<String, String> nativeHeaders = new HashMap<>(NetworkClient.headers(address));
            // Overrides any User-Agent from NetworkClient headers with the fixed one.
            nativeHeaders.put("User-Agent", NAVIGATION_USER_AGENT);
            nativePreview.setOnPreparedListener(player -> {if (requestedPreview != previewSession) return; nativePreviewReady = true; nativePreview.start(); WatchHistory.save(prefs, entry, 0, 0, true, false);});
            nativePreview.setOnInfoListener((player, what, extra) -> {if (requestedPreview == previewSession && what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {channelInfoLogo.setVisibility(View.INVISIBLE); previewLoading.setLoading(false);} return false;});
            nativePreview.setOnErrorListener((player, what, extra) -> {if (requestedPreview == previewSession) {nativePreviewReady = false; previewLoading.setLoading(false); channelInfoLogo.setVisibility(View.VISIBLE); previewMessage.setText("O player Android não abriu a prévia. Pressione OK para tentar em tela cheia.");} return true;});
            nativePreview.setVideoURI(Uri.parse(address), nativeHeaders);
            return;
        }
        // With neither player view present there is nothing to load, so the spinner is stopped.
        if (previewView == null) {previewLoading.setLoading(false); return;}
        NetworkClient.initialize();
        OkHttpDataSource.Factory dataSource = new OkHttpDataSource.Factory(SecureDns.CLIENT).setUserAgent(NAVIGATION_USER_AGENT).setDefaultRequestProperties(NetworkClient.headers(address));
        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialise.
        previewPlayer = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setEnableDecoderFallback(true)).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSource)).build();
        previewView.setPlayer(previewPlayer); previewPlayer.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {if (requestedPreview != previewSession) return; channelInfoLogo.setVisibility(View.INVISIBLE); previewLoading.setLoading(false);}
            @Override public void onIsPlayingChanged(boolean isPlaying) {if (requestedPreview == previewSession && isPlaying) WatchHistory.save(prefs, entry, 0, 0, true, false);}
            @Override public void onPlaybackStateChanged(int state) {if (requestedPreview != previewSession) return; if (state == Player.STATE_BUFFERING) previewLoading.setLoading(true); if (state == Player.STATE_READY) {previewMessage.setText(""); previewLoading.setLoading(false);}}
            @Override public void onPlayerError(PlaybackException error) {if (requestedPreview != previewSession) return; channelInfoLogo.setVisibility(View.VISIBLE); previewLoading.setLoading(false); previewMessage.setText("A prévia está indisponível. Pressione OK novamente para abrir o canal em tela cheia.");}
        });
        // Plays as soon as it is ready; the first rendered frame hides the logo overlay.
        previewPlayer.setMediaItem(MediaItem.fromUri(address)); previewPlayer.prepare(); previewPlayer.setPlayWhenReady(true);
    }

    // Bumping the session makes callbacks of the previous preview ignore themselves.
    private void releasePreview() {previewSession++; if (channelInfoLogo != null) channelInfoLogo.setVisibility(View.VISIBLE); if (previewLoading != null) previewLoading.setLoading(false); if (nativePreview != null) {if (nativePreviewReady && nativePreview.isPlaying() && previewHistoryEntry != null) WatchHistory.save(prefs, previewHistoryEntry, 0, 0, true, false); nativePreview.stopPlayback(); nativePreviewReady = false;} if (previewPlayer != null) {if (previewHistoryEntry != null && previewPlayer.getPlaybackState() == Player.STATE_READY && previewPlayer.getPlayWhenReady()) WatchHistory.save(prefs, previewHistoryEntry, 0, 0, true, false); if (previewView != null) previewView.setPlayer(null); previewPlayer.release(); previewPlayer = null;} previewHistoryEntry = null;}

    /**
     * Lists the primary slot and, if stored, the backup slot. Clicking an empty or active slot
     * edits it, another slot switches to it, and a long press offers edit or remove.
     */
    private void showTvLists() {
        if (Profiles.kids(prefs)) { navigate(0); return; }
        releasePreview(); resetScreen(true); listsScreen = true; markMenuSelection(7);
        LinearLayout page = paddedColumn(28); scroll(body).addView(page);
        add(page, sectionTitle("Minhas listas"), 6);
        add(page, EvsanixUi.text(this, "A lista conectada a este aparelho.", 12, EvsanixUi.MUTED, false), 32);
        for (int index = 0; index < 2; index++) {
            final int target = index; final JSONObject source = TvSources.get(this, index);
            // Slot 0 always shows, as an add entry when empty. Slot 1 shows only when stored.
            if (source == null && index > 0) continue;
            LinearLayout row = paddedColumn(12); row.setBackground(EvsanixUi.round(this, EvsanixUi.CARD, 14, true));
            add(row, EvsanixUi.text(this, index == 0 ? "Minha Lista" : "Lista de reserva", 20, EvsanixUi.WHITE, true), 4);
            boolean active = source != null && index == TvSources.active(this);
            add(row, EvsanixUi.text(this, source == null ? "Adicionar acesso" : active ? "Ativa agora" : "Selecionar esta lista", 11, EvsanixUi.MUTED, false), 0);
            EvsanixUi.remoteTarget(row, 3); row.setTag((source == null ? "tv_list_add_" : "tv_list_use_") + index);
            row.setOnClickListener(view -> { if (source == null || active) editTvSource(target); else useTvSource(target, false); });
            row.setOnLongClickListener(view -> { new AlertDialog.Builder(this).setTitle("Minha lista").setItems(new String[]{"Editar acesso", "Remover lista"}, (dialog, choice) -> { if (choice == 0) editTvSource(target); else new AlertDialog.Builder(this).setTitle("Remover esta lista?").setMessage("O MAC do aparelho e seus perfis serão mantidos.").setPositiveButton("Remover", (confirm, value) -> { TvSources.remove(this, target); showTvLists(); }).setNegativeButton("Voltar", null).show(); }).show(); return true; });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(EvsanixUi.dp(this, Math.max(1, Math.min(420, getResources().getConfiguration().screenWidthDp - 125))), ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = EvsanixUi.dp(this, 10); page.addView(row, params);
        }
        // Reimports the active slot with refresh, or opens its editor when it is empty.
        gap(page, 20); TextView sync = EvsanixUi.button(this, "Sincronizar esta lista", true); sync.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); sync.setTag("tv_list_sync"); sync.setOnClickListener(view -> { int active = TvSources.active(this); if (TvSources.get(this, active) != null) useTvSource(active, true); else editTvSource(active); });
        page.addView(sync, new LinearLayout.LayoutParams(EvsanixUi.dp(this, Math.max(1, Math.min(420, getResources().getConfiguration().screenWidthDp - 125))), EvsanixUi.dp(this, 38)));
        TextView edit = EvsanixUi.text(this, "Editar acesso", 12, EvsanixUi.MUTED, false); edit.setPadding(0, EvsanixUi.dp(this, 12), 0, EvsanixUi.dp(this, 12)); EvsanixUi.remoteTarget(edit, 3); edit.setOnClickListener(view -> editTvSource(TvSources.active(this))); add(page, edit, 4);
        if (TvSources.get(this,1) == null) { TextView add = EvsanixUi.text(this, "Adicionar lista de reserva", 11, EvsanixUi.MUTED, false); EvsanixUi.remoteTarget(add, 3); add.setTag("tv_list_add_1"); add.setOnClickListener(view -> editTvSource(1)); add(page, add, 0); }
    }

    /**
     * Selects the slot and opens login prefilled with its code, or its dns when there is no code,
     * and its user. The password is left empty.
     */
    private void editTvSource(int index) { TvSources.target(this,index); JSONObject source=TvSources.get(this,index); showLogin(); serverField.setText(source==null?"":source.optString(source.optString("code").isEmpty()?"dns":"code")); userField.setText(source==null?"":source.optString("user")); passwordField.setText(""); }

    /**
     * Does nothing for an empty slot. A source with a code is resolved through resolveAndLoad.
     * Otherwise "access_code" is removed, so the catalogue reload in the legacy settings takes the
     * direct load(source) path instead of the code path. With refresh the import fetches the
     * catalogue again instead of reopening the stored one.
     */
    private void useTvSource(int index, boolean refresh) { JSONObject source=TvSources.get(this,index); if(source==null) return; TvSources.target(this,index); String code=source.optString("code"), user=source.optString("user"), password=source.optString("password"); if(!code.isEmpty()) resolveAndLoad(code,user,password,refresh); else { prefs.edit().remove("access_code").putString("access_user",user).putString("access_password",password).apply(); startImport(source.optString("address"),"Servidor","",user,password,refresh); } }

    /**
     * Kids profiles are sent home instead. Otherwise TvSettings fills a scrolling page and reports
     * actions back.
     */
    private void showSettings() {
        if (Profiles.kids(prefs)) { navigate(0); return; }
        // Actions reported by the TV settings screen
        resetScreen(true); scroll(body).addView(new TvSettings(this, prefs, appVersion(), this::onSettingsAction));
    }

    /**
     * Handles TvSettings actions. Most branches save or toggle a preference and rebuild settings
     * to show the new value; others open dialogs or other screens.
     */
    void onSettingsAction(String action) {
            if (action.startsWith("mode:")) { prefs.edit().putString("stream_mode", action.substring(5)).apply(); showSettings(); }
            else if (action.equals("pin")) ParentalControl.settings(this);
            else if (action.equals("adult")) {
                if (ParentalControl.sessionUnlocked(this)) { ParentalControl.lockSession(this); showSettings(); }
                else ParentalControl.unlockPrompt(this, this::showSettings);
            } else if (action.equals("performance")) { prefs.edit().putBoolean("tv_reduce_motion", !prefs.getBoolean("tv_reduce_motion", false)).apply(); showSettings(); }
            else if (action.equals("continue")) { PlaybackHistory.clear(prefs); showSettings(); }
            else if (action.equals("favorites")) new AlertDialog.Builder(this).setTitle("Limpar Favoritos?").setMessage("Remove todos os favoritos deste perfil.").setPositiveButton("Limpar", (d,w)->{favorites.clear(); prefs.edit().remove("favorites").apply(); showSettings();}).setNegativeButton("Voltar",null).show();
            else if (action.equals("list")) showTvLists();
            else if (action.equals("activate")) showActivation();
    }

    /**
     * Builds a long settings page: parental, profile, streaming mode, access data, playback,
     * source, search and history, accessibility, update, session and support sections.
     */
    private void showLegacySettings() {
        resetScreen(true); ScrollView scroll = scroll(body); LinearLayout page = paddedColumn(16); scroll.addView(page);
        add(page, EvsanixUi.text(this,"Ajustes",32,EvsanixUi.WHITE,true),20); section(page,"Controle parental");
        TextView pin = EvsanixUi.button(this,"Alterar senha parental • conteúdos 18+",false); add(page,pin,12); pin.setOnClickListener(v->ParentalControl.settings(this));
        LinearLayout profile = EvsanixUi.row(this); profile.setGravity(Gravity.CENTER_VERTICAL); profile.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12)); profile.setBackground(EvsanixUi.round(this,0xff211330,16,true));
        JSONObject active=Profiles.current(prefs); ImageView avatar=new RoundAvatar(this); avatar.setImageBitmap(ProfileActivity.imageFor(this,active)); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); GradientDrawable circle=new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(EvsanixUi.ACCENT); avatar.setBackground(circle); avatar.setClipToOutline(true); profile.addView(avatar,new LinearLayout.LayoutParams(EvsanixUi.dp(this,64),EvsanixUi.dp(this,64)));
        LinearLayout profileText=EvsanixUi.column(this); profileText.setPadding(EvsanixUi.dp(this,14),0,0,0); add(profileText,EvsanixUi.text(this,active.optString("name","Principal"),20,EvsanixUi.WHITE,true),4); add(profileText,EvsanixUi.text(this,"Trocar perfil",14,EvsanixUi.MUTED,false),0); profile.addView(profileText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); profile.setFocusable(true); profile.setContentDescription("Trocar perfil. Perfil atual: "+active.optString("name")); add(page,profile,12);
        // After a profile switch, per-profile preferences and favorites are reloaded before home
        // is rebuilt.
        profile.setOnClickListener(view->Profiles.choose(this,()->{releasePreview(); selectedChannel=null; detailEntry=null; prefs=Profiles.preferences(this); favorites=new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet())); tab=0; showExplore();}));
        TextView stream=EvsanixUi.button(this,"Transmissão • "+prefs.getString("stream_mode","Estabilidade"),false); add(page,stream,12); stream.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Modo de transmissão").setItems(new String[]{"Estabilidade","Antispoiler","Econômico"},(dialog,which)->{prefs.edit().putString("stream_mode",new String[]{"Estabilidade","Antispoiler","Econômico"}[which]).apply(); showSettings();}).show());
        settingSwitch(page,"Enviar diagnóstico de reprodução","telemetry",true); addNotices(page);
        // Access data is shown only after the current profile's gate passes.
        LinearLayout editor=panel(); brand(editor,false); add(editor,EvsanixUi.text(this,"MAC / ID do app: "+DeviceIdentity.id(this),16,EvsanixUi.WHITE,true),12); gap(editor,14); TextView show=EvsanixUi.button(this,"Mostrar dados do acesso",false); show.setOnClickListener(view->Profiles.gate(this,Profiles.current(Profiles.raw(this)),this::showAccessCredentials)); editor.addView(show); add(page,editor,22);

        section(page,"Reprodução"); LinearLayout play=panel();
        TextView engine=EvsanixUi.button(this,"Motor padrão  •  "+(PlaybackOptions.index(prefs)==0?"MisticPlay":PlaybackOptions.LABELS[PlaybackOptions.index(prefs)]),false); add(play,engine,12); engine.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Motor de reprodução").setSingleChoiceItems(PlaybackOptions.LABELS,PlaybackOptions.index(prefs),(dialog,choice)->{prefs.edit().putString("player_engine",PlaybackOptions.IDS[choice]).apply(); dialog.dismiss(); showSettings();}).setNegativeButton("Voltar",null).show());
        TextView format=EvsanixUi.button(this,"Formato do conteúdo  •  "+(streamOutput.equals("hls")?"HLS":"MPEG-TS"),false); add(play,format,12);
        format.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Formato do conteúdo").setSingleChoiceItems(new String[]{"MPEG-TS","HLS"},streamOutput.equals("hls")?1:0,(dialog,choice)->{streamOutput=choice==1?"hls":"mpegts"; prefs.edit().putString("stream_output",streamOutput).apply(); dialog.dismiss(); showSettings();}).setNegativeButton("Voltar",null).show());
        settingSwitch(play,"Iniciar reprodução automaticamente","autoplay",true);
        settingSwitch(play,"Retomar filmes e episódios","resume",true); add(play,EvsanixUi.text(this,"A reprodução acontece no MisticPlay. O formato selecionado se aplica a canais compatíveis na próxima reprodução.",12,EvsanixUi.MUTED,false),0); add(page,play,22);
        TextView sync=EvsanixUi.button(this,"Sincronizar configurações do painel",false); add(page,sync,12); sync.setOnClickListener(view->refreshConfig(true));
        TextView reloadNotices=EvsanixUi.button(this,"Verificar avisos do painel",false); add(page,reloadNotices,22); reloadNotices.setOnClickListener(view->{noticeChecked=0; refreshNotices();});

        section(page,"Fonte"); LinearLayout source=panel();
        settingsRow(source,"Tipo",prefs.getString("access_code","").isEmpty()?sourceType:"Código MisticPlay"); if(!prefs.getString("access_code","").isEmpty()) settingsRow(source,"Código",prefs.getString("access_code",""));
        // Refresh reimports by code when one is stored, otherwise from the current source.
        settingsRow(source,"Transporte",this.source.startsWith("https:")?"HTTPS":"HTTP"); TextView load=EvsanixUi.button(this,"Atualizar catálogo",false); add(source,load,10); load.setOnClickListener(view->{String code=prefs.getString("access_code",""); if(!code.isEmpty()) resolveAndLoad(code,prefs.getString("access_user",""),prefs.getString("access_password",""),true); else load(this.source,sourceType,true);});
        TextView change=EvsanixUi.button(this,"Alterar conexão",true); add(source,change,0); change.setOnClickListener(view->{loginMessage="";showLogin();}); add(page,source,22);

        section(page,"Busca e histórico"); LinearLayout search=panel();
        settingsRow(search,"Buscas recentes",Integer.toString(prefs.getStringSet("searches",Collections.emptySet()).size())); TextView clearSearch=EvsanixUi.button(this,"Limpar buscas recentes",false); add(search,clearSearch,10); clearSearch.setOnClickListener(view->{prefs.edit().remove("searches").apply(); showSettings();});
        settingsRow(search,"Em andamento",Integer.toString(PlaybackHistory.count(prefs))); TextView clearProgress=EvsanixUi.button(this,"Limpar progresso de reprodução",false); add(search,clearProgress,10); clearProgress.setOnClickListener(view->{PlaybackHistory.clear(prefs); showSettings();});
        settingsRow(search,"Favoritos",Integer.toString(favorites.size())); TextView clearFavorites=EvsanixUi.button(this,"Limpar favoritos",false); add(search,clearFavorites,0); clearFavorites.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Limpar favoritos?").setMessage("Remover todos os favoritos salvos neste aparelho.").setPositiveButton("Limpar",(dialog,choice)->{favorites.clear();prefs.edit().remove("favorites").apply();showSettings();}).setNegativeButton("Voltar",null).show()); add(page,search,22);

        section(page,"Acessibilidade"); LinearLayout access=panel(); settingsRow(access,"Tamanho do texto","Segue o sistema"); add(access,EvsanixUi.text(this,"Controles com área de toque ampla e descrições para o TalkBack. A navegação não usa animações.",13,EvsanixUi.MUTED,false),0); add(page,access,22);
        section(page,"Atualização do app"); TextView checkUpdate=EvsanixUi.button(this,"Verificar atualização",false); add(page,checkUpdate,20); checkUpdate.setOnClickListener(view->updates.check(true));
        section(page,"Dados e sessão"); LinearLayout data=panel(); add(data,EvsanixUi.text(this,"O acesso, os favoritos e o progresso ficam nos dados privados do MisticPlay neste aparelho.",13,EvsanixUi.MUTED,false),14); TextView disconnect=EvsanixUi.button(this,"Desconectar e apagar dados",false); disconnect.setTextColor(Color.rgb(255,133,133)); add(data,disconnect,0); disconnect.setOnClickListener(view->signOut()); add(page,data,22);
        // When no app opens the support link, its text is shown in a dialog.
        String support = prefs.getString("remote_support_url",""); if(!support.isEmpty()){ TextView openSupport=EvsanixUi.button(this,prefs.getString("remote_support_label","Suporte"),true); openSupport.setOnClickListener(view->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(support)));}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setTitle("Suporte").setMessage(support).setPositiveButton("Fechar",null).show();}}); add(page,openSupport,12); }
        TextView version=EvsanixUi.text(this,"MisticPlay • v"+appVersion(),12,EvsanixUi.MUTED,false); version.setGravity(Gravity.CENTER); add(page,version,12);
    }

    private void section(LinearLayout page, String title) { add(page,EvsanixUi.text(this,title,16,EvsanixUi.MUTED,true),12); }
    private void settingsRow(LinearLayout page, String name, String value) { LinearLayout row=EvsanixUi.row(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,EvsanixUi.dp(this,12),0,EvsanixUi.dp(this,12)); row.addView(EvsanixUi.text(this,name,15,EvsanixUi.WHITE,false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.addView(EvsanixUi.text(this,value,13,EvsanixUi.MUTED,false)); add(page,row,8); }
    /**
     * Switch bound to a boolean preference, saved on every change.
     */
    private void settingSwitch(LinearLayout page,String label,String key,boolean fallback){Switch item=new Switch(this); item.setText(label); item.setTextColor(EvsanixUi.WHITE); item.setTextSize(14); item.setMinHeight(EvsanixUi.dp(this,54)); item.setChecked(prefs.getBoolean(key,fallback)); item.setOnCheckedChangeListener((view,checked)->prefs.edit().putBoolean(key,checked).apply()); add(page,item,10);}

    /**
     * Stops both 30-second polls and pauses the hero while not in the foreground.
     */
    @Override protected void onPause() {
        if (tvHero != null) tvHero.pause();
        ui.removeCallbacks(activationPoll);
        if (updates != null) updates.onPause();
        ui.removeCallbacks(noticePoll);
        super.onPause();
    }
    /**
     * Detached while stopped. onStart reattaches with observeImport, which replays progress made
     * meanwhile.
     */
    @Override protected void onStop() {
        CatalogImportService.detach(importListener);
        observingImport = false;
        dismissStartup();
        releasePreview();
        super.onStop();
    }
    /**
     * Stops everything this activity started: overlays, dialog, hero, listener, updater, import
     * request, posted callbacks, preview, image loader and executors. It bumps generation so
     * worker posts still queued find themselves stale.
     */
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
        generation++;
        if (importControl != null) importControl.cancel();
        ui.removeCallbacksAndMessages(null);
        releasePreview();
        artwork.close();
        // shutdownNow interrupts running tasks and drops queued ones.
        worker.shutdownNow();
        searchWorker.shutdownNow();
        kidsWorker.shutdownNow();
        noticeWorker.shutdownNow();
        infoWorker.shutdownNow();
        super.onDestroy();
    }
    /**
     * Grid adapter over the shared pageItems list. Each call builds a new poster without reusing
     * convertView.
     */
    private final class PosterAdapter extends BaseAdapter {
        final List<PlaylistParser.Entry> entries;
        PosterAdapter(List<PlaylistParser.Entry> entries) { this.entries = entries; }
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            GridView view = (GridView) parent;
            int columns = Math.max(1, view.getNumColumns());
            // Width is the grid's column width with a 65 dp floor, and art height is 1.15 times
            // that; e.g. 145 dp gives 167 dp.
            int width = Math.max(EvsanixUi.dp(MainActivity.this, 65.0F), view.getColumnWidth());
            LinearLayout poster = poster(entries.get(position), width, Math.round(width * 1.15f));
            // Give the title the height of the tallest label in this row so the posters line up.
            int row = position - position % columns;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int titleHeight = 0;
            TextView title = (TextView) poster.getChildAt(1);
            CharSequence originalTitle = title.getText();
            for (int item = row; item < Math.min(row + columns, entries.size()); item++) {
                title.setText(posterLabel(entries.get(item)));
                title.measure(widthSpec, heightSpec);
                titleHeight = Math.max(titleHeight, title.getMeasuredHeight());
            }
            // The title is restored after being used to measure its neighbours' labels.
            title.setText(originalTitle);
            title.setMinHeight(titleHeight);
            return poster;
        }
    }
    /**
     * List adapter for live channels. Rows matching selectedChannel get the neon background;
     * selectChannel notifies this adapter when the selection moves.
     */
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
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            frame.addView(row);
            gap(frame, 5);
            frame.setContentDescription("Reproduzir " + entry.name);
            frame.setForeground(TvCinema.focusRing(MainActivity.this, 10));
            return frame;
        }
    }
    /**
     * Shows the stored code, user and password in a dialog. The password is read-only and masked
     * until toggled, and it is cleared on dismiss. The window gets FLAG_SECURE, which blocks
     * screenshots.
     */
    private void showAccessCredentials() {
        LinearLayout layout = EvsanixUi.column(this);
        layout.setPadding(EvsanixUi.dp(this, 24.0F), EvsanixUi.dp(this, 12.0F), EvsanixUi.dp(this, 24.0F),
                EvsanixUi.dp(this, 12.0F));
        add(layout, EvsanixUi.text(this, "Código usado: " + prefs.getString("access_code", "Não disponível"), 16,
                EvsanixUi.WHITE, false), 12);
        // Falls back to the xtream_user key, and the password to xtream_password, when the access
        // keys are absent.
        add(layout, EvsanixUi.text(this, "Usuário: " + prefs.getString("access_user",
                prefs.getString("xtream_user", "Não disponível")), 16, EvsanixUi.WHITE, false), 12);
        LinearLayout passwordRow = EvsanixUi.row(this);
        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setText(prefs.getString("access_password", prefs.getString("xtream_password", "")));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setKeyListener(null);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setContentDescription("Senha");
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout toggle = new FrameLayout(this);
        toggle.setFocusable(true);
        toggle.setBackground(EvsanixUi.round(this, 0xff21162e, 12, true));
        toggle.addView(new EvsanixUi.Icon(this, "eye", EvsanixUi.WHITE), new FrameLayout.LayoutParams(
                EvsanixUi.dp(this, 28.0F), EvsanixUi.dp(this, 28.0F), Gravity.CENTER));
        toggle.setLayoutParams(new LinearLayout.LayoutParams(EvsanixUi.dp(this, 52.0F), EvsanixUi.dp(this, 52.0F)));
        toggle.setContentDescription("Mostrar senha");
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
        dialog.setOnDismissListener(ignored -> password.setText(""));
        dialog.show();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    /**
     * After confirmation, clears parental state, source slots, this profile's preferences,
     * favorites and the in-memory session. Catalog files are deleted on worker, and then the login
     * form is shown.
     */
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
                    // Deletion runs on worker, after any work already queued there.
                    worker.execute(() -> {
                        File[] files = new File(getFilesDir(), "catalog").listFiles();
                        if (files != null) for (File file : files) file.delete();
                        catalog = null;
                    });
                    showLogin();
                }).setNegativeButton("Voltar", null).show();
    }

    /**
     * Reattaches to imports and restores the loading overlay. It reloads favorites, rebuilds
     * missing details or refreshes the visible list, refreshes notices, offers a pending refresh
     * and reselects the live preview.
     */
    @Override protected void onStart() { super.onStart();
        if (!restoringCache && (loading || (CatalogImportService.state != null
                && CatalogImportService.state.running))) observeImport();
        if (loading && contentLoading == null) {
            showContentLoading();
            if (restoringCache) contentLoading.status("Abrindo catálogo salvo no aparelho…");
        }
        // Favorites are re-read from preferences on every start.
        if (prefs != null) { favorites = new HashSet<>(
                        prefs.getStringSet("favorites", Collections.emptySet()));
            // Details are rebuilt when the detail stage is no longer in body.
            if (ready && detailEntry != null && body.findViewWithTag("tv_detail_stage") == null)
                    details(detailEntry);
            if (ready && !loading && detailEntry == null) {
                if (isHomeScreen()) renderShelves();
                else if (tab == 0 || tab == 1 || tab == 2) {
                    // The favorites library is always requested again, because the favorites set
                    // was just re-read.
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
        // The preview is released first because the screen about to be rebuilt creates a new
        // preview view.
        super.onConfigurationChanged(newConfig); releasePreview(); if (!loading && activationEntry) {
            showActivation(); return; } if (!ready && !loading && entryChoice) { showEntryChoice(); return; }
        if (!ready && !loading) {
            String server = serverField == null ? "" : serverField.getText().toString();
            String user = userField == null ? "" : userField.getText().toString();
            String password = passwordField == null ? "" : passwordField.getText().toString();
            // Typed login input, including the password, is copied into the rebuilt form.
            showLogin(); serverField.setText(server); userField.setText(user); passwordField.setText(password); return; }
        if (!ready || loading) return;
        // Keeps the grid selection and focus, so the rebuilt grid returns to the same item.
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
    /**
     * Applies an account pushed for this device. A block shows the blocked message, a null account
     * does nothing, and otherwise it builds a server address, stores the revision and starts a
     * refreshing import.
     */
    void applyManagedDevice(JSONObject account, boolean blocked, int revision) {
        if (isDestroyed()) return;
        if (blocked) { generation++; releasePreview(); failed("Este aparelho foi bloqueado ou a lista foi desativada pela revenda."); return; }
        if (account == null) return;
        // A missing server, user or password makes getString throw. The exception is swallowed, so
        // nothing is stored and no import starts. Without an access code it imports as a server.
        try { generation++; releasePreview(); String url = ConnectionConfig.xtream(account.getString("dns"),
                account.getString("user"), account.getString("password"), prefs.getString("stream_output", "hls"));
            prefs.edit().putInt("device_revision", revision).apply();
            startImport(url, "Servidor", account.optString("code"), account.getString("user"), account.getString("password"), true);
        } catch (Exception ignored) { }
    }

    /**
     * Each poll is removed before posting, so repeated resumes never leave two chains of the same
     * poll running.
     */
    @Override protected void onResume() { super.onResume(); LicenseGate.start(this, this::releasePreview);
        if (tvHero != null) tvHero.resume();
        ui.removeCallbacks(activationPoll);
        ui.post(activationPoll);
        if (updates != null) updates.onResume();
        ui.removeCallbacks(noticePoll);
        ui.post(noticePoll);
    }

    /**
     * Back priority: license gate, loading (moves the task back), splash, details, screens before
     * login back to the entry choice, activation or any non-home screen back home, else the
     * default.
     */
    @Override public void onBackPressed() {
        if (LicenseGate.handleBack(this)) return; if (loading) { moveTaskToBack(true); return; }
        if (startupSplash != null) { dismissStartup(); return; } if (detailEntry != null) { closeDetails(); return; }
        if (!ready && !entryChoice) { showEntryChoice(); return; } if (ready && activationEntry) { activationEntry = false;
            navigate(0); return; } if (ready && (tab != 0 || searchScreen || listsScreen || historyScreen)) {
            navigate(0); return; } super.onBackPressed(); }
}
