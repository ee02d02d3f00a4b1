// Stand-in for ExoPlayer 2's ConcatenatingMediaSource: sources played one after another. It
// only keeps the sources it is given.
package com.google.android.exoplayer2.source;

public final class ConcatenatingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }
}
