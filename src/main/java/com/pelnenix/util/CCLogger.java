package com.pelnenix.util;

import android.util.Log;

/**
 * Writes the app's log messages to Android's log.
 */
public final class CCLogger {
    private CCLogger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
