package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Device facts sent to threat-intel/send-device-info. Its JSON is hashed into dd_hash, and Gson
 * writes the fields in declaration order, so reordering them changes the hash.
 */
public class DeviceItem {

    @SerializedName("architecture")
    private String architecture;

    @SerializedName("os")
    private String os;

    @SerializedName("os_ver")
    private String osVer;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("device_location")
    private String deviceLocation;

    @SerializedName("model")
    private String model;

    /** The manufacturer. */
    @SerializedName("type")
    private String type;

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceLocation(String deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setType(String type) {
        this.type = type;
    }
}
