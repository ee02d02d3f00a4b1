// Stand-in for ExoPlayer 2's Format: a media format reduced to the bitrate the app reads.
package com.google.android.exoplayer2;

public final class Format {

    /** Value of an unknown field. */
    public static final int NO_VALUE = -1;

    /** Average bitrate in bits per second, or NO_VALUE. */
    public final int bitrate;

    public Format(int bitrate) {
        this.bitrate = bitrate;
    }
}
