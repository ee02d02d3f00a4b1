// Stand-in for ExoPlayer 2's Util: the helpers the app calls (user agent, SDK level, content type
// from a file name, storage permission for local files).
package com.google.android.exoplayer2.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.util.Locale;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /**
     * "applicationName/versionName (Linux;Android release)", with "?" for an unknown version.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Content type from the last path segment of the URI, e.g. ".../index.m3u8?token=x" is HLS.
     */
    public static int inferContentType(Uri uri) {
        String path = uri == null ? null : uri.getLastPathSegment();
        return path == null ? C.TYPE_OTHER : inferContentType(path);
    }

    /**
     * Content type from a file name: .mpd is DASH, .m3u8 is HLS, .ism/.isml (or an ism manifest
     * path) is SmoothStreaming, anything else is a progressive file.
     */
    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")
                || name.endsWith(".ism/manifest") || name.endsWith(".isml/manifest")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE when one of the URIs is a local file the app cannot read
     * and the permission is not held. Returns true when the request was made; the answer then
     * comes to the activity's onRequestPermissionsResult.
     */
    public static boolean maybeRequestReadExternalStoragePermission(Activity activity, Uri... uris) {
        if (SDK_INT < 23) {
            return false;
        }
        for (Uri uri : uris) {
            if (uri == null || uri.getPath() == null) {
                continue;
            }
            String scheme = uri.getScheme();
            boolean isLocalFile = scheme == null || "file".equals(scheme);
            if (isLocalFile && !new File(uri.getPath()).canRead()
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                return true;
            }
        }
        return false;
    }
}
