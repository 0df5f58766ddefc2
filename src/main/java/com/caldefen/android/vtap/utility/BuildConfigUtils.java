package com.caldefen.android.vtap.utility;

import android.content.Context;

/**
 * Build facts of the host app (not of this library).
 */
public final class BuildConfigUtils {

    private BuildConfigUtils() {
    }

    /**
     * The host app's application id, which is the package name the app runs under.
     */
    public static String getApplicationID(Context context) {
        return context.getPackageName();
    }
}
