// Stand-in for ExoPlayer 2's Timeline: only named in listener signatures by the app. The
// stand-in player builds no timeline, so it has no members.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
