package com.caldefen.android.support.permission;

/**
 * Result of {@link VGuardPermissionManager#requestPermission}. onError receives
 * "invalid_args" or "trns_activity_not_found".
 */
public interface PermissionResultCallback {

    void onResult(PermissionResponse permissionResponse);

    void onError(String error);
}
