package com.evsanix.app;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends FragmentActivity {
    private SharedPreferences prefs;
    private CatalogStore catalog;
    private CatalogStore.Overview overview;
    private FrameLayout stage;
    private boolean restoreSearchFocus;
    private boolean restoreGridFocus;
    private int restoreCatalogPosition;
    private LinearLayout body;
    private int tab = 0;
    /**
     * Runs catalog queries one at a time, off the main thread; each submitted task reads only
     * values captured before submission.
     */
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    private Future<?> resultsTask;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    /**
     * Bumped whenever a new request starts or pending ones are dropped. A posted result is applied
     * only if its captured number still equals this, so late pages from cancelled or superseded
     * queries are ignored.
     */
    private volatile long generation;
    private Runnable searchWork;
    private int libraryKind = 1;
    private String query = "";
    private boolean ready;
    private String category;
    private String collection;
    private boolean onlyFavorites;
    private Set<String> favorites;
    private LinearLayout resultsBox;
    private NeonLoading searchProgress;
    private TextView resultsStatus;
    private GridView grid;
    private long total;
    private long nextPage;
    private boolean pageLoading;
    private final List<PlaylistParser.Entry> pageItems = new ArrayList<>();
    private PlaylistParser.Entry detailEntry;
    private PlaylistParser.Entry selectedChannel;
    private LinearLayout epgHost;
    private ListView channels;
    private ImageView channelInfoLogo;
    private TextView previewTitle;
    private TextView previewMessage;
    private boolean searchScreen;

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


        body.addView(top, new LinearLayout.LayoutParams(-1, -1));
        int width = getResources().getConfiguration().screenWidthDp;
        boolean tablet = width >= 700;
        if (tablet) {
            ScrollView categoryRailScroll = new ScrollView(this);
            categoryRailScroll.setFillViewport(true);
            LinearLayout side = paddedColumn(9);
            side.setBackground(TvCinema.panel(this, 14));
            categoryRailScroll.addView(side);
            top.addView(categoryRailScroll, new LinearLayout.LayoutParams(EvsanixUi.dp(this,142), -1));
            add(side, EvsanixUi.text(this, "Categorias", 13, 0xffd4abff, true), 8);
            List<String> names = new ArrayList<>();
            names.add("Todas");

            names.addAll(categoryNames(libraryKind));
            for (String category : names) {
                boolean all = category.equals("Todas");
                // "Todas" is always shown; other categories are skipped if parental control hides
                // them or a kids profile is active and the category is not child-safe.
                if (!all && (ParentalControl.categoryHidden(this, category) || Profiles.kids(prefs) && !Profiles.childSafe(category))) continue;
                TextView item = EvsanixUi.button(this, category, all ? this.category == null : category.equals(this.category));
                item.setTextSize(12);

                item.setTag("tv_category_" + category);
                // showCatalog rebuilds the whole screen, so the clicked view is gone; focus is
                // restored by finding the new button through its tag.
                item.setOnClickListener(clicked -> { this.category = all ? null : category; restoreCatalogPosition = 0; showCatalog(false); View restore = body.findViewWithTag("tv_category_" + category); if (restore != null) restore.requestFocus(); });
                add(side, item, 4);
            }
        }
        LinearLayout content = paddedColumn(13);
        top.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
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
        grid.setColumnWidth(EvsanixUi.dp(this, getResources().getConfiguration().screenWidthDp < 550 ? 112 : 145));
        grid.setHorizontalSpacing(EvsanixUi.dp(this, 10));
        grid.setVerticalSpacing(EvsanixUi.dp(this, 12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setOnItemClickListener((parent, item, position, id) -> {
            restoreCatalogPosition = position;
            openContent((PlaylistParser.Entry)parent.getItemAtPosition(position));
        });
        grid.setOnItemLongClickListener((parent, item, position, id) -> { toggleFavorite((PlaylistParser.Entry)parent.getItemAtPosition(position)); return true; });
        loadMoreOnScroll(grid);

        content.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        requestResults(0);
    }

    private List<String> categoryNames(int kind) {
        // If reading the collection's categories fails, the list is empty and only "Todas" is
        // offered.
        if (collection == null) return overview.categories(kind);
        try { return catalog.collectionCategories(collection); }
        catch (IOException e) { return Collections.emptyList(); }
    }


    private void chooseCategory(List<String> names, boolean live) {
        List<String> values = new ArrayList<>();
        values.add("Todas");
        for (String category : names) {
            if (!ParentalControl.categoryHidden(this, category) && (!Profiles.kids(prefs) || Profiles.childSafe(category))) values.add(category);
        }

        AlertDialog categories = new AlertDialog.Builder(this).setTitle("Categorias")
            .setItems(values.toArray(new String[0]), (dialog, index) -> {
                // Index 0 is the "Todas" entry, which means no category filter (null).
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


    private void loadMoreOnScroll(AbsListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) { }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Asks for the next page once the last visible item is within 8 of the end; an
                // empty list (visible 0) never triggers it.
                if (visible > 0 && first + visible >= total - 8) maybeLoadMore();
            }
        });
    }

    private void bindSearchScrolling(ScrollView scroll) {
        scroll.setOnScrollChangeListener((target, x, y, oldX, oldY) -> {
            if (query.isEmpty()) return;
            View last = scroll.getChildAt(0);
            // Loads more when the bottom of the content is less than 260dp below the visible area,
            // and only while a query is active.
            if (last.getBottom() - y - scroll.getHeight() < EvsanixUi.dp(this,260)) maybeLoadMore();
        });
    }

    private void maybeLoadMore() {
        // nextPage stays 0 until a first page has arrived, so this never fetches before the
        // initial result; pageLoading keeps a single page request in flight.
        if (!pageLoading && nextPage > 0 && nextPage < total) requestResults(nextPage);
    }

    private EditText addSearch(LinearLayout parent, String hint) {
        EditText search = EvsanixUi.input(this, hint, EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
        search.setText(query);
        search.setCompoundDrawablePadding(EvsanixUi.dp(this,8));
        add(parent, search, 12);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int count, int after) { scheduleResults(value.toString()); }
            public void afterTextChanged(Editable value) {}
        });
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                if (searchWork != null) ui.removeCallbacks(searchWork);
                recordSearch(query);
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(field.getWindowToken(), 0);
                requestResults(0);
                return true;
            }
            return false;
        });
        return search;
    }

    private void scheduleResults(String value) {
        query = value;
        // Drops both the pending debounce and the running query, and the generation bump discards
        // any result already posted.
        if (searchWork != null) ui.removeCallbacks(searchWork);
        if (resultsTask != null) resultsTask.cancel(true);
        generation++;
        // Keeps maybeLoadMore from paging with the old query during the debounce delay.
        pageLoading = true;
        if (tab == 1 && channelInfoLogo != null) {
            releasePreview();
            selectedChannel = null;
            artwork.load(channelInfoLogo, null);
            previewTitle.setText("Selecione um canal");
            previewMessage.setText("");
            if (epgHost != null) epgHost.removeAllViews();
        }
        clearResultViews();
        // Clearing the explore query shows the shelves right away; anything else waits 350 ms so
        // each keystroke does not start a query.
        if (query.trim().isEmpty() && tab == 0) { requestResults(0); return; }
        searchWork = () -> requestResults(0);
        ui.postDelayed(searchWork, 350);
    }

    private void clearResultViews() {
        if (resultsStatus == null) return;
        resultsStatus.setVisibility(View.GONE);
        if (resultsBox != null) resultsBox.removeAllViews();
        AbsListView current = tab == 1 ? channels : grid;
        if (current != null) {
            // The grid becomes invisible and loses focus, so focus is handed back to it when the
            // next first page is shown.
            if (current == grid && current.hasFocus()) restoreGridFocus = true;
            current.clearAnimation();
            // INVISIBLE rather than GONE keeps the grid's space in the layout while loading.
            current.setVisibility(View.INVISIBLE);
        }
        if (searchProgress != null) searchProgress.setLoading(true);
    }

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
        // Copied into a new set because the set returned by SharedPreferences must not be
        // modified. Insertion order makes the first element the oldest.
        Set<String> searches = new LinkedHashSet<>(prefs.getStringSet("searches", Collections.emptySet()));
        // A term already stored keeps its original position instead of moving to the end.
        searches.add(value.trim());
        // keep only the 20 most recent entries
        while (searches.size() > 20) searches.remove(searches.iterator().next());
        prefs.edit().putStringSet("searches", searches).apply();
    }

    private void requestResults(long offset) {
        if (!ready) return;
        int currentTab = tab;
        if (currentTab == 3 || detailEntry != null || resultsStatus == null) return;
        // Offset 0 starts a new listing, so paging state is reset.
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
        // Query, filters and kind are captured here because the worker must not read fields the UI
        // thread keeps changing.
        long request = ++generation;
        String value = query;
        String selected = category;
        String group = collection;
        int kind = filterKind();
        boolean kids = Profiles.kids(prefs);
        // The favorites are copied so the worker reads a set the UI thread cannot modify
        // meanwhile.
        Set<String> only = onlyFavorites ? new HashSet<>(favorites) : null;
        pageLoading = true;
        if (offset == 0) clearResultViews();
        resultsTask = searchWorker.submit(() -> {
            try {
                // A kids profile overrides the collection and kind choices. For kind 3, a query
                // naming more than one broadcaster uses the broadcast page.
                CatalogStore.Page page = kids
                        ? catalog.kidsPage(group, value, selected, only, offset, kind)
                        : group != null
                        ? catalog.collectionPage(group, value, selected, only, offset, kind)
                        : kind != 3 ? catalog.page(value, selected, only, offset, kind)
                        : GameChannels.broadcasters(value).size() > 1
                        ? catalog.broadcastPage(value, selected, only, offset)
                        : catalog.channelPage(value, selected, only, offset);
                ui.post(() -> {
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

    private void showResults(CatalogStore.Page page, long offset) {
        if (searchProgress != null) searchProgress.setLoading(false);
        total = page.total;
        // Assumes pages of 200 entries: a page at offset 400 gives nextPage 600, and paging
        // continues while that is below total.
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
                    // Clamped into 0..size-1, so an empty list or an out-of-range position selects
                    // 0 or the last item.
                    list.setSelection(Math.min(Math.max(0, restoreCatalogPosition), Math.max(0, pageItems.size() - 1)));
                    TvCinema.reveal(list);
                    if (restoreGridFocus && list == grid) {
                        restoreGridFocus = false;
                        View focused = stage.findFocus();
                        if (focused == null || focused == body || focused == grid) list.requestFocus();
                    }
                }
                // A remembered position past the loaded items keeps fetching pages until it is
                // reached or the listing ends; once reached it is applied and reset to 0.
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
        // Posted so it runs after layout: if the whole list fits on screen no scroll event fires,
        // so this check starts the next page instead.
        if (current != null) current.post(() -> {
            if (current == channels || current == grid) {
                int count = current.getCount();
                if (count > 0 && current.getLastVisiblePosition() >= count - 8) maybeLoadMore();
            }
        });
    }

    private void renderGlobalResults(CatalogStore.Page page, boolean fresh) {
        if (fresh) resultsBox.removeAllViews();
        // Columns come from width/155dp, limited to 1..5. Example: 400dp gives 2 columns, 960dp
        // gives 6, capped at 5.
        int columns = Math.max(1, Math.min(5, getResources().getConfiguration().screenWidthDp / 155));
        for (int start = 0; start < page.entries.size(); start += columns) {
            LinearLayout row = EvsanixUi.row(this);
            for (int index = start; index < Math.min(start + columns, page.entries.size()); index++) {
                LinearLayout card = poster(page.entries.get(index), EvsanixUi.dp(this,132), EvsanixUi.dp(this,132));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.rightMargin = EvsanixUi.dp(this,8);
                row.addView(card, params);
            }
            // Pads a short last row with empty weighted views so its cards keep the same width as
            // full rows. Example: 7 entries in 3 columns gives a last row of 1 card and 2 fillers.
            for (int filler = page.entries.size() - start; filler < columns; filler++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            add(resultsBox, row, 12);
        }
    }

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
        // Below 80dp only a small live icon fits, so the caption and kind icon are dropped.
        if (height < EvsanixUi.dp(this,80)) {
            art.setPadding(EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4),EvsanixUi.dp(this,4));
            art.removeAllViews();
            art.addView(new EvsanixUi.Icon(this, "live", 0xffd4abff), new LinearLayout.LayoutParams(EvsanixUi.dp(this,28), EvsanixUi.dp(this,28)));
        } else if (kind != 3) art.addView(caption);
        // A live channel with a logo gets no placeholder, so the logo is drawn on an empty box;
        // other entries show the placeholder under the image.
        if (kind != 3 || entry.logo == null || entry.logo.trim().isEmpty())
                box.addView(art, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(this);
        image.setScaleType(kind == 3 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        if (kind == 3) image.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12));
        box.addView(image, new FrameLayout.LayoutParams(-1, -1));
        artwork.load(image, entry.logo);
        box.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
        return box;
    }
}
