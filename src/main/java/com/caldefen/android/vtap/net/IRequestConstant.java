package com.caldefen.android.vtap.net;

/**
 * The interface shared common attribute use in requests.
 */
public interface IRequestConstant {
    /**
     * Key name used for the app bundle identifier in request attributes.
     */
    String APP_BUNDLE_ID = "appBundleId";
}
