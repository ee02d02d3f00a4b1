package com.galridex.reader.player;

import com.google.android.exoplayer2.LoadControl;

/**
 * Load control handed to the player. The player asks nothing of it at present, so it only marks
 * the type.
 */
public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl() {
    }
}
