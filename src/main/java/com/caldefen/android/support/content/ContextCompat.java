/*
 * Hands permission checks to the AndroidX ContextCompat under this package's own name.
 */
package com.caldefen.android.support.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Fully qualified because this class shares the AndroidX class's simple name.
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission);
    }
}
