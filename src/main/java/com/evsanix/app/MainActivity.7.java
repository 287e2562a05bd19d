package com.evsanix.app;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import j$.util.Objects;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends FragmentActivity {
    /**
     * Runs one task at a time, so episode loads are handled in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PosterLoader artwork = new PosterLoader();
    /**
     * Two threads let details, guide and artwork lookups run alongside each other.
     */
    private final ExecutorService infoWorker = Executors.newFixedThreadPool(2);
    private CatalogStore catalog;
    private SharedPreferences prefs;
    private LinearLayout body;
    private LinearLayout epgHost;
    private Set<String> favorites;
    private GridView grid;
    private PlaylistParser.Entry selectedChannel;
    private PlaylistParser.Entry detailEntry;

    private int restoreCatalogPosition;
    private Future<?> epgTask;
    private Future<?> detailsTask;
    private ProviderInfo providerInfo;
    private String source = "";
    private final List<PlaylistParser.Entry> pageItems = new ArrayList<>();

    private FrameLayout channelLogo(PlaylistParser.Entry e) {
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackground(EvsanixUi.round(this, 0xFF2A1942, 8, false));
        String clean = ChannelQuality.name(e.name).trim();
        // Up to three code points are taken, so a surrogate pair is never split. For example,
        // "Globo" becomes "GLO", and an empty name becomes "TV". Locale.ROOT keeps the uppercase
        // result the same on every device locale.
        String initials = clean.isEmpty() ? "TV" : clean.substring(0, clean.offsetByCodePoints(0, Math.min(3, clean.codePointCount(0, clean.length())))).toUpperCase(Locale.ROOT);
        TextView fallback = EvsanixUi.text(this, initials, 16, 0xFFD4ABFF, true);
        fallback.setGravity(Gravity.CENTER);
        wrap.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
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
        wrap.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        artwork.load(logo, e.logo);
        return wrap;
    }

    private String contentTag(PlaylistParser.Entry entry) {
        // Tags come from the URL hash, so different URLs with equal hashes get the same tag.
        return "tv_content_" + entry.url.hashCode();
    }

    private String seriesCardTitle(PlaylistParser.Entry entry) {
        if (ContentKind.of(entry) != 2) {
            return entry.name;
        }
        SeriesEpisode episode = SeriesEpisode.of(entry.name);
        return episode.title;
    }

    private LinearLayout poster(PlaylistParser.Entry e, int size, int artHeight) {
        LinearLayout card = EvsanixUi.column(this);
        FrameLayout art = artwork(e, artHeight);
        card.addView(art);
        android.view.View shade = new android.view.View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0x00100B1A, 0xEE100B1A}));
        // The shade is added after the artwork's own children, so it draws over the image and
        // darkens its lower edge behind the title.
        art.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        TextView title = posterTitle(e);
        card.setBackground(TvCinema.panel(this, 12));
        card.setClipToOutline(true);
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));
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
                // This is -1 when the entry is not on the current page.
                restoreCatalogPosition = pageItems.indexOf(e);
            }
            openContent(e, card);
        });
        card.setOnLongClickListener(v -> {
            toggleFavorite(e);
            // Returning true consumes the long press, so the normal click does not also open the
            // content.
            return true;
        });
        return card;
    }

    private TextView posterTitle(PlaylistParser.Entry entry) {
        TextView title = EvsanixUi.text(this, posterLabel(entry), 13, EvsanixUi.WHITE, true);
        title.setPadding(EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 7), EvsanixUi.dp(this, 9), EvsanixUi.dp(this, 9));
        return title;
    }

    private String posterLabel(PlaylistParser.Entry entry) {
        // Favorites are keyed by URL.
        return (favorites.contains(entry.url) ? "♥  " : "") + seriesCardTitle(entry);
    }

    private void details(PlaylistParser.Entry entry) {
        // Entries blocked by the profile are ignored without any message.
        if (!Profiles.allowed(prefs, entry)) {
            return;
        }
        if (!ParentalControl.allowed(this, entry)) {
            // After the gate is passed, details() runs again from the start, so the profile check
            // is repeated too.
            ParentalControl.gate(this, entry, () -> details(entry));
            return;
        }
        releasePreview();
        resetScreen(false);
        // Async callbacks compare against detailEntry to decide whether their result still belongs
        // on screen, so set it before any loading starts.
        detailEntry = entry;
        FrameLayout stage = new FrameLayout(this);
        stage.setTag("tv_detail_stage");
        body.addView(stage, new LinearLayout.LayoutParams(-1, -1));
        ImageView backdrop = new ImageView(this);
        backdrop.setTag("tv_detail_backdrop");
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.loadBackdrop(backdrop, entry.logo);
        stage.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        ScrollView content = new ScrollView(this);
        content.setFillViewport(true);
        LinearLayout page = EvsanixUi.column(this);
        page.setTag("tv_details");
        content.addView(page);
        FrameLayout hero = new FrameLayout(this);
        android.view.View leftShade = new android.view.View(this);
        leftShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xBE0D0914, 0x650D0914, 0x160D0914}));
        // Children are drawn in the order added: backdrop, then both shades, then the scrolling
        // content, so the shades darken only the image.
        stage.addView(leftShade, new FrameLayout.LayoutParams(-1, -1));
        android.view.View topShade = new android.view.View(this);
        topShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x000D0914, 0x440D0914, 0xEE0D0914}));
        stage.addView(topShade, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Screens narrower than 540dp stack the cover above the text instead of beside it.
        boolean compact = getResources().getConfiguration().screenWidthDp < 540;
        LinearLayout heroContent = compact ? EvsanixUi.column(this) : EvsanixUi.row(this);
        heroContent.setPadding(EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 18), EvsanixUi.dp(this, 20));
        LinearLayout copy = paddedColumn(14);
        copy.setTag("tv_detail_description");
        copy.setBackground(TvCinema.descriptionSurface(this));
        heroContent.addView(copy, compact ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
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
        // A saved position above zero turns the main action into resume.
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
            quick.addView(mainAction, new LinearLayout.LayoutParams(-2, EvsanixUi.dp(this, 38)));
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
        FrameLayout hero2 = artwork(entry, EvsanixUi.dp(this, 180));
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(EvsanixUi.dp(this, 124), EvsanixUi.dp(this, 180));
        heroParams.rightMargin = EvsanixUi.dp(this, compact ? 0 : 18);
        heroParams.bottomMargin = EvsanixUi.dp(this, compact ? 10 : 0);
        // Inserting at index 0 puts the cover before the text in both the row and column layouts.
        heroContent.addView(hero2, 0, heroParams);
        hero.addView(heroContent, new FrameLayout.LayoutParams(-1, -2));
        page.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        // artwork() must keep the cover ImageView as its second child (index 1); any other child
        // there breaks this cast.
        loadDetails(entry, description, backdrop, (ImageView) hero2.getChildAt(1), badges);
        if (ContentKind.of(entry) == 2) {
            LinearLayout episodes = paddedColumn(16);
            add(page, episodes, 0);
            NeonLoading.addTo(episodes, "Carregando episódios").setLoading(true);
            worker.execute(() -> {
                try {
                    List<PlaylistParser.Entry> loaded = FastCatalog.series(entry)
                            ? providerInfo.episodes(source, entry) : catalog.seriesEpisodes(entry);
                    ui.post(() -> {
                        // detailEntry is compared by identity, so episodes loaded for a detail
                        // page the user has already left are dropped, even if the same title was
                        // reopened.
                        if (detailEntry == entry && !isDestroyed() && episodes.isAttachedToWindow()) {
                            episodes.removeAllViews();
                            renderEpisodes(episodes, loaded);
                            // Episode artwork is only looked up for series that were loaded from
                            // the local catalog.
                            if (!FastCatalog.series(entry)) {
                                loadEpisodeArtwork(entry, episodes, loaded);
                            }
                        }
                    });
                } catch (IOException ignored) {
                    ui.post(() -> {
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = EvsanixUi.dp(this, 6);
        parent.addView(badge, params);
    }

    private void loadDetails(PlaylistParser.Entry entry, LinearLayout description, ImageView backdrop, ImageView cover, LinearLayout badges) {
        description.removeAllViews();
        NeonLoading.addTo(description, "Buscando informações do provedor").setLoading(true);
        // The source is captured before submitting, so the callback can tell whether it changed
        // while the request ran.
        String requestedSource = source;
        if (detailsTask != null) {
            // Only one details request is kept alive; cancel(true) may interrupt the previous
            // one's thread.
            detailsTask.cancel(true);
        }
        detailsTask = infoWorker.submit(() -> {
            try {
                ProviderInfo.Details details = providerInfo.details(requestedSource, entry);
                ui.post(() -> {
                    // The result is shown only if this is still the open entry and the source has
                    // not changed since the request, so a slow reply cannot fill a newer page.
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
                        // The cover is used as the backdrop when the provider gives no backdrop.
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
                    // A retry reuses the same views and starts a fresh request.
                    retry.setOnClickListener(v -> loadDetails(entry, description, backdrop, cover, badges));
                });
            }
        });
    }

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
            // A new guide request cancels the previous one, so fast channel switching leaves at
            // most one running.
            epgTask.cancel(true);
        }
        epgTask = infoWorker.submit(() -> {
            try {
                List<ProviderInfo.Programme> programmes = providerInfo.epg(requestedSource, entry, System.currentTimeMillis());
                ui.post(() -> {
                    // The panel is stale if epgHost was replaced, another channel was selected, or
                    // the source changed; any of these drops the result.
                    if (isDestroyed() || epgHost != panel || selectedChannel != entry || !source.equals(requestedSource)) {
                        return;
                    }
                    panel.removeAllViews();
                    add(panel, EvsanixUi.text(this, "PROGRAMAÇÃO", 12, 0xFFD4ABFF, true), 6);
                    // With an empty list this message is the only line, because the loop below
                    // adds nothing.
                    if (programmes.isEmpty()) {
                        add(panel, EvsanixUi.text(this, "O provedor não disponibilizou programação para este canal.", 12, 0xFFC7BACF, false), 6);
                    }
                    // Times follow the device's 12- or 24-hour setting.
                    DateFormat formatter = android.text.format.DateFormat.getTimeFormat(this);
                    long now = System.currentTimeMillis();
                    int shown = 0;
                    // Show at most four programmes that have not ended yet.
                    for (ProviderInfo.Programme programme : programmes) {
                        // Programmes that have already ended are skipped and do not count toward
                        // the four.
                        if (programme.end <= now) {
                            continue;
                        }
                        // The counter is raised before the limit check, so exactly the first four
                        // unfinished programmes are shown.
                        shown++;
                        if (shown > 4) {
                            break;
                        }
                        // A programme that has started but not ended is labelled "Agora"; later
                        // ones are labelled "A seguir".
                        add(panel, EvsanixUi.text(this, (programme.start <= now ? "Agora" : "A seguir")
                                + " • " + formatter.format(new Date(programme.start)) + "–"
                                + formatter.format(new Date(programme.end)) + " • " + programme.title,
                                13, EvsanixUi.WHITE, true), 5);
                        // Only the first programme shown, normally the current one, gets its
                        // description.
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

    private void loadEpisodeArtwork(PlaylistParser.Entry series, LinearLayout episodes, List<PlaylistParser.Entry> loaded) {
        if (loaded.isEmpty()) {
            return;
        }
        String requestedSource = source;
        infoWorker.execute(() -> {
            try {
                List<PlaylistParser.Entry> enriched = providerInfo.withEpisodeArtwork(requestedSource, series, loaded);
                // A reference check: if the provider hands back the same list instance, nothing is
                // redrawn and the episode list keeps its first artwork.
                if (enriched != loaded) {
                    ui.post(() -> {
                        if (isDestroyed() || detailEntry != series || !episodes.isAttachedToWindow()) {
                            return;
                        }
                        Map<String, PlaylistParser.Entry> updated = new HashMap<>();
                        for (PlaylistParser.Entry episode : enriched) {
                            updated.put(episode.url, episode);
                            // Views are found by the URL hash, so two episodes whose URLs share a
                            // hash resolve to the first matching view.
                            FrameLayout view = episodes.findViewWithTag("episode_image_" + episode.url.hashCode());
                            if (view == null) {
                                continue;
                            }
                            ImageView image = (ImageView) view.getChildAt(0);
                            // Images whose tag already equals the new logo are skipped, so
                            // unchanged episodes are not reloaded.
                            if (image != null && !Objects.equals(image.getTag(), episode.logo)) {
                                artwork.load(image, episode.logo);
                            }
                        }
                        // The tag ends up as a map from episode URL to its enriched entry; if URLs
                        // repeat, the last episode wins.
                        episodes.setTag(updated);
                    });
                }
            } catch (IOException ignored) {
            }
        });
    }
}
