/*
 * Static wrappers around android.util.Log that tag every message "FairBid", while the automation
 * channel uses the separate tag "FairBid-Automation".
 */
package com.fyber.fairbid.internal;

import android.util.Log;

public final class Logger {
    private static final String TAG = "FairBid";

    /**
     * True when the tag is loggable at DEBUG; the level methods below log without consulting it.
     */
    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void trace(Throwable throwable) {
        Log.v(TAG, "Trace", throwable);
    }

    public static void automation(String message) {
        Log.i(TAG + "-Automation", message);
    }
}
