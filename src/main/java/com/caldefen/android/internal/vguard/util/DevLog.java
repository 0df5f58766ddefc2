package com.caldefen.android.internal.vguard.util;

/**
 * Messages for the integrating developer (scan results, SSL mismatches, OTA outcomes), logged in
 * every build.
 */
public final class DevLog {
    private DevLog() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
