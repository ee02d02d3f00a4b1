// Stand-in for ExoPlayer 2's DefaultDataSource: a data source for local and remote URIs that
// would pass remote ones to its base (HTTP) data source. It only keeps what it is given.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSource implements DataSource {

    private final Context context;
    private final DefaultBandwidthMeter listener;
    private final DataSource baseDataSource;

    public DefaultDataSource(Context context, DefaultBandwidthMeter listener, DataSource baseDataSource) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSource = baseDataSource;
    }
}
