// Stand-in for ExoPlayer 2's DataSource: the type of a media byte source and of its factory.
// The stand-in player reads no media, so a data source has no read members.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {

        DataSource createDataSource();
    }
}
