package com.caldefen.android.internal.vguard.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class AppCompatUtil {

    /**
     * Below Android 6 the manifest permission is granted at install time.
     */
    public boolean isDrawingOverOtherAppsPermitted(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx);
    }
}
