// Stand-in for ExoPlayer 2's TrackSelection: only the Factory type the app passes around.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
