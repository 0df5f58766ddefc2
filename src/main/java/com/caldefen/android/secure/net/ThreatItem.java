/*
 * Holds one threat entry under the JSON keys named by SerializedName, with the active flag as an
 * int (1 or 0) and the rest as strings; it is filled from a ThreatInfo or through the setters.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;

public class ThreatItem {

    @SerializedName("active")
    private int active;

    @SerializedName("info")
    private String info;

    @SerializedName("name")
    private String threatName;

    @SerializedName("threat_type_id")
    private String threatTypeId;

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getThreatName() {
        return threatName;
    }

    public void setThreatName(String threatName) {
        this.threatName = threatName;
    }

    public String getThreatTypeId() {
        return threatTypeId;
    }

    public void setThreatTypeId(String threatTypeId) {
        this.threatTypeId = threatTypeId;
    }

    /**
     * A null ThreatInfo leaves every field at its default: active 0 and the strings null.
     * threatTypeId is copied from getThreatClass.
     */
    public ThreatItem(ThreatInfo threatInfo){
        if(threatInfo != null){
            this.active = threatInfo.isActive()? 1:0;
            this.info = threatInfo.getThreatInfo();
            this.threatName = threatInfo.getThreatName();
            this.threatTypeId = threatInfo.getThreatClass();
        }
    }

}
