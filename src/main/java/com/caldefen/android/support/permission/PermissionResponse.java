package com.caldefen.android.support.permission;

import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The outcome of a permission request: the permissions asked for and, at the same indexes, their
 * grant results (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED).
 */
public class PermissionResponse {

    private final String[] mPermission;
    private final int[] mGrantResult;

    PermissionResponse(String[] permission, int[] grantResult) {
        mPermission = permission;
        mGrantResult = grantResult;
    }

    public String[] getPermission() {
        return mPermission;
    }

    public int[] getGrantResult() {
        return mGrantResult;
    }

    /**
     * True only when every permission asked for was granted. An empty result (the request was
     * cancelled) is not granted.
     */
    public boolean isGranted() {
        if (mPermission == null || mGrantResult == null || mGrantResult.length == 0
                || mGrantResult.length < mPermission.length) {
            return false;
        }
        for (int result : mGrantResult) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "PermissionResponse{permission=" + Arrays.toString(mPermission)
                + ", grantResult=" + Arrays.toString(mGrantResult) + "}";
    }
}
