// Stand-in for ExoPlayer 2's AudioRendererEventListener: the type of the audio renderer events listener the app registers.
// No renderer exists in the stand-in, so no events are sent and it has no members.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
