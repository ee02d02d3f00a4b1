// Stand-in for ExoPlayer 2's BehindLiveWindowException: the playback position fell behind the
// window a live stream still offers.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
        super();
    }
}
