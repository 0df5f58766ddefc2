package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Body of threat-intel/data-sync-check: the hashes of the app info, device info and threat data
 * the client last built, for the server to compare with what it holds.
 */
public class DataSyncCheckRest {

    @SerializedName("ad_hash")
    private String adHash;

    @SerializedName("dd_hash")
    private String ddHash;

    @SerializedName("td_hash")
    private String tdHash;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("device_id")
    private String deviceId;

    public void setAdHash(String adHash) {
        this.adHash = adHash;
    }

    public void setDdHash(String ddHash) {
        this.ddHash = ddHash;
    }

    public void setTdHash(String tdHash) {
        this.tdHash = tdHash;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
