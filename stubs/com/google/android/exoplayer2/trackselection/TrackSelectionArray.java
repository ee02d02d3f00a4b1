// Stand-in for ExoPlayer 2's TrackSelectionArray: only named in a listener signature by the app.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
