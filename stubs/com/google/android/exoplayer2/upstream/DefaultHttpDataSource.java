// Stand-in for ExoPlayer 2's DefaultHttpDataSource: keeps the user agent and bandwidth meter an
// HTTP request would use. No request is made in the stand-in.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSource implements HttpDataSource {

    private final String userAgent;
    private final DefaultBandwidthMeter listener;

    public DefaultHttpDataSource(String userAgent, DefaultBandwidthMeter listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }
}
