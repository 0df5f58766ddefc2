/*
 * Gson body for the app-information call; the caller fills it through setters, and Gson writes
 * each field under its SerializedName key.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Body of threat-intel/send-app-information. ad_hash is the SHA-256 of the AppInfoModel JSON.
 */
public class AppInfoRest {

    @SerializedName("ad_hash")
    private String adHash;

    @SerializedName("app_info")
    private AppInfoModel appInfo;

    /**
     * A string here, unlike in SendThreatInfoBody, whose customer id is a number.
     */
    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("device_id")
    private String deviceId;

    public void setAdHash(String adHash) {
        this.adHash = adHash;
    }

    public void setAppInfo(AppInfoModel appInfo) {
        this.appInfo = appInfo;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
