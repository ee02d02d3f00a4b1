// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: makes DefaultDataSource instances over a
// base (HTTP) data source factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DefaultBandwidthMeter listener;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this(context, null, baseDataSourceFactory);
    }

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener,
                                    DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DefaultDataSource createDataSource() {
        // The DefaultDataSource returned here has no open or read methods, unlike ExoPlayer's, so
        // no media can be read through it.
        return new DefaultDataSource(context, listener, baseDataSourceFactory.createDataSource());
    }
}
