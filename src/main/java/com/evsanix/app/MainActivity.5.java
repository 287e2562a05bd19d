package com.evsanix.app;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private SharedPreferences prefs;
    private CatalogStore catalog;

    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final PosterLoader artwork = new PosterLoader();

    private LinearLayout body;
    private LinearLayout resultsBox;

    private ListView channels;

    private int tab;
    private int libraryKind = 1;


    private String category;
    private String collection;
    private String query = "";
    private boolean onlyFavorites;
    private PlaylistParser.Entry selectedChannel;
    private PlaylistParser.Entry previewHistoryEntry;
    private PlaylistParser.Entry detailEntry;
    private boolean historyScreen;
    private int restoreCatalogPosition;
    private boolean restoreGridFocus;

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
                art.addView(new CollectionArt(this, id.equals("football")), new FrameLayout.LayoutParams(-1, -1));
            } else {
                ImageView logo = new ImageView(this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setPadding(EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12));
                // Any collection id not matched here falls through to the hbo logo.
                logo.setImageResource(id.equals("netflix") ? R.drawable.collection_netflix
                        : id.equals("globoplay") ? R.drawable.collection_globoplay
                        : id.equals("disney") ? R.drawable.collection_disney : R.drawable.collection_hbo);
                art.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            }
            card.addView(art, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 76)));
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
                    EvsanixUi.dp(this, id.equals("football") ? 178 : 150), -2);
            params.rightMargin = EvsanixUi.dp(this, 12);
            row.addView(card, params);
        }
        scroller.addView(row);
        add(resultsBox, scroller, 24);
    }

    /** Opens Live for sports/football and Library for the other collections. */
    private void openCollection(String id) {
        // Search, category, favorites and restore state are cleared so the collection opens
        // unfiltered and at the top.
        releasePreview();
        restoreCatalogPosition = 0;
        restoreGridFocus = false;
        collection = id;
        query = "";
        category = null;
        onlyFavorites = false;
        detailEntry = null;
        // Football and sports collections open the Live tab. Every other collection opens the
        // Library with libraryKind 0, which makes filterKind return the same 0 it returns outside
        // the Live and Library tabs.
        if (id.equals("football") || id.equals("sports")) {
            selectedChannel = null;
            tab = 1;
            showCatalog(true);
        } else {
            tab = 2;
            libraryKind = 0;
            showCatalog(false);
        }
    }

    private void addWatchShelf() {
        add(resultsBox, homeHeading("Continue Assistindo", "play", this::showHistory), 7);
        LinearLayout row = EvsanixUi.row(this);
        // The shelf shows 3 cards on screens at least 720dp wide and 1 otherwise. Items blocked by
        // the profile or parental control are skipped and do not count toward that limit.
        int visible = getResources().getConfiguration().screenWidthDp >= 720 ? 3 : 1;
        for (WatchHistory.Item item : WatchHistory.continuing(prefs)) {
            if (!Profiles.allowed(prefs, item.entry) || !ParentalControl.allowed(this, item.entry)) continue;
            addHomeCard(row, historyCard(item), visible);
            // Stop once the row is full. WatchHistory.continuing may return more items than fit.
            if (row.getChildCount() == visible) break;
        }
        if (row.getChildCount() == 0) {
            add(resultsBox, EvsanixUi.text(this, "Seus títulos em andamento aparecem aqui.", 12, 0xffc7bacf, false), 12);
        } else {
            row.setTag("tv_continue");
            add(resultsBox, row, 9);
        }
    }

    private LinearLayout historyCard(WatchHistory.Item item) {
        LinearLayout card = paddedColumn(4);
        card.setBackground(TvCinema.panel(this, 10));
        LinearLayout line = EvsanixUi.row(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // The artwork height scales with screen height but never drops below 37dp, and the width
        // is twice the height. For example 540dp gives 41dp by 82dp.
        int height = Math.max(37, getResources().getConfiguration().screenHeightDp / 13);
        line.addView(artwork(item.entry, EvsanixUi.dp(this, height)), new LinearLayout.LayoutParams(EvsanixUi.dp(this, height * 2), EvsanixUi.dp(this, height)));
        LinearLayout text = EvsanixUi.column(this);
        text.setPadding(EvsanixUi.dp(this, 7), 0, EvsanixUi.dp(this, 4), 0);
        text.addView(EvsanixUi.text(this, seriesCardTitle(item.entry), 12, EvsanixUi.WHITE, true));
        // The subtitle shows "live" or "watched" first. Otherwise it shows the remaining time when
        // the duration exceeds the position, and falls back to elapsed time when the duration is
        // unknown or already passed.
        text.addView(EvsanixUi.text(this, item.live ? "Ao vivo" : item.completed ? "Assistido"
                        : item.duration > item.position ? watchTime(item.duration - item.position) + " restantes" : watchTime(item.position),
                10, 0xffc7bacf, false));
        line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(line);
        // The bar is shown only for on-demand items with a known duration, so the division below
        // never divides by zero.
        if (!item.live && item.duration > 0) {
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // The percentage is computed in double and capped at 100, so a position beyond the
            // duration still draws a full bar. For example 30 minutes of 120 gives 25.
            bar.setProgress((int) Math.min(100.0, item.position * 100.0 / item.duration));
            bar.setProgressTintList(ColorStateList.valueOf(0xffbb39ff));
            card.addView(bar, new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, 4)));
        }
        card.setTag(contentTag(item.entry));
        EvsanixUi.remoteTarget(card, 10);
        card.setOnClickListener(clicked -> openContent(item.entry, card));
        return card;
    }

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
        // Insertion order into the LinkedHashMap fixes the display order 1, 2, 3. All three keys
        // exist up front, so an empty section still shows its title and placeholder.
        sections.put(1, new ArrayList<>()); sections.put(2, new ArrayList<>()); sections.put(3, new ArrayList<>());
        for (WatchHistory.Item item : WatchHistory.all(prefs)) {
            if (!Profiles.allowed(prefs, item.entry) || !ParentalControl.allowed(this, item.entry)) continue;
            sections.get(item.live ? 3 : ContentKind.of(item.entry)).add(item);
        }
        // Tile columns fit the width in steps of 142dp after 86dp of margin, clamped to 1..7. For
        // example 960dp gives 874 / 142 = 6 columns, and 400dp gives 2.
        int columns = Math.max(1, Math.min(7, (getResources().getConfiguration().screenWidthDp - 86) / 142));
        for (Map.Entry<Integer, List<WatchHistory.Item>> section : sections.entrySet()) {
            String title = section.getKey() == 3 ? "Ao vivo" : ContentKind.title(section.getKey());
            LinearLayout block = EvsanixUi.column(this);
            block.setTag("tv_history_kind_" + section.getKey());
            add(block, EvsanixUi.text(this, title, 21, EvsanixUi.WHITE, true), 10);
            List<WatchHistory.Item> items = section.getValue();
            if (items.isEmpty()) add(block, EvsanixUi.text(this, "Nenhum conteúdo assistido nesta seção.", 13, 0xffc7bacf, false), 6);
            // Each row always holds exactly `columns` cells. A short last row is padded with empty
            // Views so its tiles keep the same width as full rows.
            for (int start = 0; start < items.size(); start += columns) {
                LinearLayout row = EvsanixUi.row(this);
                row.setGravity(Gravity.TOP);
                for (int index = start; index < start + columns; index++) {
                    View tile = index < items.size() ? historyTile(items.get(index)) : new View(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                    // Every cell except the last in a row gets a right gap, so the row stays flush
                    // with the right edge.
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
        // Clipping to the rounded background's outline keeps square artwork from spilling past the
        // corners.
        art.setClipToOutline(true);
        art.addView(item.live ? channelLogo(item.entry) : artwork(item.entry, EvsanixUi.dp(this, 160)), new FrameLayout.LayoutParams(-1, -1));
        add(tile, art, 6);
        add(tile, EvsanixUi.text(this, item.entry.name, 14, EvsanixUi.WHITE, true), 3);
        add(tile, EvsanixUi.text(this, item.live ? "Ao vivo" : item.completed ? "Assistido"
                : item.duration > item.position ? watchTime(item.duration - item.position) + " restantes" : watchTime(item.position), 11, 0xffc7bacf, false), 0);
        EvsanixUi.remoteTarget(tile, 14);
        tile.setOnClickListener(clicked -> openContent(item.entry, tile));
        return tile;
    }

    /**
     * Hours appear only from 3600 seconds up. For example 3725000 ms gives "1:02:05" and 125000 ms
     * gives "2:05". Locale.ROOT keeps ASCII digits on every device locale.
     */
    private String watchTime(long millis) {
        long seconds = millis / 1000L;
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void openKind(int kind, String topCategory) {
        releasePreview();
        selectedChannel = null;
        restoreCatalogPosition = 0;
        restoreGridFocus = false;
        collection = null;
        query = "";
        category = topCategory;
        onlyFavorites = false;
        // Kind 3 is the live kind that filterKind reports for tab 1, so it opens the Live grid
        // instead of the Library.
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
     * Live TV maps to kind 3 and the Library tab to its chosen kind. Every other tab yields 0.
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
        body.addView(root, new LinearLayout.LayoutParams(-1, -1));
        boolean sports = "sports".equals(collection) || "football".equals(collection);
        add(root, sectionTitle(sports ? "Esportes" : "Ao vivo"), 8);
        // This uses the same 760dp threshold as `wide` below. Narrow screens get this single
        // category button and wide screens get the sidebar, so exactly one category chooser
        // appears.
        if (getResources().getConfiguration().screenWidthDp < 760) {
            TextView categoryButton = EvsanixUi.button(this, category == null ? "Todas as categorias" : category, false);
            categoryButton.setOnClickListener(clicked -> chooseCategory(categoryNames(3), true));
            add(root, categoryButton, 5);
        }
        if (sports) {
            LinearLayout gamesBox = EvsanixUi.column(this);
            ScrollView gamesScroll = new ScrollView(this);
            gamesScroll.addView(gamesBox);
            // The games panel takes 49% of the screen height, clamped to 112..300dp. For example
            // 540dp gives 264dp, and 720dp hits the 300dp cap.
            int gameHeight = Math.max(112, Math.min(300, getResources().getConfiguration().screenHeightDp * 49 / 100));
            LinearLayout.LayoutParams gamesParams = new LinearLayout.LayoutParams(-1, EvsanixUi.dp(this, gameHeight));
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
        root.addView(columns, new LinearLayout.LayoutParams(-1, 0, 1));
        if (wide) {
            ScrollView categoriesScroll = new ScrollView(this);
            categoriesScroll.setFillViewport(true);
            LinearLayout categories = paddedColumn(9);
            categories.setBackground(TvCinema.panel(this, 14));
            categoriesScroll.addView(categories);
            columns.addView(categoriesScroll, new LinearLayout.LayoutParams(EvsanixUi.dp(this, 144), -1));
            add(categories, EvsanixUi.text(this, "Categorias", 13, 0xffd4abff, true), 8);
            List<String> names = new ArrayList<>(); names.add("Todos"); names.addAll(categoryNames(3));
            for (String name : names) {
                boolean all = name.equals("Todos");
                if (!all && (ParentalControl.categoryHidden(this, name) || (Profiles.kids(prefs) && !Profiles.childSafe(name)))) continue;
                TextView button = EvsanixUi.button(this, name, all ? category == null : name.equals(category));
                button.setTextSize(12);
                button.setTag("tv_category_" + name);
                button.setOnClickListener(clicked -> {
                    // showTvLiveGrid rebuilds the whole body, which detaches the clicked button.
                    // Focus is therefore restored by finding the rebuilt button through its tag.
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
            columns.addView(channelsBox, new LinearLayout.LayoutParams(0, -1, 1));
            // On wide screens the info panel gets 1.45 shares of width to the channel list's 1.
            columns.addView(infoScroll, new LinearLayout.LayoutParams(0, -1, 1.45f));
        } else {
            // On narrow screens the info panel sits above the list, taking 0.8 shares of height to
            // the list's 1.
            columns.addView(infoScroll, new LinearLayout.LayoutParams(-1, 0, 0.80f));
            columns.addView(channelsBox, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        addResultsStatus(channelsBox); channels = new ListView(this);
        channels.setTag("tv_live_list");
        channels.setDivider(null); channels.setDrawSelectorOnTop(true);
        channels.setSelector(TvCinema.edge(this, 10)); channels.setCacheColorHint(0);
        channels.setOnItemClickListener((parent, view, position, id) ->
                activateChannel((PlaylistParser.Entry) parent.getItemAtPosition(position)));
        // Returning true consumes the long press, so toggling a favorite does not also fire the
        // item click.
        channels.setOnItemLongClickListener((parent, view, position, id) -> { toggleFavorite((PlaylistParser.Entry) parent.getItemAtPosition(position)); return true; });
        loadMoreOnScroll(channels);
        channelsBox.addView(channels, new LinearLayout.LayoutParams(-1, 0, 1));
        addChannelInfo(infoBox, sports);
        requestResults(0L);
    }

    private void activateChannel(PlaylistParser.Entry entry) {
        // A second activation of the channel that is both selected and previewing drops the
        // preview and starts full playback. Any other activation, including the first, only
        // selects the channel.
        if (selectedChannel != null && selectedChannel.url.equals(entry.url)
                && previewHistoryEntry != null && previewHistoryEntry.url.equals(entry.url)) {
            releasePreview();
            play(entry);
        } else {
            selectChannel(entry);
        }
    }

}
