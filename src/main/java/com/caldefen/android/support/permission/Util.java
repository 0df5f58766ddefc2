/*
 * Two static checks: whether every permission in an array is granted, and whether an activity
 * class resolves through the context's package manager.
 */
package com.caldefen.android.support.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.caldefen.android.support.content.ContextCompat;

class Util {

    public static boolean hasPermission(Context context, String[] permissions) {
        // A null context or a null or empty array all give false, so an empty request never counts
        // as granted.
        if (context == null || permissions == null || permissions.length <= 0) {
            return false;
        }
        // Below API 23 the answer is true without checking anything.
        if (Build.VERSION.SDK_INT >= 23) {
            // Stops at the first permission not granted, so with two permissions where the first
            // is denied, the second is never checked.
            for (String permission : permissions) {
                boolean result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                if (!result) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    public static boolean isActivityExists(Context context, Class<?> cls) {
        // Any exception, not just NameNotFoundException, yields false.
        try {
            ComponentName component = new ComponentName(context, cls);
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            if (activityInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
