/*
 * Gson body for the misc-information call, filled through setters and written under the
 * SerializedName keys.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Body of threat-intel/send-misc-information. misc_info holds the MiscData JSON as a string.
 */
public class SendMicsInfoRest {

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("device_id")
    private String deviceId;

    /**
     * Holds the MiscData JSON as a string, so Gson sends it as an escaped string value, not as a
     * nested object.
     */
    @SerializedName("misc_info")
    private String miscInfo;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMiscInfo(String miscInfo) {
        this.miscInfo = miscInfo;
    }
}
