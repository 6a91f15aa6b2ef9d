/*
 * Thin wrapper sending app logs to android.util.Log at debug and error level; a null throwable
 * logs the message alone.
 */
package com.bravovex.rainmusic.support;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
