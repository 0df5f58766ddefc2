/*
 * Holds the customer and device ids and turns them into a JSON request body with snake_case keys
 * through Gson.
 */
package com.caldefen.android.internal.vguard.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of threat-intel/download-cfs and threat-intel/download-exception-list.
 */
public class DownloadSignatureRequest {
    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("device_id")
    private String deviceId;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceDd(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Gson leaves null fields out by default, so an id that was never set is absent from the JSON.
     */
    public String parseObject2Json() {
        return new Gson().toJson(this);
    }
}
