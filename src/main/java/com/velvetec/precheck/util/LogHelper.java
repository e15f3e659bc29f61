/*
 * Static wrappers, one per log level, that pass the tag, the message and an optional throwable
 * straight to Log, adding no filtering.
 */
package com.velvetec.precheck.util;

import android.util.Log;

/**
 * The SDK's logging, through android.util.Log.
 */
public class LogHelper {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Log writes the throwable's stack trace after the message.
     */
    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
