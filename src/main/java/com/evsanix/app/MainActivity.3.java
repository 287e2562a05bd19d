package com.evsanix.app;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import org.json.JSONObject;

/**
 * Single activity that rebuilds its screens inside body; the boolean flags record which screen is
 * up and whether a catalog is loaded (ready) or being imported (loading).
 */
public final class MainActivity extends FragmentActivity {
    /**
     * Minimum gap between automatic remote config checks, measured on SystemClock.elapsedRealtime.
     */
    private static final long CONFIG_CHECK_INTERVAL = 60_000L;

    private final Handler ui = new Handler(Looper.getMainLooper());

    private LinearLayout body;
    private TextView loginStatus;
    private TextView enter;
    private TextView cancel;
    private TextView noticeBanner;
    private LinearLayout noticeHost;
    private EditText serverField;
    private EditText userField;
    private EditText passwordField;
    private LinearLayout resultsBox;
    private TextView resultsStatus;
    private NeonLoading searchProgress;
    private ContentLoading contentLoading;
    private SharedPreferences prefs;
    private CatalogStore catalog;
    private CatalogStore.Overview overview;
    private PlaylistParser.Entry detailEntry;
    private NetworkClient.RequestControl importControl;
    private String category;
    private String collection;
    private int tab;

    private boolean ready;
    private boolean loading;
    private boolean searchScreen;
    private boolean listsScreen;
    private boolean historyScreen;
    private boolean entryChoice;
    private boolean activationEntry;
    private boolean onlyFavorites;
    private boolean restoringCache;
    /**
     * Notice and config fetches share this one thread, so they run one after another, off the main
     * thread. Their results are posted back through ui.
     */
    private final ExecutorService noticeWorker = Executors.newSingleThreadExecutor();
    private List<NoticeClient.Notice> notices = Collections.emptyList();
    private String noticeCode = "";
    private long noticeChecked;
    private boolean noticeFetching;
    private boolean configPrompted;
    private String streamOutput = "mpegts";
    private String pendingCode = "";
    private String pendingUser = "";
    private String pendingPassword = "";
    private String query = "";
    private String source = "";
    private String sourceType = "Playlist M3U";
    /**
     * Id of the last finished import already applied. It lets importChanged ignore a repeated
     * delivery of the same finished state.
     */
    private long appliedImport;
    private boolean observingImport;
    private String loginMessage = "";
    /**
     * Held in one field so the same listener instance is passed to CatalogImportService.observe.
     */
    private final CatalogImportService.Listener importListener = this::importChanged;

    /**
     * Needs a loaded catalog; without one it falls back to the login screen. It clears detail,
     * collection, category, favorites filter and tab before building, so search always starts from
     * a neutral browse state.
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
        resultsStatus = EvsanixUi.text(this, "Comece a digitar para ver resultados.", 12, -3687729, false);
        add(screen, resultsStatus, 10);
        resultsBox = EvsanixUi.column(this);
        screen.addView(resultsBox);
        field.requestFocus();
        if (showKeyboard) {
            // Posted so the keyboard is requested after the field is laid out; showSearchKeyboard
            // drops the request if the screen changed in the meantime.
            field.post(() -> showSearchKeyboard(field));
        }
        // An empty initial query shows only the hint text, with no request.
        if (!initialQuery.isEmpty()) requestResults(0);
    }

    private void showSearchKeyboard(EditText field) {
        // Only opens the keyboard while this exact search field is still on screen and focused.
        if (!searchScreen || body.findViewWithTag("tv_search_input") != field
                || !field.isAttachedToWindow() || !field.hasFocus()) return;
        WindowCompat.getInsetsController(getWindow(), field)
                .show(WindowInsetsCompat.Type.ime());
    }

    /**
     * Clears ready and loading before showLogin, so the form is rendered in its idle state rather
     * than the "connecting" state.
     */
    void showLicenseLogin() {
        LicenseGate.allowSetup(this);
        ready = false;
        loading = false;
        releasePreview();
        showLogin();
    }

    /**
     * Rebuilds the whole login screen. Columns sit side by side at 640dp width or more, and
     * spacing shrinks below 470dp height. Server and user fields prefer the values of the last
     * attempt (pending*) over the saved ones; the password is never prefilled.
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
        TextView value = EvsanixUi.text(this, "Acesse seu catálogo",
                comfortable ? 29 : 23, EvsanixUi.WHITE, true);
        value.setGravity(Gravity.CENTER); add(left, value, 8);
        TextView caption = EvsanixUi.text(this,
                "Conecte sua fonte para reunir canais, filmes e séries no mesmo lugar.",
                14, -3687729, false);
        caption.setGravity(Gravity.CENTER); add(left, caption, 10);
        TextView versionLabel = EvsanixUi.text(this,
                "DemoPlay • v" + appVersion(), 11, -3687729, false);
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
                12, -3687729, false);
        add(box, note, comfortable ? 12 : 8);
        // While loading, the status reflects the import type; otherwise it shows the last failure
        // message, and it is hidden when there is neither.
        loginStatus = EvsanixUi.text(this, loading ? (sourceType.equals("Servidor")
                ? "Validando acesso no servidor…" : "Recebendo a playlist…") : loginMessage,
                13, -3687729, false);
        loginStatus.setVisibility(loading || !loginMessage.isEmpty()
                ? View.VISIBLE : View.GONE);
        add(box, loginStatus, 8);
        enter = EvsanixUi.button(this, loading ? "Conectando…" : "▶  ENTRAR NO PLAYER", true);
        enter.setEnabled(!loading);
        enter.setAlpha(loading ? 0.55f : 1f);
        add(box, enter, 0);
        enter.setOnClickListener(clicked -> connect());
        cancel = EvsanixUi.button(this, "Cancelar carregamento", false);
        cancel.setVisibility(loading ? View.VISIBLE : View.GONE);
        add(box, cancel, 0);
        cancel.setOnClickListener(clicked -> cancelContentLoading());
        wireLoginFocus();
    }

    /**
     * Ids are generated on every call because showLogin creates new views each time. D-pad focus
     * then moves down and up through server, user, password and the enter button.
     */
    private void wireLoginFocus() {
        View[] order = {serverField, userField, passwordField, enter};
        for (View view : order) view.setId(View.generateViewId());
        for (int i = 1; i < order.length; i++) {
            order[i - 1].setNextFocusDownId(order[i].getId());
            order[i].setNextFocusUpId(order[i - 1].getId());
        }
    }

    private EditText field(LinearLayout box, String title, String hint, int type,
                           boolean compact) {
        TextView label = EvsanixUi.text(this, title, 12, -3687729, true);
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
            if (!first.matches("(?i)^https?://.*")) first = CodeResolver.normalize(first);
            String user = userField.getText().toString().trim();
            String password = passwordField.getText().toString();
            if (user.isEmpty() || password.isEmpty()) {
                throw new IllegalArgumentException("Preencha usuário e senha.");
            }
            // The access mode is stored as "direct" for a URL and "partner" for a code, and
            // earlier activation entries are dropped.
            prefs.edit().putString("license_access_mode",
                    first.matches("(?i)^https?://.*") ? "direct" : "partner")
                    .remove("activation_account").remove("activation_attempt_account")
                    .apply();
            passwordField.setText("");
            if (first.matches("(?i)^https?://.*")) {
                first = ConnectionConfig.xtream(first, user, password,
                        prefs.getString("stream_output", "mpegts"));
                // A direct URL login drops any saved access code, so later notice and config
                // lookups run without one.
                prefs.edit().remove("access_code").putString("access_user", user)
                        .putString("access_password", password).apply();
                startImport(first, "Servidor", "", user, password, false);
            } else {
                resolveAndLoad(first, user, password);
            }
        } catch (IllegalArgumentException invalid) {
            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.setText(invalid.getMessage());
        }
    }

    private void resolveAndLoad(String code, String user, String password) {
        resolveAndLoad(code, user, password, false);
    }

    /**
     * Keeps the attempted code and credentials so showLogin can refill the form if the import
     * fails; the password is cleared once an import succeeds.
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
     * Marks the activity as loading and shows the progress screen before the service starts, so
     * the first progress update finds contentLoading ready.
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
     * The listener is registered only once; on later imports the current state is replayed
     * directly, since the listener is already attached.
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
     * Progress updates are applied only while no catalog is shown or a load is in progress, so a
     * running import does not replace a catalog already on screen.
     */
    private void importChanged(CatalogImportService.State state) {
        if (isDestroyed()) return;
        if (state.running) {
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
        // The shared state is cleared only if it is still this one, so a newer import's state is
        // kept.
        if (CatalogImportService.state == state) CatalogImportService.state = null;
        if (state.error != null) {
            failed(state.error);
            return;
        }
        // On success the stream output is re-read, browsing state is reset to the first tab, and
        // the validated source is recorded before the home screen, notices and name prompt follow.
        streamOutput = prefs.getString("stream_output", streamOutput);
        catalog = state.catalog;
        overview = state.overview;
        source = state.address;
        sourceType = state.type;
        ready = true;
        loading = false;
        pendingPassword = "";
        tab = 0;
        query = "";
        category = null;
        TvSources.rememberValidated(this, source, sourceType,
                prefs.getString("access_code", ""));
        showExplore();
        refreshNotices();
        showNamePrompt();
    }

    /**
     * showLogin rebuilds the views first, so the retry label and button state below apply to the
     * new views. loginMessage keeps the error for any later rebuild of the login screen.
     */
    private void failed(String message) {
        loading = false;
        ready = false;
        restoringCache = false;
        importControl = null;
        loginMessage = message;
        showLogin();
        loginStatus.setVisibility(View.VISIBLE);
        loginStatus.setText(message);
        enter.setEnabled(true);
        enter.setAlpha(1f);
        enter.setText("TENTAR NOVAMENTE");
        cancel.setVisibility(View.GONE);
    }

    /**
     * Order matters: SocketException, UnknownHostException, InterruptedIOException and
     * SSLException are all IOException subclasses, so they must be checked before the generic
     * storage/network message.
     */
    private String localError(Exception reason) {
        if (reason instanceof NetworkClient.Failure
                || reason instanceof IllegalArgumentException) {
            return reason.getMessage();
        }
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

    private long configChecked;
    private boolean configFetching;

    /**
     * Automatic calls are skipped within CONFIG_CHECK_INTERVAL of the last successful apply;
     * manual calls skip only while a fetch is running. The access code is captured up front, and a
     * result is dropped if the code changed or the activity was destroyed before it arrived.
     */
    private void refreshConfig(boolean manualRefresh) {
        long now = SystemClock.elapsedRealtime();
        // Automatic checks run at most once per interval; manual ones always run.
        if (configFetching || (!manualRefresh && configChecked > 0
                && now - configChecked < CONFIG_CHECK_INTERVAL)) return;
        configFetching = true;
        String expectedCode = prefs.getString("access_code", "");
        noticeWorker.execute(() -> {
            try {
                JSONObject remote = RemoteConfig.fetcher.fetch(expectedCode);
                ui.post(() -> {
                    // The fetching flag is cleared on every path, including a dropped result, so
                    // later checks are not blocked.
                    configFetching = false;
                    if (isDestroyed()
                            || !expectedCode.equals(prefs.getString("access_code", ""))) return;
                    try {
                        String previous = prefs.getString("remote_revision", "");
                        RemoteConfig.apply(this, expectedCode, remote);
                        if (manualRefresh) {
                            android.widget.Toast.makeText(this,
                                    "Configurações sincronizadas.",
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                        // Set only after a successful apply, so a failed attempt does not delay
                        // the next automatic check.
                        configChecked = SystemClock.elapsedRealtime();
                        streamOutput = prefs.getString(
                                "stream_output", streamOutput);
                        // Screens are re-rendered only when the stored revision changed: the home
                        // shelves, or settings when tab 3 is shown with no overlay screen on top.
                        boolean changed = !previous.equals(prefs.getString("remote_revision", ""));
                        if (changed && ready && !loading) {
                            if (isHomeScreen()) renderShelves();
                            else if (tab == 3 && !listsScreen && !historyScreen
                                    && detailEntry == null && !activationEntry) {
                                showSettings();
                            }
                        }
                        offerCatalogRefresh();
                    } catch (IOException invalid) {
                        if (manualRefresh) {
                            android.widget.Toast.makeText(this,
                                    "Não foi possível sincronizar. As opções salvas foram mantidas.",
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (IOException ignored) {
                ui.post(() -> {
                    configFetching = false;
                    if (manualRefresh && !isDestroyed()) {
                        android.widget.Toast.makeText(this,
                                "Não foi possível sincronizar. Confira a conexão.",
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Asks at most once while configPrompted is set, and only with a loaded catalog. The pending
     * flag is cleared only by "Atualizar agora", so choosing "Depois" leaves the refresh pending.
     */
    private void offerCatalogRefresh() {
        if (!ready || loading || configPrompted
                || !prefs.getBoolean("remote_refresh_pending", false)
                || isFinishing() || isDestroyed()) return;
        configPrompted = true;
        new android.app.AlertDialog.Builder(this)
                .setTitle("Atualização do catálogo disponível")
                .setMessage("Seu administrador solicitou uma atualização da lista. "
                        + "Seu histórico e favoritos serão mantidos.")
                .setPositiveButton("Atualizar agora", (dialog, which) -> {
                    prefs.edit().putBoolean("remote_refresh_pending", false).apply();
                    String code = prefs.getString("access_code", "");
                    // Without an access code the current source is reloaded; otherwise the code is
                    // resolved again with the saved credentials.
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

    private void addNotices(LinearLayout screen) {
        noticeHost = EvsanixUi.column(this);
        screen.addView(noticeHost);
        renderNotices();
    }

    /**
     * Fills two places: the banner shows the first undismissed notice, and noticeHost lists every
     * undismissed one. Nothing is shown unless the notices were fetched for the current access
     * code. Dismissing re-renders both.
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
                        new android.app.AlertDialog.Builder(this)
                                .setTitle(item.title)
                                .setView(scroll)
                                .setPositiveButton("Li e fechar", (dialog, which) -> {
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
     * Calls with the same code are throttled to one fetch per 30 seconds, while a changed code
     * fetches at once. Only one fetch runs at a time, and a call made during a fetch is dropped.
     */
    private void refreshNotices() {
        String code = prefs.getString("access_code", "");
        long now = SystemClock.elapsedRealtime();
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
                    // The fetch time, list and cache are updated only on success; after a failure,
                    // noticeChecked is unchanged, so the next call can retry right away.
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

}
