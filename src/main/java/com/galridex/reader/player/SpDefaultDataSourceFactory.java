package com.galridex.reader.player;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Data source factory for the video player. Local files and content URIs are read directly and
 * http(s) URLs go through the given HTTP factory; the bandwidth meter, when given, is told about
 * the transfers.
 */
public class SpDefaultDataSourceFactory implements DataSource.Factory {

    private final DefaultDataSourceFactory defaultDataSourceFactory;

    public SpDefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
                                      HttpDataSource.Factory httpDataSourceFactory) {
        defaultDataSourceFactory = new DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory);
    }

    @Override
    public DataSource createDataSource() {
        return defaultDataSourceFactory.createDataSource();
    }
}
