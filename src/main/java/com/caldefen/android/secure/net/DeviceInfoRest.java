package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Body of threat-intel/send-device-info. dd_hash is the SHA-256 of the DeviceItem JSON. The
 * "deviceInfo" key is the one util.Constant.DEVICE_INFO_TAG names.
 */
public class DeviceInfoRest {

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("dd_hash")
    private String ddHash;

    @SerializedName("deviceInfo")
    private DeviceItem deviceinfo;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDdHash(String ddHash) {
        this.ddHash = ddHash;
    }

    public void setDeviceinfo(DeviceItem deviceinfo) {
        this.deviceinfo = deviceinfo;
    }
}
