package com.evsanix.app;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
  /**
   * Three single-thread executors, so kids loading and search work never queue behind general
   * catalog work.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService kidsWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final PosterLoader artwork = new PosterLoader();
  private TvHero tvHero;
  private SharedPreferences prefs;
  private CatalogStore catalog;
  private Set<String> favorites;
  private CatalogStore.Overview overview;
  private ProviderInfo providerInfo;
  private PlaylistParser.Entry detailEntry;
  private boolean activationEntry;
  private boolean historyScreen;
  private boolean searchScreen;
  private boolean listsScreen;
  private LinearLayout body;
  private NeonLoading searchProgress;
  private LinearLayout resultsBox;
  private TextView resultsStatus;
  private Future<?> kidsTask;

  private int tab;
  private boolean ready;
  private String query = "";
  private String source = "";

  private LinearLayout homeUtilities() {
    LinearLayout row = EvsanixUi.row(this);
    row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    int[] icons = { 6, 13, 10 };
    for (int icon : icons) {
      LinearLayout utility = navigationItem(icon, false, false);
      utility.setGravity(Gravity.CENTER);
      utility.setPadding(0, 0, 0, 0);
      utility.setBackground(EvsanixUi.round(this, 0xb2241b32, 24, true));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          EvsanixUi.dp(this, 34), EvsanixUi.dp(this, 34));
      params.leftMargin = EvsanixUi.dp(this, 9);
      row.addView(utility, params);
    }
    TextClock clock = new TextClock(this);
    // Both formats are set to the same pattern, so the clock shows 24-hour time whatever the
    // system setting.
    clock.setFormat12Hour("HH:mm");
    clock.setFormat24Hour("HH:mm");
    clock.setTextColor(EvsanixUi.WHITE);
    clock.setTextSize(14);
    clock.setPadding(EvsanixUi.dp(this, 14), 0, EvsanixUi.dp(this, 4), 0);
    row.addView(clock);
    return row;
  }

  /**
   * Home means the first tab with no query and no search, history, lists, detail or activation
   * screen open.
   */
  private boolean isHomeScreen() {
    return tab == 0 && query.isEmpty() && !searchScreen && !historyScreen
        && !listsScreen && detailEntry == null && !activationEntry;
  }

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
    // Collects at most 5 hero entries in shelf order, skipping kind 3, entries the profile does
    // not allow, adult entries and repeated URLs.
    List<PlaylistParser.Entry> featured = new ArrayList<>();
    Set<String> selected = new HashSet<>();
    for (CatalogStore.Shelf shelf : overview.shelves) {
      for (PlaylistParser.Entry entry : shelf.items) {
        // selected.add runs last, so a URL is only marked as used once the entry passed every
        // other filter.
        if (featured.size() < 5 && ContentKind.of(entry) != 3
            && Profiles.allowed(prefs, entry) && !ParentalControl.adult(entry)
            && selected.add(entry.url)) {
          featured.add(entry);
        }
      }
    }
    if (!featured.isEmpty()) {
      tvHero = new TvHero(this, featured, artwork,
          this::openFeatured, this::openFeaturedAlt, this::isFavorite, this::play);
      // Details are looked up against the source that was active when the hero was built.
      String lookupSource = source;
      tvHero.setArtworkResolver(entry -> featuredDetails(lookupSource, entry));
      tvHero.setTag("tv_featured");
      // Example: screenHeightDp 720 gives round(342.0) = 342 dp; small screens never go below 245
      // dp.
      int maxHeight = Math.max(245, Math.round(getResources().getConfiguration().screenHeightDp * 0.475f));
      LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
          -1, EvsanixUi.dp(this, maxHeight));
      heroParams.bottomMargin = EvsanixUi.dp(this, 3);
      FrameLayout hero = new FrameLayout(this);
      hero.addView(tvHero, new FrameLayout.LayoutParams(-1, -1));
      FrameLayout.LayoutParams utilityParams = new FrameLayout.LayoutParams(
          -2, -2, Gravity.TOP | Gravity.END);
      utilityParams.setMargins(0, EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 10), 0);
      hero.addView(homeUtilities(), utilityParams);
      column.addView(hero, heroParams);
    }
    // With no hero to overlay, the utility row goes at the top of the column instead.
    if (featured.isEmpty()) add(column, homeUtilities(), 8);
    // Shortcuts stack vertically below 680 dp of width and share one row otherwise.
    LinearLayout actions = getResources().getConfiguration().screenWidthDp < 680
        ? EvsanixUi.column(this) : EvsanixUi.row(this);
    addHomeShortcut(actions, "Lançamentos", "Novidades do catálogo", "movie", this::openReleases);
    addHomeShortcut(actions, "Em alta", "Filmes e séries em destaque", "bolt",
        () -> Discovery.load(this, prefs, "trending", this::searchDiscovery));
    if (prefs.getBoolean("remote_show_continue", true)) addHomeShortcut(actions,
        "Continue assistindo", "Retome de onde parou", "play", () -> {
          // Works only while the continue shelf is on screen under this tag; its first child takes
          // focus.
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
    // Shelves are built only for a blank query; resultsBox is left empty otherwise.
    if (query.trim().isEmpty()) renderShelves();
    // Added after resultsBox, so the shortcuts sit below the shelves.
    add(column, actions, 16);
    gap(column, 16);
  }

  private void openFeatured(PlaylistParser.Entry entry) {
    openContent(entry, tvHero);
  }

  private void openFeaturedAlt(PlaylistParser.Entry entry) {
    openContent(entry, tvHero);
  }

  private boolean isFavorite(PlaylistParser.Entry entry) {
    return favorites.contains(entry.url);
  }

  /**
   * An IOException becomes null, so the hero gets no details for that entry instead of an error.
   */
  private ProviderInfo.Details featuredDetails(String lookupSource, PlaylistParser.Entry entry) {
    try {
      return providerInfo.details(lookupSource, entry);
    } catch (IOException ignored) {
      return null;
    }
  }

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
    option.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    EvsanixUi.remoteTarget(option, 12);
    option.setContentDescription(title);
    option.setOnClickListener(ignored -> action.run());
    boolean column = container.getOrientation() == LinearLayout.VERTICAL;
    option.setMinimumHeight(EvsanixUi.dp(this, 56));
    LinearLayout.LayoutParams params = column
        ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 1);
    // A vertical stack gets a bottom gap; in a row only entries after the first get a left gap.
    if (column) {
      params.bottomMargin = EvsanixUi.dp(this, 7);
    } else if (container.getChildCount() > 0) {
      params.leftMargin = EvsanixUi.dp(this, 10);
    }
    container.addView(option, params);
  }

  private void openReleases() {
    // Opens the first visible, profile-safe kind 1 category whose key contains one of these words;
    // order follows overview.categories(1).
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
    // Without a match, kind 1 opens with no category and the user is told why.
    openKind(1, null);
    Toast.makeText(this, "Seu provedor não separou uma categoria de lançamentos.",
        Toast.LENGTH_SHORT).show();
  }

  private String appVersion() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return info.versionName;
    } catch (PackageManager.NameNotFoundException error) {
      // An empty string stands for an unknown version.
      return "";
    }
  }

  private void renderShelves() {
    // resultsBox only exists once showExplore has built it.
    if (resultsBox == null) return;
    resultsBox.removeAllViews();
    resultsBox.setPadding(EvsanixUi.dp(this, 16), 0, EvsanixUi.dp(this, 12), 0);
    // Order on screen: kids section, non-live row, live row, continue shelf, discovery.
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

  private void renderHomeRow(boolean live) {
    // Keyed by URL, so duplicates across shelves appear once and first-seen order is kept; capped
    // at 6.
    Map<String, PlaylistParser.Entry> chosen = new LinkedHashMap<>();
    for (CatalogStore.Shelf shelf : overview.shelves) {
      // Kind 3 shelves feed only the live row, all others only the non-live row.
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
    // Cards per row by width: 840 dp or more gives 6, 600 dp or more gives 4, otherwise 2.
    int visible = width >= 840 ? 6 : width >= 600 ? 4 : 2;
    int requestedHeight = live ? 40 : 60;
    float heightShare = live ? 0.083f : 0.134f;
    // Example: screenHeightDp 720 gives round(96.48) = 96 dp for posters and round(59.76) = 60 dp
    // for live cards; 60 and 40 are the floors.
    int posterHeight = Math.max(requestedHeight,
        Math.round(getResources().getConfiguration().screenHeightDp * heightShare));
    int index = 0;
    for (PlaylistParser.Entry entry : chosen.values()) {
      if (index == visible) break;
      LinearLayout card = EvsanixUi.column(this);
      FrameLayout image = artwork(entry, EvsanixUi.dp(this, posterHeight));
      // The last child of the artwork frame is taken to be the ImageView; live logos get inner
      // padding.
      if (live) {
        ((ImageView) image.getChildAt(image.getChildCount() - 1)).setPadding(
            EvsanixUi.dp(this, 7), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 7),
            EvsanixUi.dp(this, 4));
        // Channels without a logo show their cleaned name in place of the image.
        if (entry.logo == null || entry.logo.isEmpty()) {
          image.removeAllViews();
          TextView channelName = EvsanixUi.text(this, ChannelQuality.name(entry.name),
              13, EvsanixUi.WHITE, true);
          channelName.setGravity(Gravity.CENTER);
          image.addView(channelName, new FrameLayout.LayoutParams(-1, -1));
        }
      }
      card.addView(image);
      // index stays below visible, at most 6, so it never runs past these six colors.
      int[] color = { 0xff6020a0, 0xff192353, 0xff651e34, 0xff40204f,
          0xff123451, 0xff172862 };
      card.setBackground(TvCinema.gradient(GradientDrawable.Orientation.TL_BR, 8, this,
          color[index], 0xff141024));
      image.setBackgroundColor(0x00000000);
      card.setClipToOutline(true);
      card.setTag(contentTag(entry));
      card.setContentDescription(entry.name);
      card.setForeground(TvCinema.posterEdge(this, 8));
      EvsanixUi.remoteTarget(card, 8);
      TvCinema.cardFocus(card);
      card.setOnClickListener(ignored -> {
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

  private void addHomeCard(LinearLayout row, View card, int visible) {
    // The weight sum equals the slot count, so a short row keeps each card at 1/visible of the
    // width; two cards in a 6-slot row take a third of it together.
    row.setWeightSum(visible);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
    if (row.getChildCount() > 0) params.leftMargin = EvsanixUi.dp(this, 7);
    row.addView(card, params);
  }

  private void addKidsHome() {
    // cancel(true) interrupts the previous load; the loop checks the flag between kinds.
    if (kidsTask != null) kidsTask.cancel(true);
    LinearLayout section = EvsanixUi.column(this);
    add(resultsBox, section, 0);
    // Profile and catalog are captured so results from a stale request are dropped in
    // currentKidsHost.
    String requestedProfile = Profiles.id(prefs);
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
          if (Thread.currentThread().isInterrupted()) return;
          CatalogStore.Page typePage = requestedCatalog.kidsPage(null, "", null, null, 0L, kind);
          // Summed over all kinds; the "nothing found" text appears only when every total is zero.
          identified += typePage.total;
          ui.post(() -> {
            // Kinds with no entries add no heading or strip.
            if (!currentKidsHost(section, requestedProfile, requestedCatalog)
                || typePage.total == 0) return;
            add(section, EvsanixUi.text(this, ContentKind.title(kind) + " infantis",
                20, EvsanixUi.WHITE, true), 12);
            HorizontalScrollView strip = new HorizontalScrollView(this);
            LinearLayout items = EvsanixUi.row(this);
            // Each strip shows at most the first 10 entries; kind 3 uses shorter posters.
            for (PlaylistParser.Entry entry : typePage.entries.subList(
                0, Math.min(10, typePage.entries.size()))) {
              LinearLayout poster = poster(entry, EvsanixUi.dp(this, 142),
                  EvsanixUi.dp(this, kind == 3 ? 96 : 205));
              LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                  EvsanixUi.dp(this, 142), -2);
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
        // An interrupted task ends silently instead of showing an error for a cancelled load.
        if (Thread.currentThread().isInterrupted()) return;
        ui.post(() -> {
          if (!currentKidsHost(section, requestedProfile, requestedCatalog)) return;
          loading.setLoading(false);
          emptyText.setText("Não foi possível abrir o catálogo infantil. "
              + localError(error));
          TextView retry = EvsanixUi.button(this, "Tentar novamente", false);
          // Retry rebuilds every shelf, which also cancels any running kids task.
          retry.setOnClickListener(ignored -> renderShelves());
          add(section, retry, 12);
        });
      }
    });
  }

  private boolean currentKidsHost(LinearLayout section, String requestedProfile,
      CatalogStore requestedCatalog) {
    // Results apply only if the activity is alive, the section is still attached (renderShelves
    // detaches it), the catalog instance is unchanged and the same kids profile is active.
    return !isDestroyed() && section.getParent() == resultsBox
        && catalog == requestedCatalog && Profiles.kids(prefs)
        && requestedProfile.equals(Profiles.id(prefs));
  }

  private void addRecommendationShelf() {
    Set<String> completed = new HashSet<>();
    WatchHistory.Item basis = null;
    // Completed identities are gathered from every non-live item, including items after the seed.
    for (WatchHistory.Item item : WatchHistory.all(prefs)) {
      if (item.live) continue;
      if (item.completed) completed.add(Recommendations.identity(item.entry));
      // The seed is the first allowed item that is completed or has a position of at least 60_000.
      if (basis == null && (item.completed || item.position >= 60_000)
          && Profiles.allowed(prefs, item.entry)) basis = item;
    }
    if (basis == null) return;
    PlaylistParser.Entry seed = basis.entry;
    LinearLayout section = EvsanixUi.column(this);
    add(resultsBox, section, 0);
    // Captured so results fetched for an earlier source are discarded.
    String requestedSource = source;
    worker.execute(() -> {
      try {
        List<PlaylistParser.Entry> result = Recommendations.select(
            seed, catalog.recommendationCandidates(seed), completed,
            providerInfo.recommendationMetadata(requestedSource), 8);
        ui.post(() -> {
          // A section detached by a later renderShelves, or an empty result, leaves nothing on
          // screen.
          if (isDestroyed() || !requestedSource.equals(source)
              || section.getParent() != resultsBox || result.isEmpty()) return;
          add(section, EvsanixUi.text(this, "Porque você assistiu "
              + SeriesEpisode.of(seed.name).title, 19, EvsanixUi.WHITE, true), 12);
          HorizontalScrollView strip = new HorizontalScrollView(this);
          strip.setHorizontalScrollBarEnabled(false);
          LinearLayout items = EvsanixUi.row(this);
          for (PlaylistParser.Entry entry : result) {
            // Allowance is checked again when drawing, against the profile active at that moment.
            if (!Profiles.allowed(prefs, entry)) continue;
            LinearLayout poster = poster(entry, EvsanixUi.dp(this, 142), EvsanixUi.dp(this, 205));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                EvsanixUi.dp(this, 142), -2);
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

}
