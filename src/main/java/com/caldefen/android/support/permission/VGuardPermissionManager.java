package com.caldefen.android.support.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * Asks for runtime permissions on behalf of code that has no activity of its own.
 */
public final class VGuardPermissionManager {

    static final String ERROR_INVALID_ARGS = "invalid_args";
    static final String ERROR_ACTIVITY_NOT_FOUND = "trns_activity_not_found";

    static final String EXTRA_PERMISSIONS = "vkey.android.permission.PERMISSIONS";
    static final String EXTRA_REQUEST_ID = "vkey.android.permission.REQUEST_ID";

    private static final SparseArray<PermissionResultCallback> sPending = new SparseArray<>();
    private static int sNextRequestId;

    private VGuardPermissionManager() {
    }

    /**
     * Permissions already held are answered at once, on the caller's thread. Otherwise
     * {@link VGuardPermissionActivity} (declared in the app's manifest) asks the user, and the
     * callback is called on the main thread when the user has answered.
     */
    public static void requestPermission(Context context, String[] permissions, PermissionResultCallback callback) {
        if (callback == null) {
            return;
        }
        if (context == null || permissions == null || permissions.length == 0) {
            callback.onError(ERROR_INVALID_ARGS);
            return;
        }
        if (Util.hasPermission(context, permissions)) {
            int[] granted = new int[permissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            callback.onResult(new PermissionResponse(permissions, granted));
            return;
        }
        if (!Util.isActivityExists(context, VGuardPermissionActivity.class)) {
            callback.onError(ERROR_ACTIVITY_NOT_FOUND);
            return;
        }

        int requestId;
        synchronized (sPending) {
            requestId = ++sNextRequestId;
            sPending.put(requestId, callback);
        }
        Intent intent = new Intent(context.getApplicationContext(), VGuardPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Hands the outcome of a request to its callback, once. Returns false when the request is
     * unknown or was already answered.
     */
    static boolean deliver(int requestId, PermissionResponse response, String error) {
        PermissionResultCallback callback;
        synchronized (sPending) {
            callback = sPending.get(requestId);
            sPending.remove(requestId);
        }
        if (callback == null) {
            return false;
        }
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onResult(response);
        }
        return true;
    }
}
