package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Body of threat-intel/send-threats-info. full_list is 1 when threat_info holds every stored
 * threat, 0 when it holds only the unsynchronised ones; c_hash and p_hash are the current and
 * previously sent threat hashes. Unlike the other bodies, the customer id is a number.
 */
public class SendThreatInfoBody {

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("full_list")
    private int fullList;

    @SerializedName("customer_id")
    private int customerId;

    @SerializedName("c_hash")
    private String cHash;

    @SerializedName("p_hash")
    private String pHash;

    @SerializedName("threat_info")
    private Threats threatInfo;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFullList(int fullList) {
        this.fullList = fullList;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setcHash(String cHash) {
        this.cHash = cHash;
    }

    public void setpHash(String pHash) {
        this.pHash = pHash;
    }

    public void setThreatInfo(Threats threatInfo) {
        this.threatInfo = threatInfo;
    }
}
