// Stand-in for ExoPlayer 2's UnsupportedDrmException: the device cannot handle a DRM scheme.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {

    /** The scheme is not supported by the device. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
