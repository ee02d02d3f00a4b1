// Stand-in for ExoPlayer 2's MappingTrackSelector: holds the mapping of tracks to renderers once
// one is known. The stand-in player reads no tracks, so the mapping stays null.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {

    private MappedTrackInfo currentMappedTrackInfo;

    /**
     * Returns the current mapping, or null when no media has been mapped.
     */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /**
     * Which track groups each renderer gets, and how well each renderer supports them.
     */
    public static final class MappedTrackInfo {

        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;

        /** The number of renderers. */
        public final int length;
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] trackGroups;
        private final int[] rendererSupport;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] trackGroups, int[] rendererSupport) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.trackGroups = trackGroups;
            this.rendererSupport = rendererSupport;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        /**
         * The best support among the renderers of the given track type.
         */
        public int getTrackTypeRendererSupport(int trackType) {
            int best = RENDERER_SUPPORT_NO_TRACKS;
            for (int i = 0; i < length; i++) {
                if (rendererTrackTypes[i] == trackType) {
                    best = Math.max(best, rendererSupport[i]);
                }
            }
            return best;
        }
    }
}
