package com.caldefen.android.internal.vguard.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of threat-intel/updatecheck-cfs-exceptionlist: the hashes of the cuckoo filter signature
 * and of the customer exception list the device holds.
 */
public class CheckUpdateRequest {
    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("cfs_hash")
    private String cfsHash;

    @SerializedName("el_hash")
    private String elHash;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCfsHash(String cfsHash) {
        this.cfsHash = cfsHash;
    }

    public void setElHash(String elHash) {
        this.elHash = elHash;
    }

    public String parseObject2Json() {
        return new Gson().toJson(this);
    }
}
