package com.galridex.reader.player;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Makes the HTTP data sources for online videos. Every source sends the app's user agent; the
 * bandwidth meter, when given, is told about the transfers.
 */
public class GalridexHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String userAgent;
    private final DefaultBandwidthMeter bandwidthMeter;

    public GalridexHttpDataSourceFactory(String userAgent) {
        this(userAgent, null);
    }

    public GalridexHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, bandwidthMeter);
    }
}
