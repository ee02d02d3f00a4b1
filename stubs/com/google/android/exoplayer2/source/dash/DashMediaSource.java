// Stand-in for ExoPlayer 2's DashMediaSource: a DASH stream. It only keeps what it is given;
// no manifest or chunk is loaded.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Unlike ExoPlayer's DashMediaSource, this one has none of the MediaSource preparation methods, so
 * a player has nothing to prepare or play from it.
 */
public final class DashMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final DefaultDashChunkSource.Factory chunkSourceFactory;
    private final Handler eventHandler;
    private final MediaSourceEventListener eventListener;

    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
                           DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           MediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.chunkSourceFactory = chunkSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
