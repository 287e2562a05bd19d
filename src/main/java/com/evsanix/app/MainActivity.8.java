package com.evsanix.app;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class MainActivity extends FragmentActivity {
    /**
     * Sent as User-Agent on preview requests for both engines.
     */
    private static final String NAVIGATION_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";
    
    private SharedPreferences prefs;
    private LinearLayout body;
    private TvHero tvHero;
    private final PosterLoader artwork = new PosterLoader();
    private ListView channels;
    private Set<String> favorites;
    private int tab;
    /**
     * Passed to PlaybackOptions.address for both preview and full playback addresses.
     */
    private String streamOutput = "mpegts";
    private PlayerView previewView;
    private ExoPlayer previewPlayer;
    private NativePreview nativePreview;
    private boolean nativePreviewReady;
    private NeonLoading previewLoading;
    private PlaylistParser.Entry previewHistoryEntry;
    private ImageView channelInfoLogo;
    private TextView previewTitle;
    private TextView previewMessage;
    private PlaylistParser.Entry selectedChannel;
    private LinearLayout epgHost;
    /**
     * Incremented by each releasePreview; preview callbacks compare their captured value with it
     * and do nothing when they differ.
     */
    private long previewSession;
    private String query = "";
    private long nextPage;
    private long total;
    private PlaylistParser.Entry detailEntry;
    private PlaylistParser.Entry detailOrigin;
    private int detailScrollY;
    private boolean detailFromSearch;
    private boolean detailFromHistory;
    private boolean detailFromHero;
    private boolean searchScreen;
    private boolean restoreSearchFocus;
    private boolean restoreGridFocus;
    private boolean historyScreen;

    private void renderEpisodes(LinearLayout target, List<PlaylistParser.Entry> episodes) {
        if (episodes.isEmpty()) {
            add(target, EvsanixUi.text(this, "Nenhum episódio disponível.", 14, 0xffc7bacf, false), 8);
        } else {
            // The map in the tag is keyed by episode url; cards take an entry from it in place of
            // the list entry when one is present.
            target.setTag(new HashMap<String, PlaylistParser.Entry>());
            TreeMap<Integer, List<PlaylistParser.Entry>> seasons = new TreeMap<>();
            for (PlaylistParser.Entry episode : episodes) {
                int season = SeriesEpisode.of(episode.name).season;
                if (!seasons.containsKey(season)) seasons.put(season, new ArrayList<PlaylistParser.Entry>());
                seasons.get(season).add(episode);
            }
            PlaylistParser.Entry finale = Recommendations.lastEpisode(episodes);
            // A one-element array lets the click lambdas change the selected season. TreeMap keys
            // are sorted, so the lowest season starts selected; the map cannot be empty here
            // because episodes is not empty.
            int[] selectedSeason = new int[]{seasons.firstKey()};
            // The whole season and episode panel is rebuilt by this Runnable; a season click
            // stores its number and calls run() again instead of patching views.
            Runnable render = new Runnable() {@Override public void run() {
                target.removeAllViews();
                LinearLayout layout = EvsanixUi.row(MainActivity.this);
                target.addView(layout);
                LinearLayout seasonColumn = EvsanixUi.column(MainActivity.this);
                layout.addView(seasonColumn, new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 125), -2));
                add(seasonColumn, EvsanixUi.text(MainActivity.this, "TEMPORADAS", 9, 0xffc7bacf, false), 7);
                LinearLayout episodeColumn = EvsanixUi.column(MainActivity.this);
                LinearLayout.LayoutParams episodeColumnParams = new LinearLayout.LayoutParams(0, -2, 1);
                episodeColumnParams.leftMargin = EvsanixUi.dp(MainActivity.this, 14);
                layout.addView(episodeColumn, episodeColumnParams);
                add(episodeColumn, EvsanixUi.text(MainActivity.this, "EPISÓDIOS", 9, 0xffc7bacf, false), 7);
            for (Integer season : seasons.keySet()) {
                TextView seasonButton = EvsanixUi.button(MainActivity.this, "Temporada " + season, selectedSeason[0] == season);
                seasonButton.setTag("tv_season_" + season);
                seasonButton.setTextSize(11); seasonButton.setMinHeight(0);
                seasonButton.setPadding(EvsanixUi.dp(MainActivity.this, 8), EvsanixUi.dp(MainActivity.this, 7), EvsanixUi.dp(MainActivity.this, 8), EvsanixUi.dp(MainActivity.this, 7));
                // Rebuilding detaches the clicked button, so focus is moved to the new button with
                // the same tag.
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
                // instanceof is false for a missing key, so an episode with no stored entry uses
                // itself.
                PlaylistParser.Entry cardEntry = loadedEpisodes.get(episode.url) instanceof PlaylistParser.Entry ? loadedEpisodes.get(episode.url) : episode;
                FrameLayout artworkFrame = artwork(cardEntry, EvsanixUi.dp(MainActivity.this, 108));
                // The image is taken to be the last child of the artwork frame; it is moved into a
                // frame tagged with the url hash so that image can be found by tag.
                ImageView image = (ImageView) artworkFrame.getChildAt(artworkFrame.getChildCount() - 1);
                FrameLayout renderedFrame = new FrameLayout(MainActivity.this);
                renderedFrame.setTag("episode_image_" + episode.url.hashCode());
                artworkFrame.removeView(image);
                renderedFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
                artworkFrame.addView(renderedFrame, new FrameLayout.LayoutParams(-1, -1));
                card.addView(artworkFrame, new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 192), EvsanixUi.dp(MainActivity.this, 108)));
                card.addView(EvsanixUi.text(MainActivity.this, episode.name, 10, EvsanixUi.WHITE, false));
                EvsanixUi.remoteTarget(card, 4);
                card.setContentDescription(episode.name + ", assistir episódio");
                // Identity compare: only the exact entry returned by lastEpisode passes true,
                // every other episode passes false, never null.
                card.setOnClickListener(view -> play(episode, episode == finale));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(EvsanixUi.dp(MainActivity.this, 192), -2);
                cardParams.rightMargin = EvsanixUi.dp(MainActivity.this, 10);
                stripRow.addView(card, cardParams);
            }
            TvCinema.enterOnDraw(episodeColumn);
            }};
            render.run();
        }
    }

    private void closeDetails() {
        detailEntry = null;
        // Order sets precedence: history first, then the catalog tabs, then search, then explore.
        if (detailFromHistory) {showHistory(); restoreBrowseFocus(); return;}
        if (tab != 0) {detailOrigin = null; restoreGridFocus = tab == 2; showCatalog(tab == 1); return;}
        if (detailFromSearch) {restoreSearchFocus = true; showTvSearch(query); return;}
        showExplore(); restoreBrowseFocus();
    }

    private void restoreBrowseFocus() {
        ScrollView browseScroll = (ScrollView) body.findViewWithTag("tv_browse_scroll");
        if (browseScroll == null || detailOrigin == null) return;
        View restoreTarget;
        if (detailFromHero && tvHero != null) {
            tvHero.restore(detailOrigin);
            restoreTarget = tvHero.findViewWithTag("tv_hero_watch");
        } else {
            restoreTarget = body.findViewWithTag(contentTag(detailOrigin));
        }
        // Returns before clearing detailOrigin and restoreSearchFocus, so both stay set while
        // another page is requested.
        if (restoreTarget == null && restoreSearchFocus && nextPage < total) {maybeLoadMore(); return;}
        int restoredScroll = detailScrollY;
        detailOrigin = null; restoreSearchFocus = false;
        View scrollTarget = restoreTarget;
        // Posted so focus and scroll apply after the rebuilt list is laid out.
        browseScroll.post(() -> {if (scrollTarget != null) scrollTarget.requestFocus(); browseScroll.scrollTo(0, restoredScroll);});
    }

    private void toggleFavorite(PlaylistParser.Entry entry) {
        // remove returns false when the url was absent, so one call toggles membership.
        if (!favorites.remove(entry.url)) favorites.add(entry.url);
        // A fresh set is stored, separate from the favorites field that later toggles change.
        prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        Toast.makeText(this, favorites.contains(entry.url) ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        // While a detail screen is open the lists behind it are not rebuilt.
        if (detailEntry != null) return;
        if (tab == 0 && query.isEmpty()) renderShelves();
        else if (tab == 0 || tab == 1 || tab == 2) requestResults(0);
    }

    private void openContent(PlaylistParser.Entry entry) {
        openContent(entry, getCurrentFocus());
    }

    private void openContent(PlaylistParser.Entry entry, View source) {
        int kind = ContentKind.of(entry);
        // Kind 3 is what play() sends as live, so live entries skip the detail screen.
        if (kind == 3) {play(entry); return;}
        ScrollView browseScroll = (ScrollView) body.findViewWithTag("tv_browse_scroll");
        // Scroll position and origin are kept so closeDetails can return to the same place; 0 when
        // no browse scroll is shown.
        detailScrollY = browseScroll == null ? 0 : browseScroll.getScrollY();
        detailFromSearch = searchScreen; detailFromHistory = historyScreen; detailOrigin = entry; detailFromHero = source != null && source == tvHero;
        details(entry);
    }

    private void play(PlaylistParser.Entry entry) {play(entry, null);}

    private void play(PlaylistParser.Entry entry, Boolean seriesFinale) {
        if (!LicenseGate.canUse(this)) {LicenseGate.show(this); return;}
        if (prefs.getBoolean("device_banned", false)) {failed("Este aparelho foi bloqueado pela revenda."); return;}
        // Series never start playback here; they open their detail screen.
        if (FastCatalog.series(entry)) {details(entry); return;}
        if (!Profiles.allowed(prefs, entry)) return;
        // After the gate passes it calls play again, which re-runs the license, ban and profile
        // checks.
        if (!ParentalControl.allowed(this, entry)) {
            ParentalControl.gate(this, entry, () -> play(entry, seriesFinale));
            return;
        }
        if (!Profiles.allowed(prefs, entry)) {
            Toast.makeText(this, "Conteúdo indisponível no perfil Kids", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContentKind.of(entry) == 3) selectedChannel = entry;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("name", entry.name); intent.putExtra("group", entry.group); intent.putExtra("logo", entry.logo); intent.putExtra("url", entry.url); intent.putExtra("live", ContentKind.of(entry) == 3);
        intent.putExtra("playback_url", PlaybackOptions.address(entry.url, ContentKind.of(entry) == 3, streamOutput));
        // A null flag, as from play(entry), leaves the extra out entirely rather than sending
        // false.
        if (seriesFinale != null) intent.putExtra("series_finale", seriesFinale.booleanValue());
        startActivity(intent);
        TvCinema.activityTransition(this);
    }

    private void addChannelInfo(LinearLayout parent, boolean landscape) {
        parent.setBackground(TvCinema.panel(this, 18));
        PreviewFrame preview = new PreviewFrame(this, landscape ? 0.24f : 0.38f);
        preview.setTag("live_preview_frame");
        FrameLayout previewArea = preview.video();
        // The "android" engine previews through NativePreview; any other value uses an ExoPlayer
        // PlayerView.
        if (PlaybackOptions.engine(prefs).equals("android")) {
            nativePreview = new NativePreview(this);
            previewArea.addView(nativePreview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        } else {
            previewView = (PlayerView) getLayoutInflater().inflate(R.layout.evsanix_preview, previewArea, false);
            previewView.setUseController(false); previewView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER); previewView.setShutterBackgroundColor(0xff000000); previewView.setFocusable(false);
            previewArea.addView(previewView, new FrameLayout.LayoutParams(-1, -1));
        }
        // Added after the video view so it lies on top and hides the video until the first frame
        // renders.
        channelInfoLogo = new ImageView(this); channelInfoLogo.setBackgroundColor(0xff000000); channelInfoLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewArea.addView(channelInfoLogo, new FrameLayout.LayoutParams(-1, -1));
        preview.setFocusable(true); preview.setFocusableInTouchMode(true);
        // Hover entry takes focus so a pointer acts like the D-pad; returning false leaves the
        // event unconsumed.
        preview.setOnHoverListener((view, event) -> {if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocus(); return false;});
        preview.setForeground(TvCinema.focusRing(this, 14));
        preview.setOnClickListener(view -> {if (selectedChannel != null) activateChannel(selectedChannel);});
        preview.setContentDescription("Prévia do canal · tela cheia");
        add(parent, previewTitle = EvsanixUi.text(this, "Selecione um canal", 21, EvsanixUi.WHITE, true), 4);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2); previewParams.gravity = Gravity.CENTER_HORIZONTAL; previewParams.bottomMargin = EvsanixUi.dp(this, 8);
        parent.addView(preview, previewParams); previewLoading = NeonLoading.addTo(parent, "Conectando ao canal"); add(parent, previewMessage = EvsanixUi.text(this, "", 12, 0xffc7bacf, false), 6);
        add(parent, EvsanixUi.text(this, "OK abre a prévia. Pressione novamente para tela cheia.", 12, 0xffd4abff, false), 10); add(parent, epgHost = EvsanixUi.column(this), 0);
        // Refills the rebuilt panel with the channel chosen before.
        if (selectedChannel != null) selectChannel(selectedChannel);
    }

    private void selectChannel(PlaylistParser.Entry entry) {
        if (!Profiles.allowed(prefs, entry)) return;
        if (!ParentalControl.allowed(this, entry)) {
            ParentalControl.gate(this, entry, () -> selectChannel(entry));
            return;
        }
        // Without the info panel there is nowhere to preview, so the channel plays directly.
        if (channelInfoLogo == null) {play(entry); return;}
        selectedChannel = entry; previewTitle.setText(entry.name); previewMessage.setText(""); artwork.load(channelInfoLogo, entry.logo); loadEpg(entry); preparePreview(entry);
        // Rows redraw against the new selectedChannel.
        if (channels != null && channels.getAdapter() instanceof BaseAdapter) ((BaseAdapter) channels.getAdapter()).notifyDataSetChanged();
    }

    private void preparePreview(PlaylistParser.Entry entry) {
        if (!LicenseGate.canUse(this)) {LicenseGate.show(this); return;}
        if (!Profiles.allowed(prefs, entry)) return;
        if (!ParentalControl.allowed(this, entry)) {
            ParentalControl.gate(this, entry, () -> preparePreview(entry));
            return;
        }
        // The session is read only after releasePreview has bumped it, so every listener below
        // belongs to this preview alone and goes quiet once another preview or a release bumps it
        // again.
        releasePreview(); long requestedPreview = previewSession;
        previewHistoryEntry = entry;
        previewLoading.setLoading(true); String address = PlaybackOptions.address(entry.url, true, streamOutput);
        if (nativePreview != null) {
            // Copied so the User-Agent override below does not change the map NetworkClient
            // returns.
            Map<String, String> nativeHeaders = new HashMap<>(NetworkClient.headers(address));
            nativeHeaders.put("User-Agent", NAVIGATION_USER_AGENT);
            // History is written only if this session is still current when preparation finishes.
            nativePreview.setOnPreparedListener(player -> {if (requestedPreview != previewSession) return; nativePreviewReady = true; nativePreview.start(); WatchHistory.save(prefs, entry, 0, 0, true, false);});
            nativePreview.setOnInfoListener((player, what, extra) -> {if (requestedPreview == previewSession && what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {channelInfoLogo.setVisibility(View.INVISIBLE); previewLoading.setLoading(false);} return false;});
            // Returning true marks the error as handled; the logo comes back over the black video
            // area so the panel does not stay blank.
            nativePreview.setOnErrorListener((player, what, extra) -> {if (requestedPreview == previewSession) {nativePreviewReady = false; previewLoading.setLoading(false); channelInfoLogo.setVisibility(View.VISIBLE); previewMessage.setText("O player Android não abriu a prévia. Pressione OK para tentar em tela cheia.");} return true;});
            nativePreview.setVideoURI(Uri.parse(address), nativeHeaders);
            return;
        }
        // No preview surface exists, so the spinner is cleared and nothing plays.
        if (previewView == null) {previewLoading.setLoading(false); return;}
        NetworkClient.initialize();
        OkHttpDataSource.Factory dataSource = new OkHttpDataSource.Factory(SecureDns.CLIENT).setUserAgent(NAVIGATION_USER_AGENT).setDefaultRequestProperties(NetworkClient.headers(address));
        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialize.
        previewPlayer = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setEnableDecoderFallback(true)).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSource)).build();
        previewView.setPlayer(previewPlayer); previewPlayer.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {if (requestedPreview != previewSession) return; channelInfoLogo.setVisibility(View.INVISIBLE); previewLoading.setLoading(false);}
            // Runs on every change to playing, so a preview that pauses and resumes writes history
            // again.
            @Override public void onIsPlayingChanged(boolean isPlaying) {if (requestedPreview == previewSession && isPlaying) WatchHistory.save(prefs, entry, 0, 0, true, false);}
            @Override public void onPlaybackStateChanged(int state) {if (requestedPreview != previewSession) return; if (state == Player.STATE_BUFFERING) previewLoading.setLoading(true); if (state == Player.STATE_READY) {previewMessage.setText(""); previewLoading.setLoading(false);}}
            @Override public void onPlayerError(PlaybackException error) {if (requestedPreview != previewSession) return; channelInfoLogo.setVisibility(View.VISIBLE); previewLoading.setLoading(false); previewMessage.setText("A prévia está indisponível. Pressione OK novamente para abrir o canal em tela cheia.");}
        });
        previewPlayer.setMediaItem(MediaItem.fromUri(address)); previewPlayer.prepare(); previewPlayer.setPlayWhenReady(true);
    }

    // Bumping the session makes callbacks of the previous preview ignore themselves.
    private void releasePreview() {previewSession++; if (channelInfoLogo != null) channelInfoLogo.setVisibility(View.VISIBLE); if (previewLoading != null) previewLoading.setLoading(false); if (nativePreview != null) {if (nativePreviewReady && nativePreview.isPlaying() && previewHistoryEntry != null) WatchHistory.save(prefs, previewHistoryEntry, 0, 0, true, false); nativePreview.stopPlayback(); nativePreviewReady = false;} if (previewPlayer != null) {if (previewHistoryEntry != null && previewPlayer.getPlaybackState() == Player.STATE_READY && previewPlayer.getPlayWhenReady()) WatchHistory.save(prefs, previewHistoryEntry, 0, 0, true, false); if (previewView != null) previewView.setPlayer(null); previewPlayer.release(); previewPlayer = null;} previewHistoryEntry = null;}
}
