/*
 * Mirrors the android.util.Log calls at debug, info, warn and error levels, with and without a
 * throwable, and every method checks Config.VG_DEBUG before it writes.
 */
package com.caldefen.android.internal.vguard.util;

/**
 * The SDK's internal log: android.util.Log, silent unless Config.VG_DEBUG.
 */
public final class Log {
    /**
     * No instances: only the static methods are used.
     */
    private Log() {
    }

    public static void d(String tag, String msg) {
        // The caller has already built the message before this check, so string concatenation
        // still costs time even when nothing is written.
        if (Config.VG_DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Config.VG_DEBUG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Config.VG_DEBUG) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Config.VG_DEBUG) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (Config.VG_DEBUG) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Config.VG_DEBUG) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}
