/*
 * Static entry point that passes the context to VTapManager.getInstance and returns its result.
 */
package com.caldefen.android.vtap;

import android.content.Context;

public class VTapFactory {
    public static VTapManager getInstance(Context context) {
        return VTapManager.getInstance(context);
    }
}
