package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of threat-intel/data-sync-check: per data set, 0 when the server's hash differs from the
 * one sent (the client then sends that set again), any other value when it matches. The fields are
 * ints, so a missing key reads as 0 and asks for that set again.
 */
public class DataSyncCheckRespond {

    @SerializedName("ad_hash")
    private int adHash;

    @SerializedName("dd_hash")
    private int ddHash;

    @SerializedName("td_hash")
    private int tdHash;

    public int getAdHash() {
        return adHash;
    }

    public int getDdHash() {
        return ddHash;
    }

    public int getTdHash() {
        return tdHash;
    }
}
