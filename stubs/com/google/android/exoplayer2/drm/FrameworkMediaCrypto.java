// Stand-in for ExoPlayer 2's FrameworkMediaCrypto: only used as a type argument by the app.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
}
