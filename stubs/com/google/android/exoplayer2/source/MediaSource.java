// Stand-in for ExoPlayer 2's MediaSource: the type of a playable source. The stand-in player
// loads nothing from it, so it has no members.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
