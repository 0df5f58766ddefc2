package com.caldefen.android.secure.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.caldefen.android.internal.vguard.util.Log;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Miscellaneous device facts sent to threat-intel/send-misc-information. Telephony facts that need
 * READ_PHONE_STATE are read only when the app requests that permission and holds it.
 */
public class MiscData {

    private static final String TAG = "MiscData";

    /**
     * Whether the app's manifest requests READ_PHONE_STATE; set by VGuardManager at start. Static, so
     * Gson does not write it.
     */
    public static boolean hasReadPhoneStatePermission;

    @SerializedName("language")
    private String language;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("screen_width")
    private int screenWidth;

    @SerializedName("screen_height")
    private int screenHeight;

    @SerializedName("screen_density")
    private int screenDensity;

    @SerializedName("sim_operator")
    private String simOperator;

    @SerializedName("sim_country")
    private String simCountry;

    @SerializedName("network_operator")
    private String networkOperator;

    /** A TelephonyManager NETWORK_TYPE_* value; left out (null) without READ_PHONE_STATE. */
    @SerializedName("network_type")
    private Integer networkType;

    public static MiscData defaultData(Context ctx) {
        MiscData data = new MiscData();
        data.language = Locale.getDefault().toString();
        data.timezone = TimeZone.getDefault().getID();

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        data.screenWidth = metrics.widthPixels;
        data.screenHeight = metrics.heightPixels;
        data.screenDensity = metrics.densityDpi;

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                data.simOperator = tm.getSimOperatorName();
                data.simCountry = tm.getSimCountryIso();
                data.networkOperator = tm.getNetworkOperatorName();
                if (hasReadPhoneStatePermission && ctx.checkCallingOrSelfPermission(
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    data.networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? tm.getDataNetworkType() : tm.getNetworkType();
                }
            } catch (RuntimeException e) {
                // SecurityException when the permission is revoked meanwhile; keep what was read.
                Log.w(TAG, "telephony: " + e.getMessage());
            }
        }
        return data;
    }
}
