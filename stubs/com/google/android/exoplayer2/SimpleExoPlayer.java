// Stand-in for ExoPlayer 2's SimpleExoPlayer: keeps the player state the app sets and reads
// (play/pause, position, playback parameters, playback state) and tells its listeners about the
// changes, but decodes and renders nothing. Duration is never known, so getDuration() returns
// C.TIME_UNSET, and the position only moves when the app seeks.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final DefaultRenderersFactory renderersFactory;
    private final MappingTrackSelector trackSelector;
    private final LoadControl loadControl;
    /** Listener calls are posted here, like the real player does on the thread that created it. */
    private final Handler eventHandler;
    private final List<Player.EventListener> listeners = new ArrayList<>();

    private AudioRendererEventListener audioDebugListener;
    private VideoRendererEventListener videoDebugListener;
    private MetadataOutput metadataOutput;

    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int windowIndex;
    private long positionMs;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);
    private ExoPlaybackException playbackError;
    private boolean released;

    SimpleExoPlayer(DefaultRenderersFactory renderersFactory, MappingTrackSelector trackSelector,
                    LoadControl loadControl) {
        this.renderersFactory = renderersFactory;
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
    }

    public void addListener(Player.EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    public void setMetadataOutput(MetadataOutput output) {
        metadataOutput = output;
    }

    /**
     * Takes the source and reports STATE_READY. With resetPosition the position goes back to the
     * start of window 0; otherwise an earlier seek is kept.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            return;
        }
        this.mediaSource = mediaSource;
        playbackError = null;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        setPlaybackState(STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        notifyStateChanged(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        if (released) {
            return;
        }
        this.windowIndex = windowIndex;
        this.positionMs = Math.max(0, positionMs);
        final List<Player.EventListener> targets = new ArrayList<>(listeners);
        eventHandler.post(() -> {
            for (Player.EventListener listener : targets) {
                listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            }
            for (Player.EventListener listener : targets) {
                listener.onSeekProcessed();
            }
        });
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public long getContentPosition() {
        return positionMs;
    }

    /**
     * Nothing is decoded, so the duration of the media is never known.
     */
    public long getDuration() {
        return C.TIME_UNSET;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (released) {
            return;
        }
        final PlaybackParameters parameters = playbackParameters != null
                ? playbackParameters : new PlaybackParameters(1f, 1f);
        this.playbackParameters = parameters;
        final List<Player.EventListener> targets = new ArrayList<>(listeners);
        eventHandler.post(() -> {
            for (Player.EventListener listener : targets) {
                listener.onPlaybackParametersChanged(parameters);
            }
        });
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public ExoPlaybackException getPlaybackError() {
        return playbackError;
    }

    /**
     * No tracks are read from the media, so the group array is always empty.
     */
    public TrackGroupArray getCurrentTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    /**
     * Drops the source and reports STATE_IDLE. The position is kept.
     */
    public void stop() {
        if (released) {
            return;
        }
        mediaSource = null;
        setPlaybackState(STATE_IDLE);
    }

    /**
     * Ends the player. Listeners are dropped and no further events are sent, so a release is
     * never reported as the end of the media.
     */
    public void release() {
        released = true;
        mediaSource = null;
        playbackState = STATE_IDLE;
        listeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
        audioDebugListener = null;
        videoDebugListener = null;
        metadataOutput = null;
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        notifyStateChanged(playWhenReady, state);
    }

    private void notifyStateChanged(final boolean playWhenReady, final int state) {
        final List<Player.EventListener> targets = new ArrayList<>(listeners);
        eventHandler.post(() -> {
            for (Player.EventListener listener : targets) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}
