// Stand-in for ExoPlayer 2's DrmSessionManager: the type handed to the renderers factory. No
// renderer opens DRM sessions in the stand-in, so it has no members.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
