package com.galridex.reader.utility;

import android.util.Log;

import com.galridex.learn.reader.BuildConfig;

/**
 * Logs through android.util.Log. Info and debug lines are written only in debug builds; errors
 * are always written.
 */
public class GalridexLogger {

    private static boolean isEnabled() {
        return BuildConfig.DEBUG || BuildConfig.SP_DEBUG;
    }

    public static void info(String tag, String message) {
        if (isEnabled()) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void debug(String tag, String message) {
        if (isEnabled()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
