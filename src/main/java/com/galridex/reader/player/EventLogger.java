/*
 * Writes a debug line for each player event it receives, through GalridexLogger. The lines include
 * the playback state, seek, discontinuity, speed and timeline changes, and errors. Each timed line
 * is stamped with the seconds elapsed since the logger was constructed. For track changes, it asks
 * the track selector it was given for the current mapping and logs how many track groups each
 * renderer has.
 */
package com.galridex.reader.player;

import android.os.SystemClock;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.galridex.reader.utility.GalridexLogger;

import java.util.Locale;

/**
 * Logs player events for debugging. It is registered as the player's event listener, its
 * audio/video debug listener and metadata output, and as the event listener of the media sources
 * and the DRM session manager. Each line carries the seconds since the logger was created.
 */
public class EventLogger implements Player.EventListener, AudioRendererEventListener,
        VideoRendererEventListener, MetadataOutput, MediaSourceEventListener,
        DefaultDrmSessionManager.EventListener {

    private static final String TAG = "EventLogger";

    /**
     * Used only by onTracksChanged, to read the selector's current mapping.
     */
    private final MappingTrackSelector trackSelector;
    /**
     * Taken from elapsedRealtime, which is monotonic and counts time spent in deep sleep. The
     * stamps therefore do not jump when the user changes the wall clock.
     */
    private final long startTimeMs;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        startTimeMs = SystemClock.elapsedRealtime();
    }

    // Player.EventListener

    @Override
    public void onLoadingChanged(boolean isLoading) {
        GalridexLogger.debug(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Logs playWhenReady as true or false, and the state as a single letter from
        // getStateString.
        GalridexLogger.debug(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", "
                + getStateString(state) + "]");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        GalridexLogger.debug(TAG, "repeatMode [" + repeatMode + "]");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        GalridexLogger.debug(TAG, "shuffleModeEnabled [" + shuffleModeEnabled + "]");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // The reason is logged as its raw int, not as a name.
        GalridexLogger.debug(TAG, "positionDiscontinuity [" + getSessionTimeString() + ", " + reason + "]");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Locale.US makes the decimal separator a dot on every device, so a speed of 1.5 logs as
        // "speed=1.50".
        GalridexLogger.debug(TAG, String.format(Locale.US, "playbackParameters [speed=%.2f, pitch=%.2f]",
                playbackParameters.speed, playbackParameters.pitch));
    }

    @Override
    public void onSeekProcessed() {
        GalridexLogger.debug(TAG, "seekProcessed [" + getSessionTimeString() + "]");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Only the reason is logged. The timeline and manifest are not inspected.
        GalridexLogger.debug(TAG, "timelineChanged [" + reason + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Errors go to the error level, while all other events go to debug.
        GalridexLogger.error(TAG, "playerFailed [" + getSessionTimeString() + ", " + e + "]");
    }

    @Override
    public void onTracksChanged(TrackGroupArray ignored, TrackSelectionArray trackSelections) {
        // The selector returns null until it has made a selection. In that case an empty list is
        // logged and the loop below is skipped.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            GalridexLogger.debug(TAG, "tracksChanged []");
            return;
        }
        StringBuilder builder = new StringBuilder("tracksChanged [");
        // Writes one entry per renderer. With two renderers that have 1 and 0 groups, the line
        // reads "tracksChanged [ renderer 0: 1 groups renderer 1: 0 groups ]".
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.length; rendererIndex++) {
            TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            builder.append(" renderer ").append(rendererIndex)
                    .append(": ").append(rendererTrackGroups.length).append(" groups");
        }
        GalridexLogger.debug(TAG, builder.append(" ]").toString());
    }

    private String getSessionTimeString() {
        // Divides by 1000f to get seconds with two decimals. For example, 1500 ms after
        // construction gives 1.5, which formats as "1.50".
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - startTimeMs) / 1000f);
    }

    private static String getStateString(int state) {
        // Maps each of the four player states to one letter. Any other value gives "?".
        switch (state) {
            case Player.STATE_BUFFERING:
                return "B";
            case Player.STATE_ENDED:
                return "E";
            case Player.STATE_IDLE:
                return "I";
            case Player.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }
}
