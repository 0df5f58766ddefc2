package com.caldefen.android.internal.vguard.models;

import com.google.gson.annotations.SerializedName;

/**
 * The signature's "RootDetection" lists, which the root checks add to their own defaults. Built
 * with Gson from that JSON object; a list the signature lacks is null.
 */
public class RootDetectionData {
    @SerializedName(Signature.SU_APPS)
    private String[] suApps;

    @SerializedName(Signature.SU_APK_PATHS)
    private String[] suApkPaths;

    @SerializedName(Signature.SU_BIN_PATHS)
    private String[] suBinPaths;

    @SerializedName(Signature.SU_HIDE_PATHS)
    private String[] suHidePaths;

    @SerializedName(Signature.SUPER_USER_APK_PATHS)
    private String[] superUserApkPaths;

    @SerializedName(Signature.ROOT_CLOAKING_APPS)
    private String[] rootCloakingApps;

    public String[] getSuApps() {
        return suApps;
    }

    public String[] getSuApkPaths() {
        return suApkPaths;
    }

    public String[] getSuBinPaths() {
        return suBinPaths;
    }

    public String[] getSuHidePaths() {
        return suHidePaths;
    }

    public String[] getSuperUserApkPaths() {
        return superUserApkPaths;
    }

    public String[] getRootCloakingApps() {
        return rootCloakingApps;
    }
}
