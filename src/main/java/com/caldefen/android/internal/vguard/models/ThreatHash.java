package com.caldefen.android.internal.vguard.models;

import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.google.gson.annotations.SerializedName;

/**
 * A snapshot of a stored threat, taken when it is made. The JSON list of these is hashed into the
 * p_hash and c_hash of the threat sync, so its keys and their order are those of the ThreatItem
 * sent to the server: the server can hash what it received the same way.
 */
public class ThreatHash {
    @SerializedName("active")
    private final int active;

    @SerializedName("info")
    private final String info;

    @SerializedName("name")
    private final String name;

    @SerializedName("threat_type_id")
    private final String threatTypeId;

    public ThreatHash(ThreatInfo threatInfo) {
        this.active = threatInfo.isActive() ? 1 : 0;
        this.info = threatInfo.getThreatInfo();
        this.name = threatInfo.getThreatName();
        this.threatTypeId = threatInfo.getThreatClass();
    }
}
