/*
 * Plays one playlist entry fullscreen through either a Media3 ExoPlayer in a PlayerView or the
 * platform VideoView, picked by PlaybackOptions.engine. onCreate checks the profile and then waits
 * on LicenseGate and ParentalControl; only their success callback builds the views in
 * openAuthorized, and startAuthorized opens the stream from onStart or from that callback,
 * whichever comes second. Both engines share the fields position, play, nativeReady and player,
 * which playbackPosition, saveHistory, the transport controls and the lifecycle methods read. One
 * main-thread Handler runs the history checkpoint, timeline clock, controls auto-hide and
 * recommendation clock, while a single-thread executor does catalogue lookups and posts results
 * back. A VideoView error switches to Media3, and a Media3 decoder error is retried at most twice
 * with a pinned video track.
 */
package com.evsanix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fullscreen player backed by Media3 or the platform VideoView. */
public final class PlayerActivity extends FragmentActivity {
  /**
   * Intent extra key. When it is present, showRecommendations runs only if its value is true and
   * skips its own finale lookup. playRecommendation sets it only for episodes picked from the
   * episode dialog.
   */
  static final String SERIES_FINALE = "series_finale";
  /**
   * Only one engine is in use at a time: nativePlayer is non-null for the VideoView engine,
   * otherwise playerView and player are used. player is null before startMedia3 and after
   * releaseMedia3, and nativePlayer becomes null when a VideoView error hands over to Media3.
   */
  private PlayerView playerView; private ExoPlayer player; private VideoView nativePlayer;
  /**
   * nativeReady is set by the VideoView prepared callback and cleared on start, error and stop;
   * every VideoView position or duration query checks it first. parentalReady becomes true once
   * both gates pass, and onStart and the D-pad handling wait for it.
   */
  private boolean nativeReady; private boolean parentalReady;
  private View recommendationsPanel; private FrameLayout playerRoot;
  private FrameLayout videoArea;
  private NeonLoading videoLoading;
  /**
   * position and play hold the resume point and whether to start playing. They are refreshed from
   * the live engine on stop, on saved state, on retry and during decoder recovery, and the next
   * player reads them. live hides the timeline and turns off seeking, resume and recommendations.
   */
  private TextView message, rewind, pause, forward, retry; private String url, playbackUrl; private long position; private boolean play, live, activityStarted, recommendationsShown;
  /**
   * startedAt stays non-zero only until the first READY state and yields startup_ms; bufferAt is
   * stamped at each BUFFERING state and yields buffer_ms. The decoder names come from analytics
   * callbacks and serve as the fallback name of a failed decoder.
   */
  private long startedAt, bufferAt; private String videoDecoder, audioDecoder;
  /**
   * selectedTracks keeps the last non-empty track report for recoverDecoder to pin and is reset on
   * each startMedia3. recoveryTrack is the override applied to the next player that is built.
   */
  private Tracks selectedTracks = Tracks.EMPTY; private TrackSelectionOverride recoveryTrack;
  /**
   * decoderRetries counts recovery restarts since the last resetDecoderRecovery and only ever
   * reaches 0, 1 or 2. rejectedDecoders holds codec names that later players skip.
   */
  private int decoderRetries; private final Set<String> rejectedDecoders = new HashSet<>();
  /**
   * True while OK is held on a seek button, so that the key release is swallowed instead of firing
   * a click.
   */
  private boolean repeatingSeek;
  private LinearLayout bottom, timeline, transport;
  private TextView elapsedTime, totalTime;
  private ProgressBar playbackProgress;
  /**
   * chromeOpeningKey is the key code whose press opened the controls; it is swallowed until
   * released, and 0 means none.
   */
  private boolean chromeVisible; private int chromeOpeningKey;
  /**
   * historyEntry is built from the intent extras. It drives the profile and parental checks, watch
   * history, channel zapping and recommendation lookups.
   */
  private PlaylistParser.Entry historyEntry; private SharedPreferences prefs;
  private final PosterLoader recommendationArt = new PosterLoader();
  // Background worker for catalogue lookups.
  private final ExecutorService recommendationsWorker = Executors.newSingleThreadExecutor();
  /**
   * Main-thread handler for the checkpoint, clocks, auto-hide and every result posted back from
   * the worker. onDestroy clears all of its callbacks.
   */
  private final Handler historyHandler = new Handler(Looper.getMainLooper());
  /**
   * Saves progress every 10 s and reschedules itself. startMedia3 and startNative remove it before
   * posting, so only one chain runs, and onStop removes it.
   */
  private final Runnable checkpoint = new Runnable() {
    @Override public void run() { saveHistory(false); historyHandler.postDelayed(this, 10000); }
  };
  /**
   * For 1.5 s after a VideoView seek, playbackPosition reports this target instead of the player's
   * own position; -1 means no pending seek. Example: a seek to 70000 at uptime 10000 reports 70000
   * until uptime 11500.
   */
  private long pendingNativePosition = -1, pendingNativeUntil;
  /**
   * Redraws the timeline every 250 ms. It stops rescheduling itself once the controls hide or the
   * activity stops, and showChrome(true) restarts it.
   */
  private final Runnable updateClock = new Runnable() {
    @Override public void run() {
      if (chromeVisible && activityStarted) { updateTimeline(); historyHandler.postDelayed(this, 250); }
    }
  };
  /**
   * Posted 4 s after each showChrome(true) unless the retry button is showing.
   */
  private final Runnable hideChrome = () -> showChrome(false);
  /**
   * Polls DeviceSync every 30 s between onResume and onPause.
   */
  private final Handler managedHandler = new Handler(Looper.getMainLooper());
  private final Runnable managedPoll = new Runnable() {
    @Override public void run() { DeviceSync.poll(PlayerActivity.this); managedHandler.postDelayed(this, 30000); }
  };
  /**
   * Ticks once a second for on-demand titles. It shows the recommendations when playback is inside
   * the end window and actually playing, and hides them outside it. Once the activity stops it
   * returns without rescheduling.
   */
  private final Runnable recommendationClock = new Runnable() {
    @Override public void run() {
      if (!activityStarted) return;
      long position = playbackPosition(), duration = playbackDuration();
      if (inRecommendationWindow(position, duration)) {
        boolean playing = nativePlayer != null ? nativeReady && nativePlayer.isPlaying()
            : player != null && player.isPlaying();
        if (playing) showRecommendations();
      } else {
        hideRecommendations();
      }
      if (!live) historyHandler.postDelayed(this, 1000);
    }
  };
  /**
   * The gate callback may run before or after onStart. The callback starts playback only if
   * activityStarted is set, and onStart starts it only if parentalReady is set, so whichever
   * happens second opens the stream once.
   */
  @Override public void onCreate(@Nullable Bundle state) {
    super.onCreate(state);
    prefs = Profiles.preferences(this); url = getIntent().getStringExtra("url");
    String name = getIntent().getStringExtra("name"), group = getIntent().getStringExtra("group"),
        logo = getIntent().getStringExtra("logo");
    // Missing extras become a default name or empty strings, so later code never sees null fields
    // in historyEntry.
    historyEntry = new PlaylistParser.Entry(name == null ? "Conteúdo" : name,
        group == null ? "" : group, url == null ? "" : url, logo == null ? "" : logo);
    live = getIntent().getBooleanExtra("live", false);
    // Profiles that may not see this entry close the player right away.
    if (!Profiles.allowed(prefs, historyEntry)) { finish(); return; }
    LicenseGate.whenAllowed(this, () -> ParentalControl.gate(this, historyEntry,
        () -> { parentalReady = true; openAuthorized(state); if (activityStarted) startAuthorized(); }, this::finish));
  }

  /**
   * Builds the whole view tree and resolves the address and resume point. It runs once, after the
   * gates pass.
   */
  private void openAuthorized(@Nullable Bundle state) {
    startedAt = SystemClock.elapsedRealtime();
    Telemetry.emit(this, "play_start", 0);
    // An explicit playback_url extra wins. Otherwise PlaybackOptions.address derives one from url,
    // live and the stream_output preference, which defaults to "mpegts".
    playbackUrl = getIntent().getStringExtra("playback_url");
    if (playbackUrl == null) {
      playbackUrl = PlaybackOptions.address(url, live, prefs.getString("stream_output", "mpegts"));
    }
    // Resume point, in priority order: the saved instance state, then 0 for live, then the stored
    // PlaybackHistory position when url is set and the resume preference is on (default true),
    // otherwise 0. play comes from saved state or else the autoplay preference.
    position = state != null ? state.getLong("position") : live ? 0
        : url != null && prefs.getBoolean("resume", true) ? PlaybackHistory.position(prefs, url) : 0;
    play = state != null ? state.getBoolean("play", true) : prefs.getBoolean("autoplay", true);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(0xFF0D0914);
    getWindow().setNavigationBarColor(0xFF0D0914);
    playerRoot = new FrameLayout(this); playerRoot.setBackgroundColor(0xFF000000);
    FrameLayout root = playerRoot;
    // Pads the root by the system window insets so the controls stay clear of any system bars, and
    // returns the insets unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    videoArea = new FrameLayout(this); root.addView(videoArea, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The "android" engine uses VideoView. It is made non-focusable so D-pad focus stays on the
    // controls.
    if (PlaybackOptions.engine(prefs).equals("android")) {
      nativePlayer = new VideoView(this); nativePlayer.setFocusable(false); nativePlayer.setFocusableInTouchMode(false);
      videoArea.addView(nativePlayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    } else attachMedia3View();
    videoLoading = new NeonLoading(this, "Carregando vídeo");
    videoArea.addView(videoLoading, new FrameLayout.LayoutParams(EvsanixUi.dp(this, 96), EvsanixUi.dp(this, 96), Gravity.CENTER));
    // Taps toggle the controls. The VideoView gets its own listener that consumes every touch and
    // toggles only on ACTION_UP.
    videoArea.setOnClickListener(view -> showChrome(!chromeVisible));
    if (nativePlayer != null) nativePlayer.setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_UP) showChrome(!chromeVisible);
      return true;
    });

    // Status message, retry and transport controls share the bottom panel.
    bottom = EvsanixUi.column(this); bottom.setGravity(Gravity.CENTER); bottom.setPadding(EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 12), EvsanixUi.dp(this, 8)); bottom.setBackground(EvsanixUi.round(this, 0xE9110A20, 18, true));
    message = EvsanixUi.text(this, "", 13, EvsanixUi.WHITE, false); message.setGravity(Gravity.CENTER); bottom.addView(message);
    retry = EvsanixUi.button(this, "Tentar novamente", true); retry.setVisibility(View.GONE);
    // VideoView retry simply restarts startNative. Media3 retry keeps the current position, forces
    // play, clears decoder recovery state and rebuilds the player; it does nothing while no player
    // exists.
    retry.setOnClickListener(view -> {
      if (nativePlayer != null) { startNative(); return; }
      if (player == null) return;
      message.setText(""); retry.setVisibility(View.GONE); showChrome(false);
      videoLoading.setLoading(true); position = player.getCurrentPosition(); play = true;
      resetDecoderRecovery(); releaseMedia3(); startMedia3();
    });
    bottom.addView(retry);
    transport = EvsanixUi.row(this); transport.setGravity(Gravity.CENTER);
    // Each button gets a generated id so the explicit left and right links below chain rewind,
    // pause and forward for D-pad moves.
    rewind = transportButton("−10 s", "Retroceder 10 segundos", () -> seekBy(-10000));
    pause = transportButton("▶", "Reproduzir", this::togglePlayback);
    forward = transportButton("+10 s", "Avançar 10 segundos", () -> seekBy(10000));
    rewind.setNextFocusRightId(pause.getId());
    pause.setNextFocusLeftId(rewind.getId()); pause.setNextFocusRightId(forward.getId());
    forward.setNextFocusLeftId(pause.getId());
    // The timeline exists only for on-demand titles. Its minimum width is screenWidthDp minus 88,
    // clamped to 180–640 dp: a 960 dp screen gives 640, and a 240 dp screen gives 152, raised to
    // 180.
    if (!live) {
      timeline = EvsanixUi.column(this);
      int width = getResources().getConfiguration().screenWidthDp;
      timeline.setMinimumWidth(EvsanixUi.dp(this, Math.min(640, Math.max(180, width - 88))));
      playbackProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      // A maximum of 1000 makes the progress per-mille; updateTimeline scales to it.
      playbackProgress.setMax(1000); playbackProgress.setProgressTintList(ColorStateList.valueOf(0xFFC755FF));
      timeline.addView(playbackProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(this, 9)));
      LinearLayout labels = EvsanixUi.row(this);
      elapsedTime = EvsanixUi.text(this, "0:00", 13, EvsanixUi.WHITE, true);
      totalTime = EvsanixUi.text(this, "—", 13, 0xFFC7BACF, true);
      labels.addView(elapsedTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      labels.addView(totalTime); timeline.addView(labels);
      bottom.addView(timeline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    bottom.addView(transport);
    FrameLayout.LayoutParams controls = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    controls.bottomMargin = EvsanixUi.dp(this, 32); root.addView(bottom, controls);
    // Any non-empty message forces the panel visible even while the controls are hidden, and
    // clearing the message hides the text line.
    message.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int addedCount) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int addedCount) {
        message.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
        if (value.length() > 0) bottom.setVisibility(View.VISIBLE);
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    // showChrome(false) sets the starting visibility of every panel part before the tree is
    // attached.
    showChrome(false); setContentView(root); immerse();
  }

  /**
   * The built-in controller and buffering spinner are off because the activity draws its own.
   * Index 0 keeps the video beneath the loading indicator, even when this runs later during a
   * VideoView fallback.
   */
  private void attachMedia3View() {
    playerView = new PlayerView(this); playerView.setUseController(false); playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER); playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    videoArea.addView(playerView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * A click runs the action and then showChrome(true), which restarts the 4 s auto-hide.
   */
  private TextView transportButton(String label, String description, Runnable action) {
    TextView button = EvsanixUi.button(this, label, false);
    button.setId(View.generateViewId()); button.setContentDescription(description);
    button.setOnClickListener(view -> { action.run(); showChrome(true); });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(EvsanixUi.dp(this, 68), ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(EvsanixUi.dp(this, 4), 0, EvsanixUi.dp(this, 4), 0); transport.addView(button, params);
    return button;
  }

  /**
   * VideoView needs a prepared, non-live stream with a known positive duration. Media3 defers to
   * the player's command availability.
   */
  private boolean seekable() {
    if (nativePlayer != null) return nativeReady && !live && nativePlayer.getDuration() > 0;
    return player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM);
  }

  /**
   * VideoView needs a prepared stream that is either on-demand or reports canPause. Media3 also
   * needs a state other than STATE_IDLE, which holds before prepare and after an error or stop.
   */
  private boolean canTogglePlayback() {
    if (nativePlayer != null) return nativeReady && (!live || nativePlayer.canPause());
    return player != null && player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)
        && player.getPlaybackState() != Player.STATE_IDLE;
  }

  /**
   * The target is clamped to 0 and, when the duration is known, to the duration. Position 5000
   * with −10 s gives 0; position 3595000 with +10 s in a 3600000 title gives 3600000.
   */
  private void seekBy(long deltaMillis) {
    if (!seekable()) return;
    long now = SystemClock.uptimeMillis();
    long target = Math.max(0, playbackPosition() + deltaMillis);
    long duration = playbackDuration();
    if (duration > 0) target = Math.min(target, duration);
    if (nativePlayer != null) {
      // VideoView takes an int millisecond position, hence the Integer.MAX_VALUE cap; the pending
      // value keeps the timeline on the target meanwhile.
      pendingNativePosition = target; pendingNativeUntil = now + 1500;
      nativePlayer.seekTo((int) Math.min(Integer.MAX_VALUE, target));
    } else {
      player.seekTo(target);
    }
    updateTimeline();
    // Jumping back out of the end window removes an open recommendations panel.
    if (!inRecommendationWindow(target, duration)) hideRecommendations();
  }

  /**
   * The stored position is returned while no player exists or the VideoView is unprepared, so
   * saved progress is shown before playback starts.
   */
  private long playbackPosition() {
    if (nativePlayer == null) return player == null ? position : player.getCurrentPosition();
    if (!nativeReady) return position;
    if (pendingNativePosition >= 0 && SystemClock.uptimeMillis() < pendingNativeUntil) {
      return pendingNativePosition;
    }
    return nativePlayer.getCurrentPosition();
  }

  /**
   * Returns 0 when the duration is unknown on the VideoView side. Media3 reports C.TIME_UNSET, a
   * negative value, so every caller tests for a value above zero.
   */
  private long playbackDuration() {
    if (nativePlayer != null) return nativeReady ? nativePlayer.getDuration() : 0;
    return player == null ? 0 : player.getDuration();
  }

  /**
   * Progress is current × 1000 / total: 90000 ms of 3600000 gives 25. current is clamped into
   * 0..total first.
   */
  private void updateTimeline() {
    if (timeline == null) return; timeline.setVisibility(chromeVisible ? View.VISIBLE : View.GONE);
    if (!chromeVisible) return;
    long total = playbackDuration();
    long current = Math.max(0, playbackPosition());
    if (total > 0) current = Math.min(current, total);
    elapsedTime.setText(formatPlaybackTime(current));
    totalTime.setText(total > 0 ? formatPlaybackTime(total) : "—");
    playbackProgress.setProgress(total > 0 ? (int) (current * 1000.0 / total) : 0);
  }

  /**
   * 3725000 ms gives "1:02:05"; 125000 ms gives "2:05". Under an hour the minutes come from
   * seconds / 60 without wrapping.
   */
  private String formatPlaybackTime(long millis) {
    long seconds = millis / 1000, hours = seconds / 3600, minutes = seconds / 60 % 60, s = seconds % 60;
    return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, s)
        : String.format(Locale.ROOT, "%d:%02d", seconds / 60, s);
  }

  /**
   * Media3 toggles on playWhenReady rather than isPlaying, so a stream that is buffering still
   * counts as playing and gets paused.
   */
  private void togglePlayback() {
    if (!canTogglePlayback()) return;
    if (nativePlayer != null) { if (nativePlayer.isPlaying()) nativePlayer.pause(); else nativePlayer.start(); return; }
    if (player.getPlayWhenReady()) player.pause(); else player.play();
  }

  /**
   * The label follows isPlaying for VideoView and playWhenReady for Media3. The row shows only
   * while the controls are visible and at least one control can act.
   */
  private void updateTransport() {
    if (transport == null) return;
    boolean seek = seekable(); rewind.setVisibility(seek ? View.VISIBLE : View.GONE); forward.setVisibility(seek ? View.VISIBLE : View.GONE);
    pause.setVisibility(canTogglePlayback() ? View.VISIBLE : View.GONE);
    boolean active = nativePlayer != null ? nativeReady && nativePlayer.isPlaying()
        : player != null && player.getPlayWhenReady();
    pause.setText(active ? "Ⅱ" : "▶");
    pause.setContentDescription(active ? "Pausar" : "Reproduzir");
    transport.setVisibility(chromeVisible && (seek || canTogglePlayback()) ? View.VISIBLE : View.GONE);
  }

  /**
   * chromeVisible is recorded even before openAuthorized has built the views, when bottom is still
   * null.
   */
  private void showChrome(boolean visible) {
    chromeVisible = visible; if (bottom == null) return;
    boolean wasVisible = bottom.getVisibility() == View.VISIBLE;
    message.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE); updateTransport(); updateTimeline();
    // The timeline refreshes only while the controls are shown.
    historyHandler.removeCallbacks(updateClock);
    if (visible) historyHandler.postDelayed(updateClock, 250);
    // The panel stays up for transport, for the timeline when shown, or for a message or retry
    // button.
    bottom.setVisibility(transport.getVisibility() == View.VISIBLE || (timeline != null && visible)
        || message.length() > 0 || retry.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    // The entry animation runs only on a hidden-to-visible change of the panel.
    if (visible && !wasVisible && bottom.getVisibility() == View.VISIBLE) {
      TvCinema.enter(bottom);
    }
    // Keep existing focus in the panel or recommendations; otherwise focus retry or play/pause.
    if (visible && (recommendationsPanel == null || !recommendationsPanel.hasFocus())
        && !bottom.hasFocus()) {
      if (retry.getVisibility() == View.VISIBLE) retry.requestFocus();
      else if (pause.getVisibility() == View.VISIBLE && transport.isShown()) pause.requestFocus();
    }
    // Every call cancels the pending auto-hide, so showChrome(true) restarts the 4 s countdown.
    historyHandler.removeCallbacks(hideChrome);
    // Controls stay up while the retry button is shown.
    if (visible && retry.getVisibility() != View.VISIBLE) {
      historyHandler.postDelayed(hideChrome, 4000);
    }
  }

  /**
   * TvCinema.activityReturn runs after the activity is marked finishing.
   */
  @Override public void finish() { super.finish(); TvCinema.activityReturn(this); }

  // Hides the system bars in sticky immersive mode.
  private void immerse() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }

  /**
   * Regaining window focus reapplies the immersive flags.
   */
  @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) immerse(); }

  /**
   * Reapplies the immersive flags and lays out whichever video view is active at the new size.
   */
  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration); immerse();
    if (playerView != null) playerView.requestLayout();
    if (nativePlayer != null) nativePlayer.requestLayout();
  }

  /**
   * The order of checks matters: the license gate, then the recommendations panel, channel
   * zapping, media keys, the swallowed opening key, held-OK seeking, and finally the first-press
   * opening of the controls.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (LicenseGate.handleKey(this, event)) return true;
    int key = event.getKeyCode();
    if (recommendationsPanel != null) {
      // While recommendations are open, BACK closes them and D-pad keys move focus normally.
      if (key == KeyEvent.KEYCODE_BACK) {
        if (event.getAction() == KeyEvent.ACTION_UP) dismissRecommendations();
        return true;
      }
      if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
          || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
          || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) return super.dispatchKeyEvent(event);
    }
    boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
    // Channel keys zap only for live streams. A repeat count of 0 stops a held key from zapping
    // over and over; up is +1 and down is −1.
    if (live && (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
      if (down && event.getRepeatCount() == 0) {
        zap(key == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
      }
      return true;
    }
    if (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY
        || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
      // Media keys act on press only and also consume the release.
      if (down) {
        if (key == KeyEvent.KEYCODE_MEDIA_REWIND) seekBy(-10000);
        else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) seekBy(10000);
        else if (canTogglePlayback()) {
          if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) togglePlayback();
          else if (nativePlayer != null) {
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY) nativePlayer.start();
            else nativePlayer.pause();
          } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) player.play();
          else player.pause();
        }
        showChrome(true);
      }
      return true;
    }
    boolean center = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;

    // The key that opened the controls is consumed until it is released.
    if (chromeOpeningKey == key) {
      // The key stays consumed until its release clears chromeOpeningKey.
      if (!down) chromeOpeningKey = 0; return true;
    }
    // The release that ends a held-OK seek is swallowed so it does not click the button.
    if (center && !down && repeatingSeek) { repeatingSeek = false; return true; }
    View focused = playerRoot == null ? null : playerRoot.findFocus();
    // A repeat count above 0 means OK is held down, and each repeat seeks another 10 s.
    if (chromeVisible && center && down && event.getRepeatCount() > 0
        && (focused == rewind || focused == forward)) {
      // Holding OK on a seek button repeats the seek; clear the pressed state so release does not click.
      if (!repeatingSeek) focused.setPressed(false);
      repeatingSeek = true; seekBy(focused == rewind ? -10000 : 10000);
      showChrome(true); return true;
    }
    // This runs only while the recommendations panel does not hold focus.
    if (parentalReady && (recommendationsPanel == null || !recommendationsPanel.hasFocus()) && (center
        || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
        || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
      // The first press only opens the controls; later keys move focus normally.
      if (down && !chromeVisible) { chromeOpeningKey = key; showChrome(true); return true; }
      // Later presses keep the controls up by restarting the auto-hide.
      if (down) showChrome(true);
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Playback waits until the gates pass; the gate callback starts it otherwise.
   */
  @Override protected void onStart() {
    super.onStart(); activityStarted = true; if (!parentalReady) return; startAuthorized();
  }

  /**
   * ConnectionConfig.playlist rejects an unusable address with IllegalArgumentException, which
   * shows an invalid-link message and opens no player. A null url is checked as "".
   */
  private void startAuthorized() {
    try { ConnectionConfig.playlist(url == null ? "" : url); } catch (IllegalArgumentException e) {
      message.setText("Link inválido."); showChrome(true);
      return;
    }
    resetDecoderRecovery();
    // The clock is removed before posting so only one chain runs, for on-demand titles only.
    if (!live) { historyHandler.removeCallbacks(recommendationClock); historyHandler.post(recommendationClock); }
    if (nativePlayer != null) startNative(); else startMedia3();
  }

  private void resetDecoderRecovery() {
    decoderRetries = 0; rejectedDecoders.clear(); recoveryTrack = null;
  }

  /**
   * Builds a fresh ExoPlayer on every attempt, and callers release any previous one first.
   * Requests go through OkHttp on SecureDns.CLIENT with a fixed User-Agent and NetworkClient
   * headers for url.
   */
  private void startMedia3() {
    NetworkClient.initialize();
    OkHttpDataSource.Factory source = new OkHttpDataSource.Factory(SecureDns.CLIENT)
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36")
        .setDefaultRequestProperties(NetworkClient.headers(url));
    selectedTracks = Tracks.EMPTY; videoDecoder = null; audioDecoder = null;
    // The mode defaults to "Estabilidade"; Antispoiler buffering applies only to live streams.
    String mode = prefs.getString("stream_mode", "Estabilidade");
    boolean antispoiler = live && mode.equals("Antispoiler");
    // The selector lambda gets its own copy, so this player keeps the exclusions it was built with
    // even if rejectedDecoders changes later.
    Set<String> forbidden = new HashSet<>(rejectedDecoders);
    DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
        .setEnableDecoderFallback(true)
        // Rebuild codec selection every attempt and skip only the decoders rejected so far.
        .setMediaCodecSelector((name, secure, tunneling) -> availableDecoders(
            MediaCodecSelector.DEFAULT.getDecoderInfos(name, secure, tunneling), forbidden));
    // Recovery attempts run without asynchronous codec queueing.
    if (decoderRetries > 0) {
      // Both recovery attempts, not just the second, run with asynchronous codec queueing turned
      // off.
      renderers.forceDisableMediaCodecAsynchronousQueueing();
    }
    // Buffering: Antispoiler keeps 3–8 s, otherwise 15–50 s; playback starts after 1 s, or 2 s
    // after a rebuffer.
    player = new ExoPlayer.Builder(this, renderers).setSeekBackIncrementMs(10000)
        .setSeekForwardIncrementMs(10000)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(source))
        .setLoadControl(new DefaultLoadControl.Builder()
            .setBufferDurationsMs(antispoiler ? 3000 : 15000,
                antispoiler ? 8000 : 50000, 1000, 2000)
            .build()).build();
    playerView.setPlayer(player);
    // Pins the video track that was playing when the decoder failed.
    if (recoveryTrack != null) {
      player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .setOverrideForType(recoveryTrack).build());
    }
    // Econômico mode caps live video quality unless a recovery track is in force.
    if (live && mode.equals("Econômico") && recoveryTrack == null) {
      player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .setMaxVideoBitrate(1500000)
          .setMaxVideoSize(854, 480).build());
    }
    // Tracks decoder names for recovery and reports playback metrics.
    player.addAnalyticsListener(new AnalyticsListener() {
      // The decoder names recorded here are the fallback when a failure carries no codec info.
      @Override public void onVideoDecoderInitialized(EventTime t, String decoder, long now, long elapsed) { videoDecoder = decoder; }
      @Override public void onAudioDecoderInitialized(EventTime t, String decoder, long now, long elapsed) { audioDecoder = decoder; }
      @Override public void onDroppedVideoFrames(EventTime t, int frames, long elapsed) { Telemetry.emit(PlayerActivity.this, "dropped_frames", frames); }
      @Override public void onLoadCompleted(EventTime t, LoadEventInfo info, MediaLoadData data) { Telemetry.emit(PlayerActivity.this, "download_ms", info.loadDurationMs); }
    });
    player.addListener(new Player.Listener() {
      @Override public void onVideoSizeChanged(VideoSize size) { Telemetry.emit(PlayerActivity.this, "video_height", size.height); }
      // Progress is saved whenever playback starts, and the play/pause label is refreshed.
      @Override public void onIsPlayingChanged(boolean playing) { if (playing) saveHistory(false); updateTransport(); }
      // Empty reports are ignored, so recoverDecoder still has the last real selection to pin.
      @Override public void onTracksChanged(Tracks tracks) { if (!tracks.isEmpty()) selectedTracks = tracks; }
      // Decoder recovery gets the first chance. Otherwise the error shows retry plus a message
      // chosen by cause: HTTP status, decoder failure, or a generic one.
      @Override public void onPlayerError(PlaybackException error) {
        Telemetry.emit(PlayerActivity.this, "play_error", error.errorCode);
        if (recoverDecoder(error)) return;
        videoLoading.setLoading(false); retry.setVisibility(View.VISIBLE);
        Throwable cause = error.getCause();
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
          int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
          message.setText("O servidor recusou o vídeo (HTTP " + code + "). Confira o acesso.");
        } else if (isDecoderError(error.errorCode)) {
          message.setText("Os decodificadores internos deste aparelho não conseguiram abrir o formato deste vídeo.");
        } else {
          message.setText("Não foi possível reproduzir. Confira a conexão, o acesso e o formato do vídeo.");
        }
        showChrome(true);
      }
      @Override public void onPlaybackStateChanged(int state) {
        videoLoading.setLoading(state == Player.STATE_BUFFERING);
        if (state == Player.STATE_BUFFERING) bufferAt = SystemClock.elapsedRealtime();
        // The first ready state measures startup; later ones measure rebuffering.
        if (state == Player.STATE_READY) {
          // startedAt is set only in openAuthorized, so only the first READY of this activity
          // counts as startup; a READY after a rebuild or rebuffer reports buffer_ms if bufferAt
          // was stamped.
          boolean opening = startedAt > 0;
          updateTimeline();
          if (opening) {
            Telemetry.emit(PlayerActivity.this, "startup_ms", SystemClock.elapsedRealtime() - startedAt);
            startedAt = 0;
          } else if (bufferAt > 0) {
            Telemetry.emit(PlayerActivity.this, "buffer_ms", SystemClock.elapsedRealtime() - bufferAt);
          }
          bufferAt = 0;
          message.setText(""); retry.setVisibility(View.GONE);
          // The first READY of an on-demand title reveals the controls; otherwise their visibility
          // stays as it was.
          showChrome(chromeVisible || (opening && !live));
          if (player.getPlayWhenReady()) saveHistory(false);
        }
        // At the end, the stored position becomes max(5000, duration), e.g. 3600000 for an
        // hour-long title, or 5000 when the duration is unknown. With position equal to duration,
        // the end-window check passes.
        if (state == Player.STATE_ENDED) { saveHistory(true); PlaybackHistory.save(prefs, url, Math.max(5000, player.getDuration()), player.getDuration(), live); if (inRecommendationWindow(playbackPosition(), playbackDuration())) showRecommendations(); }
      }
    });
    MediaItem.Builder media = new MediaItem.Builder().setUri(playbackUrl);
    // Antispoiler keeps live playback 2 s behind the edge (at least 0.5 s) and speeds up to 1.03×
    // to catch up.
    if (live && prefs.getString("stream_mode", "").equals("Antispoiler")) {
      media.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
          .setTargetOffsetMs(2000).setMinOffsetMs(500).setMaxPlaybackSpeed(1.03f).build());
    }
    player.setMediaItem(media.build());
    // On-demand titles seek to the resume point before prepare; live starts at the default
    // position.
    if (!live) player.seekTo(position);
    videoLoading.setLoading(true);
    player.prepare(); player.setPlayWhenReady(play);
    // The checkpoint restarts with every new player.
    historyHandler.removeCallbacks(checkpoint); historyHandler.postDelayed(checkpoint, 10000);
  }

  /**
   * The first decoder failure rebuilds the player with the failing track pinned. The second does
   * the same, but needs a known decoder name, which it then excludes. A third failure, a
   * non-decoder error or no video track to pin returns false, so the error is shown.
   */
  private boolean recoverDecoder(PlaybackException error) {
    if (!isDecoderError(error.errorCode) || decoderRetries >= 2
        || !(error instanceof ExoPlaybackException)) return false;
    Format format = ((ExoPlaybackException) error).rendererFormat;
    TrackSelectionOverride selection = exactVideoTrack(selectedTracks, format);
    if (selection == null) return false;
    Throwable cause = error.getCause();
    // The failed codec's name comes from the exception when it carries codec info; otherwise it is
    // the recorded audio or video decoder, chosen by the failing format's MIME type.
    String failedDecoder = cause instanceof MediaCodecDecoderException
        && ((MediaCodecDecoderException) cause).codecInfo != null
        ? ((MediaCodecDecoderException) cause).codecInfo.name
        : format != null && MimeTypes.isAudio(format.sampleMimeType) ? audioDecoder : videoDecoder;
    if (decoderRetries == 1 && failedDecoder == null) return false;
    // Captures the resume point from the failing player so the rebuilt one continues there.
    position = player.getCurrentPosition(); play = player.getPlayWhenReady();
    recoveryTrack = selection;
    decoderRetries++;
    // The second attempt also excludes the decoder that failed.
    if (decoderRetries == 2) rejectedDecoders.add(failedDecoder);
    // The rebuild is posted to a later main-loop turn and is skipped if the activity stopped or
    // the player was already replaced.
    videoLoading.setLoading(true); final Player failed = player;
    historyHandler.post(() -> {
      if (!activityStarted || isFinishing() || player != failed) return;
      releaseMedia3(); startMedia3();
    });
    return true;
  }

  // Drops rejected decoders unless that would leave none.
  static List<MediaCodecInfo> availableDecoders(List<MediaCodecInfo> decoders,
      Set<String> forbidden) {
    // Example: decoders [a, b] with forbidden {a} give [b]; with forbidden {a, b} the unfiltered
    // [a, b] comes back.
    if (forbidden.isEmpty()) return decoders;
    List<MediaCodecInfo> filtered = new ArrayList<>();
    for (MediaCodecInfo decoder : decoders) {
      if (!forbidden.contains(decoder.name)) filtered.add(decoder);
    }
    return filtered.isEmpty() ? decoders : filtered;
  }

  // Prefers the video track matching the failed format, else the first selected video track.
  static TrackSelectionOverride exactVideoTrack(Tracks tracks, Format format) {
    TrackSelectionOverride fallback = null;
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
      for (int i = 0; i < group.length; i++) {
        // A null or audio format never equals a video track format, so those cases fall back to
        // the first selected video track, or null when none exists.
        if (group.getTrackFormat(i).equals(format)) {
          return new TrackSelectionOverride(group.getMediaTrackGroup(), i);
        }
        if (fallback == null && group.isTrackSelected(i)) {
          fallback = new TrackSelectionOverride(group.getMediaTrackGroup(), i);
        }
      }
    }
    return fallback;
  }

  /**
   * Detaches the view before release and nulls player; it needs a non-null player.
   */
  private void releaseMedia3() { playerView.setPlayer(null); player.release(); player = null; }

  // Looks up the adjacent channel off the main thread, then opens it in a new player.
  private void zap(int direction) {
    recommendationsWorker.execute(() -> {
      try {
        PlaylistParser.Entry next = new CatalogStore(new File(getFilesDir(), "catalog"))
            .adjacentChannel(historyEntry, direction);
        // A null result means there is no neighbouring channel, and the current one keeps playing.
        if (next == null) return;
        historyHandler.post(() -> {
          // The neighbour is re-checked against the profile, progress is saved, and the new
          // activity replaces this one with live set to true.
          if (isFinishing() || !Profiles.allowed(prefs, next)) return;
          Telemetry.emit(this, "zap", 0);
          saveHistory(false);
          startActivity(new Intent(this, PlayerActivity.class)
              .putExtra("url", next.url).putExtra("name", next.name)
              .putExtra("group", next.group).putExtra("logo", next.logo).putExtra("live", true));
          finish();
        });
      } catch (Exception e) {
        // Keep the current channel if the lookup fails.
      }
    });
  }

  /**
   * Clears readiness and any pending seek, then registers the listeners before setVideoURI starts
   * preparation.
   */
  private void startNative() {
    nativeReady = false; pendingNativePosition = -1; videoLoading.setLoading(true);
    message.setText(""); retry.setVisibility(View.GONE); showChrome(false);
    nativePlayer.setOnPreparedListener(p -> {
      nativeReady = true; videoLoading.setLoading(false); message.setText(""); retry.setVisibility(View.GONE);
      // Restore the saved position before starting.
      if (!live && position > 0) {
        // The pending target keeps the timeline on the resume point while the seek settles.
        pendingNativePosition = position; pendingNativeUntil = SystemClock.uptimeMillis() + 1500;
        nativePlayer.seekTo((int) Math.min(Integer.MAX_VALUE, position));
      }
      // After preparing, on-demand titles show the controls and live ones keep them hidden.
      if (play) nativePlayer.start(); showChrome(!live);
    });
    nativePlayer.setOnErrorListener((p, what, extra) -> {
      // On error, fall back to Media3 from the last known position.
      VideoView failed = nativePlayer; if (nativeReady) { position = failed.getCurrentPosition(); play = failed.isPlaying(); } nativeReady = false;
      historyHandler.post(() -> {
        if (nativePlayer != failed || !activityStarted || isFinishing()) return;
        // Media3 then resumes from the captured position and play state.
        failed.stopPlayback(); videoArea.removeView(failed); nativePlayer = null; attachMedia3View(); startMedia3();
      }); return true;
    });
    // Completion records the title as watched and may open the recommendations.
    nativePlayer.setOnCompletionListener(p -> { saveHistory(true); if (inRecommendationWindow(playbackPosition(), playbackDuration())) showRecommendations(); });
    // The headers are copied into a mutable map so the User-Agent can be added; here they are
    // keyed by playbackUrl rather than url.
    HashMap<String, String> headers = new HashMap<>(NetworkClient.headers(playbackUrl));
    headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"); nativePlayer.setVideoURI(Uri.parse(playbackUrl), headers);
    historyHandler.removeCallbacks(checkpoint); historyHandler.postDelayed(checkpoint, 10000);
  }

  /**
   * VideoView saves only once prepared, and a watched on-demand title stores max(5000, duration).
   * Media3 skips when there is no player, when it is not READY (unless watched), or when a live
   * stream is paused. Live streams update WatchHistory only.
   */
  private void saveHistory(boolean watched) {
    if (watched) Telemetry.emit(this, "play_end", 0);
    if (nativePlayer != null) {
      if (!nativeReady) return;
      long current = nativePlayer.getCurrentPosition(), duration = nativePlayer.getDuration();
      WatchHistory.save(prefs, historyEntry, current, duration, live, watched);
      if (!live) PlaybackHistory.save(prefs, url, watched ? Math.max(5000, duration) : current, duration, false);
      return;
    } if (player == null || !(watched || player.getPlaybackState() == Player.STATE_READY) || (live && !player.getPlayWhenReady())) return;
    long current = player.getCurrentPosition(), duration = player.getDuration();
    WatchHistory.save(prefs, historyEntry, current, duration, live, watched);
    if (!live) PlaybackHistory.save(prefs, url, current, duration, false);
  }

  /**
   * Adds a full-width child with a bottom margin given in dp.
   */
  private void add(LinearLayout panel, View view, int margin) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = EvsanixUi.dp(this, margin); panel.addView(view, params);
  }

  // Media3 decoder error codes.
  static boolean isDecoderError(int code) {
    // The same test picks between a recovery attempt and the decoder error message.
    return code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
        || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
        || code == PlaybackException.ERROR_CODE_DECODING_FAILED
        || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
        || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
        || code == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED;
  }

  // True near the end of a title.
  static boolean inRecommendationWindow(long position, long duration) {
    // The window is min(120000, duration / 10): a 10-minute title uses its last 60 s, and an
    // hour-long one its last 120 s. A zero position or an unknown duration never qualifies.
    if (duration <= 0 || position <= 0 || position > duration) return false;
    // At most the final two minutes, and at most the final ten percent for short files.
    long window = Math.min(120000, duration / 10);
    return duration - position <= window;
  }

  // Shows next-up picks once per title; a series episode only counts when it is the finale.
  private void showRecommendations() {
    // The flag is set before the async lookup. Only leaving the window before results arrive
    // resets it, which lets a later clock tick try again.
    if (live || recommendationsShown || (getIntent().hasExtra(SERIES_FINALE)
        && !getIntent().getBooleanExtra(SERIES_FINALE, false))) return;
    recommendationsShown = true;
    // Completed items are gathered on the main thread and handed to the worker.
    String source = prefs.getString("playlist_url", "");
    Set<String> watched = new HashSet<>();
    for (WatchHistory.Item item : WatchHistory.all(prefs)) {
      if (item.completed) watched.add(Recommendations.identity(item.entry));
    }
    recommendationsWorker.execute(() -> {
      try {
        CatalogStore catalog = new CatalogStore(new File(getFilesDir(), "catalog"));
        if (!catalog.hasSource(source)) return;
        ProviderInfo info = new ProviderInfo(new File(getCacheDir(), "provider-info"));
        // For kind 2 without the finale extra, episodes come from the catalogue, or from
        // ProviderInfo when that list is empty or FastCatalog.series holds for its first entry. A
        // non-finale episode returns with the flag still set, so no retry follows.
        if (ContentKind.of(historyEntry) == 2
            && !getIntent().hasExtra(SERIES_FINALE)) {
          List<PlaylistParser.Entry> episodes = catalog.seriesEpisodes(historyEntry);
          if (episodes.isEmpty() || FastCatalog.series(episodes.get(0))) {
            episodes = info.episodes(source, historyEntry);
          }
          if (!Recommendations.isFinale(historyEntry, episodes)) return;
        }
        List<PlaylistParser.Entry> candidates = catalog.recommendationCandidates(historyEntry);
        // Candidates that the profile forbids or ParentalControl.adult flags are dropped before
        // selection.
        candidates.removeIf(entry -> !Profiles.allowed(prefs, entry) || ParentalControl.adult(entry));
        List<PlaylistParser.Entry> picks =
            Recommendations.select(historyEntry, candidates, watched, info.recommendationMetadata(source), 8);
        // The results are dropped if the activity is gone or the playlist source changed
        // meanwhile.
        historyHandler.post(() -> {
          if (!activityStarted || isFinishing() || isDestroyed()) return;
          if (!inRecommendationWindow(playbackPosition(), playbackDuration())) {
            recommendationsShown = false;
            return;
          }
          if (!source.equals(prefs.getString("playlist_url", ""))) return;
          renderRecommendations(picks);
        });
      } catch (IOException e) {
        // Recommendations are optional; skip them on read errors.
      }
    });
  }

  // Filters the picks again by profile and parental rules, then shows them as a rail.
  private void renderRecommendations(List<PlaylistParser.Entry> picks) {
    List<PlaylistParser.Entry> shown = new ArrayList<>();
    for (PlaylistParser.Entry pick : picks) {
      if (Profiles.allowed(prefs, pick) && ParentalControl.allowed(this, pick)) shown.add(pick);
    }
    // If every pick is filtered out, nothing shows and the flag stays set.
    if (shown.isEmpty()) return;
    // Hides the controls so they do not overlap the panel.
    showChrome(false);

    LinearLayout panel = EvsanixUi.column(this);
    panel.setTag("tv_recommendations");
    panel.setPadding(EvsanixUi.dp(this, 24), EvsanixUi.dp(this, 4), EvsanixUi.dp(this, 24), EvsanixUi.dp(this, 8)); panel.setClipChildren(false);
    LinearLayout header = EvsanixUi.row(this); header.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = EvsanixUi.text(this, "Para assistir a seguir", 22, EvsanixUi.WHITE, true);
    // Shadow keeps the title legible over the video.
    title.setShadowLayer(EvsanixUi.dp(this, 4), 0, EvsanixUi.dp(this, 1), 0xFF000000); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView close = EvsanixUi.button(this, "Fechar", false); close.setTextSize(12);
    close.setBackground(EvsanixUi.focusBackground(this, EvsanixUi.round(this, 0x65000000, 18, false), 18));
    close.setId(View.generateViewId());
    header.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    close.setOnClickListener(view -> dismissRecommendations());
    add(panel, header, 4);

    HorizontalScrollView scroller = new HorizontalScrollView(this);
    scroller.setHorizontalScrollBarEnabled(false); scroller.setFocusable(false);
    LinearLayout row = EvsanixUi.row(this); row.setClipChildren(false); scroller.addView(row); panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    int screenHeight = getResources().getConfiguration().screenHeightDp;
    // Card height is screenHeightDp / 5 clamped to 65–124 dp, and width is 1.5× height: 540 dp
    // gives 108×162, and 720 dp gives 124×186.
    int cardHeight = Math.max(65, Math.min(124, screenHeight / 5)); View first = null;
    List<View> cards = new ArrayList<>();
    for (PlaylistParser.Entry pick : shown) {
      View card = recommendationCard(pick, cardHeight);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(EvsanixUi.dp(this, cardHeight * 3.0F / 2.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
      params.rightMargin = EvsanixUi.dp(this, 12); row.addView(card, params);
      cards.add(card);
      if (first == null) first = card;
    }
    // first is non-null here because shown is not empty.
    close.setNextFocusDownId(first.getId());
    for (int i = 0; i < cards.size(); i++) {
      // Focus stays within the rail; UP goes to Close.
      View card = cards.get(i);
      // Left at the first card and right at the last card point to themselves, and down always
      // does, so focus never leaves the rail except up to Close.
      card.setNextFocusUpId(close.getId()); card.setNextFocusDownId(card.getId());
      card.setNextFocusLeftId(i == 0 ? card.getId() : cards.get(i - 1).getId());
      card.setNextFocusRightId(i == cards.size() - 1 ? card.getId() : cards.get(i + 1).getId());
    }

    // A non-null panel makes dispatchKeyEvent route BACK and D-pad keys to the panel.
    recommendationsPanel = panel;
    FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    panelParams.bottomMargin = EvsanixUi.dp(this, 18);
    playerRoot.addView(panel, panelParams);
    TvCinema.enter(panel);
    first.requestFocus();
  }

  /** Focusable poster card for one recommendation. */
  private View recommendationCard(PlaylistParser.Entry entry, int posterHeight) {
    // Kind 1 keeps the raw name, and other kinds show the SeriesEpisode title. Kind 2 is labelled
    // "Série" and everything else "Filme".
    String title = ContentKind.of(entry) == 1 ? entry.name : SeriesEpisode.of(entry.name).title;
    String label = ContentKind.of(entry) == 2 ? "Série" : "Filme";
    FrameLayout card = new FrameLayout(this); card.setId(View.generateViewId());
    card.setTag("tv_recommendation_card");
    card.setBackground(EvsanixUi.round(this, 0x90211831, 13, false));
    card.setClipToOutline(true); card.setContentDescription(label + ". " + title);
    card.setFocusable(true); card.setFocusableInTouchMode(true);
    card.setForeground(TvCinema.focusRing(this, 13));
    // Hover moves focus to the card and returns false, so normal hover handling continues.
    card.setOnHoverListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocus();
      return false;
    });

    // Placeholder icon beneath the poster image.
    card.addView(new EvsanixUi.Icon(this, ContentKind.of(entry) == 2 ? "series" : "movie", 0xFFD4ABFF),
        new FrameLayout.LayoutParams(EvsanixUi.dp(this, 32), EvsanixUi.dp(this, 32), Gravity.CENTER));

    // The poster is added after the icon, so it covers the icon once the art loads.
    ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
    card.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(this, posterHeight)));
    recommendationArt.load(poster, entry.logo);

    LinearLayout captionBlock = EvsanixUi.column(this); captionBlock.setPadding(EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 14), EvsanixUi.dp(this, 8), EvsanixUi.dp(this, 6));
    // The transparent-to-dark gradient keeps the caption readable over any poster.
    captionBlock.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0x00000000, 0xD6000000, 0xF5000000}));
    captionBlock.addView(EvsanixUi.text(this, label, 10, 0xFFD4ABFF, true));
    TextView caption = EvsanixUi.text(this, title, 13, EvsanixUi.WHITE, true);
    caption.setMaxLines(2); caption.setEllipsize(TextUtils.TruncateAt.END);
    captionBlock.addView(caption); card.addView(captionBlock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    card.setOnClickListener(view -> openRecommendation(entry));
    return card;
  }

  private void hideRecommendations() {
    // Hiding leaves recommendationsShown set, so the panel does not come back for this title.
    if (recommendationsPanel == null) return;
    playerRoot.removeView(recommendationsPanel); recommendationsPanel = null;
  }

  /**
   * Closing the panel brings the controls back and restarts their auto-hide.
   */
  private void dismissRecommendations() {
    hideRecommendations();
    showChrome(true);
  }

  private void openRecommendation(PlaylistParser.Entry recommendation) {
    // Non-series picks play directly with no finale flag.
    if (!FastCatalog.series(recommendation)) {
      playRecommendation(recommendation, null);
      return;
    }
    // For a series, the user first picks an episode.
    String source = prefs.getString("playlist_url", "");
    // The overlay reference lets the posted result be ignored if the panel has since been closed
    // or replaced.
    View overlay = recommendationsPanel;
    recommendationsWorker.execute(() -> {
      List<PlaylistParser.Entry> episodes;
      try {
        episodes = new ProviderInfo(new File(getCacheDir(), "provider-info"))
            .episodes(source, recommendation);
      } catch (IOException e) {
        // A read error leaves the list empty, which shows a toast instead of the dialog.
        episodes = Collections.emptyList();
      }
      final List<PlaylistParser.Entry> finalEpisodes = episodes;
      historyHandler.post(() -> {
        if (!activityStarted || isFinishing() || overlay != recommendationsPanel
            || !source.equals(prefs.getString("playlist_url", ""))) return;
        if (finalEpisodes.isEmpty()) {
          Toast.makeText(this, "Não foi possível carregar os episódios.", Toast.LENGTH_SHORT).show();
          return;
        }
        CharSequence[] labels = new CharSequence[finalEpisodes.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = finalEpisodes.get(i).name;
        // An episode counts as the finale only if it is the same object that
        // Recommendations.lastEpisode returned.
        PlaylistParser.Entry finale = Recommendations.lastEpisode(finalEpisodes);
        AlertDialog dialog = TvDialogs.builder(this).setTitle(recommendation.name)
            .setItems(labels, (choice, index) -> playRecommendation(
                finalEpisodes.get(index), finalEpisodes.get(index) == finale))
            .setNegativeButton("Voltar", null).create();
        dialog.setOnShowListener(shown -> TvDialogs.finishStyle(this, dialog, 640));
        dialog.show();
      });
    });
  }

  // Recommendations replace the current entry instead of stacking player activities.
  private void playRecommendation(PlaylistParser.Entry recommendation, @Nullable Boolean finale) {
    if (!Profiles.allowed(prefs, recommendation)) return;
    Intent next = new Intent(this, PlayerActivity.class)
        .putExtra("name", recommendation.name).putExtra("group", recommendation.group)
        .putExtra("logo", recommendation.logo).putExtra("url", recommendation.url)
        .putExtra("live", false);
    // Without a flag the extra stays absent, so the next player runs its own finale lookup for
    // series entries.
    if (finale != null) next.putExtra(SERIES_FINALE, finale.booleanValue());
    startActivity(next);
    finish();
  }

  @Override protected void onResume() {
    super.onResume();
    // If the license gate closes, whichever engine is active is stopped.
    LicenseGate.start(this, () -> {
      // Stop every active player when the license gate closes.
      if (player != null) player.stop();
      if (nativePlayer != null) nativePlayer.stopPlayback();
    });
    // Removing the poll before posting keeps a single 30 s chain.
    managedHandler.removeCallbacks(managedPoll); managedHandler.post(managedPoll);
  }
  /**
   * The device poll pauses with the activity.
   */
  @Override protected void onPause() { managedHandler.removeCallbacks(managedPoll); super.onPause(); }
  @Override protected void onDestroy() {
    // Clearing every handler callback also drops results the worker already posted. shutdownNow
    // interrupts any running lookup.
    LicenseGate.stop(this);
    managedHandler.removeCallbacksAndMessages(null);
    historyHandler.removeCallbacksAndMessages(null);
    recommendationsWorker.shutdownNow();
    recommendationArt.close();
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(@NonNull Bundle out) {
    // Captures the current position and play state into the bundle that openAuthorized reads on
    // recreation.
    saveHistory(false);
    if (nativePlayer != null && nativeReady) { position = nativePlayer.getCurrentPosition(); play = nativePlayer.isPlaying(); }
    else if (player != null) { position = player.getCurrentPosition(); play = player.getPlayWhenReady(); }
    out.putLong("position", position); out.putBoolean("play", play); super.onSaveInstanceState(out);
  }

  // Saves progress, stops scheduled work and releases the players.
  @Override protected void onStop() {
    // Clearing activityStarted makes pending recovery swaps, the clock and posted worker results
    // bail out.
    activityStarted = false; if (videoLoading != null) videoLoading.setLoading(false);
    historyHandler.removeCallbacks(recommendationClock);
    historyHandler.removeCallbacks(checkpoint); historyHandler.removeCallbacks(hideChrome);
    historyHandler.removeCallbacks(updateClock); saveHistory(false);
    if (nativePlayer != null) {
      // A VideoView position is captured only when prepared; stopPlayback means the next onStart
      // prepares it again.
      if (nativeReady) { position = nativePlayer.getCurrentPosition(); play = nativePlayer.isPlaying(); }
      nativePlayer.stopPlayback(); nativeReady = false;
    }
    if (player != null) {
      position = player.getCurrentPosition(); play = player.getPlayWhenReady();
      // Media3 also writes PlaybackHistory directly, live flag included, then releases the player
      // so onStart builds a fresh one.
      PlaybackHistory.save(prefs, url, position, player.getDuration(), live);
      releaseMedia3();
    }
    super.onStop();
  }
}
