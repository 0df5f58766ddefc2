/*
 * Captures build, locale and display values once, in a lazily created process-wide instance; the
 * fields are fixed at construction, so later locale or display changes are not reflected.
 */
package com.caldefen.android.internal.vguard.models;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * A snapshot of the device and its platform, written to the log when a scan starts.
 */
public class DeviceInfo {
    private static DeviceInfo sInstance;

    /**
     * Field initializers run before the constructor body, reading the Build constants and the
     * default Locale when the single instance is made.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final String brand = Build.BRAND;
    private final String model = Build.MODEL;
    private final String device = Build.DEVICE;
    private final String product = Build.PRODUCT;
    private final String hardware = Build.HARDWARE;
    private final String osVersion = Build.VERSION.RELEASE;
    private final int sdkInt = Build.VERSION.SDK_INT;
    private final String[] supportedAbis = Build.SUPPORTED_ABIS;
    private final String locale = Locale.getDefault().toString();
    private final int screenWidthPx;
    private final int screenHeightPx;
    private final int screenDensityDpi;

    /**
     * Width, height and density come from the display metrics of the context's resources at
     * construction time.
     */
    private DeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidthPx = metrics.widthPixels;
        screenHeightPx = metrics.heightPixels;
        screenDensityDpi = metrics.densityDpi;
    }

    /**
     * Synchronized, so two threads cannot both see null and build two instances; later calls
     * ignore their context and return the first snapshot.
     */
    public static synchronized DeviceInfo sharedInstance(Context context) {
        if (sInstance == null) {
            // The application context is passed, so the constructor never reads display metrics
            // from an activity's resources.
            sInstance = new DeviceInfo(context.getApplicationContext());
        }
        return sInstance;
    }
}
