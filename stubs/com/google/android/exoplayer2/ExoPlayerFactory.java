// Stand-in for ExoPlayer 2's ExoPlayerFactory: creates the stand-in SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
                                                    MappingTrackSelector trackSelector, LoadControl loadControl) {
        // The context is dropped in this stub, while the library passes it on to the player it
        // builds.
        return new SimpleExoPlayer(renderersFactory, trackSelector, loadControl);
    }
}
