// Stand-in for ExoPlayer 2's HttpDataSource: a data source for http(s) URLs, and its factory.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {

        @Override
        HttpDataSource createDataSource();
    }
}
