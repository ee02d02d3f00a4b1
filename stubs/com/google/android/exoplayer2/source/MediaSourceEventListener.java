// Stand-in for ExoPlayer 2's media source event listener: the type the stand-in media sources
// take for load events. Nothing is loaded, so no events are sent and it has no members.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
