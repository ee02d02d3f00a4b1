// Stand-in for ExoPlayer 2's FrameworkMediaDrm: checks that the platform knows the DRM scheme.
// No platform MediaDrm is opened and no keys are requested in the stand-in.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;

import java.util.UUID;

public final class FrameworkMediaDrm {

    private final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) {
        this.uuid = uuid;
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!MediaDrm.isCryptoSchemeSupported(uuid)) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        return new FrameworkMediaDrm(uuid);
    }
}
