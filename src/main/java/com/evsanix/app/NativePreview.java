/*
 * Plays a video URI with optional request headers on a TextureView through an Android MediaPlayer,
 * and serves as the MediaPlayerControl for an attached MediaController. setVideoURI stores the
 * source and opens a player at once if the surface texture exists; otherwise
 * onSurfaceTextureAvailable opens it later. open builds a new Surface and MediaPlayer and prepares
 * asynchronously. The prepared callback then records the video size, fits the picture, calls the
 * outside listener and starts playback if start was requested earlier. Callbacks from a player
 * that has since been replaced are ignored by comparing against the current player field, and
 * release frees both player and surface and clears the prepared flag.
 */
package com.evsanix.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.util.Map;

public final class NativePreview extends TextureView implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    private Uri address;
    private MediaPlayer.OnErrorListener errorListener;
    private Map<String, String> headers;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer player;
    /**
     * Set by the current player's prepared callback and cleared by its errors and by release;
     * every playback query and control checks it before touching the player.
     */
    private boolean prepared;
    private MediaPlayer.OnPreparedListener preparedListener;
    private Surface surface;
    private int videoHeight;
    private int videoWidth;
    /**
     * Remembers a start request made before preparation finishes, so the prepared callback can
     * begin playback; pause and stopPlayback clear it.
     */
    private boolean wantsPlay;

    public NativePreview(Context context) {
        super(context);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public void setMediaController(MediaController mediaController) {
        mediaController.setMediaPlayer(this);
        setOnClickListener(v -> mediaController.show());
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.preparedListener = onPreparedListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        this.infoListener = onInfoListener;
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        // Stopping first releases any previous player and clears wantsPlay, so a new source does
        // not autoplay until start is called again.
        stopPlayback();
        this.address = uri;
        this.headers = headers;
        if (isAvailable()) {
            open();
        }
    }

    private void open() {
        // A player needs both a source and a surface texture, so whichever of setVideoURI or
        // onSurfaceTextureAvailable arrives second is the one that opens it.
        if (this.address == null || getSurfaceTexture() == null) {
            return;
        }
        // Releasing first keeps at most one MediaPlayer and one Surface alive at a time.
        release();
        try {
            this.surface = new Surface(getSurfaceTexture());
            MediaPlayer mediaPlayer = new MediaPlayer();
            this.player = mediaPlayer;
            mediaPlayer.setSurface(this.surface);
            mediaPlayer.setDataSource(getContext(), this.address, this.headers);
            mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                // Size events from a player that was already released and replaced are dropped.
                if (this.player == mp) {
                    this.videoWidth = width;
                    this.videoHeight = height;
                    fit();
                }
            });
            mediaPlayer.setOnPreparedListener(mp -> {
                if (this.player == mp) {
                    this.prepared = true;
                    this.videoWidth = mp.getVideoWidth();
                    this.videoHeight = mp.getVideoHeight();
                    fit();
                    if (this.preparedListener != null) {
                        this.preparedListener.onPrepared(mp);
                    }
                    if (this.wantsPlay) {
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                // Reports the event as not handled when no outside listener is set or the event
                // came from an old player.
                return this.player == mp && this.infoListener != null && this.infoListener.onInfo(mp, what, extra);
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                // Returning true for a superseded player marks the error handled, so MediaPlayer
                // does not go on to call a completion listener for it.
                if (this.player != mp) {
                    return true;
                }
                this.prepared = false;
                // With no outside listener the error is treated as handled.
                return this.errorListener == null || this.errorListener.onError(mp, what, extra);
            });
            mediaPlayer.prepareAsync();
        } catch (Exception unused) {
            // The player may be null if the failure happened before the MediaPlayer was assigned.
            if (this.errorListener != null) {
                this.errorListener.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            release();
        }
    }

    // Scales the texture so the video keeps its aspect ratio inside the view.
    private void fit() {
        // Waits until both the video size and the view size are known; this also prevents division
        // by zero below.
        if (this.videoWidth <= 0 || this.videoHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1920x1080 view showing 640x480 video gives scale min(3.0, 2.25) = 2.25, so
        // the picture should fill 1440x1080.
        float scale = Math.min((float) getWidth() / this.videoWidth, (float) getHeight() / this.videoHeight);
        Matrix matrix = new Matrix();
        // TextureView stretches the texture to the whole view, so the matrix shrinks it back
        // around the center: 1440/1920 = 0.75 across and 1080/1080 = 1 down, leaving equal bars
        // left and right.
        matrix.setScale((this.videoWidth * scale) / getWidth(), (this.videoHeight * scale) / getHeight(), getWidth() / 2.0f, getHeight() / 2.0f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        fit();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // Returning true lets TextureView release the SurfaceTexture itself, since the player and
        // surface built on it were just released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Can be called repeatedly: each field is nulled after release, so later calls skip it.
     */
    private void release() {
        this.prepared = false;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    public void stopPlayback() {
        this.wantsPlay = false;
        // Clearing the address stops a later surface-available callback from reopening the old
        // source.
        this.address = null;
        release();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPlayback();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Both seek directions are reported unavailable to the controller, though seekTo still
        // forwards when prepared.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering progress is not tracked, so the controller always sees zero.
        return 0;
    }

    @Override
    public void start() {
        // Recorded even before preparation so the prepared callback can start playback.
        this.wantsPlay = true;
        if (this.prepared && this.player != null) {
            this.player.start();
        }
    }

    @Override
    public void pause() {
        this.wantsPlay = false;
        if (this.prepared && this.player != null) {
            this.player.pause();
        }
    }

    @Override
    public int getDuration() {
        if (this.prepared && this.player != null) {
            // Before preparation, and after an error, the controller sees a duration of zero.
            return this.player.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (this.prepared && this.player != null) {
            return this.player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int milliseconds) {
        if (this.prepared && this.player != null) {
            this.player.seekTo(milliseconds);
        }
    }

    @Override
    public boolean isPlaying() {
        return this.prepared && this.player != null && this.player.isPlaying();
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 when no player exists, for example before a source is set or after release.
        if (this.player == null) {
            return 0;
        }
        return this.player.getAudioSessionId();
    }
}
