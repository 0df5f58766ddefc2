package com.caldefen.android.internal.vguard.cache;

/**
 * A row of the threat_info table: a detected threat and whether the threat intelligence server
 * has it in its current state.
 */
public class ThreatInfo {
    private int index;
    private String threatClass;
    private String threatName;
    /** SHA-1 of name followed by info. */
    private String threatHash;
    private String threatInfo;
    private String threatPackage;
    /** A threat is stored when it is detected, so a new one starts active and unsynchronised. */
    private boolean active = true;
    private int remark;
    private boolean synchronised;

    public void setIndex(int index) {
        this.index = index;
    }

    public String getThreatClass() {
        return threatClass;
    }

    public void setThreatClass(String threatClass) {
        this.threatClass = threatClass;
    }

    public String getThreatName() {
        return threatName;
    }

    public void setThreatName(String threatName) {
        this.threatName = threatName;
    }

    public String getThreatHash() {
        return threatHash;
    }

    public void setThreatHash(String threatHash) {
        this.threatHash = threatHash;
    }

    public String getThreatInfo() {
        return threatInfo;
    }

    public void setThreatInfo(String threatInfo) {
        this.threatInfo = threatInfo;
    }

    public String getThreatPackage() {
        return threatPackage;
    }

    public void setThreatPackage(String threatPackage) {
        this.threatPackage = threatPackage;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getRemark() {
        return remark;
    }

    public void setRemark(int remark) {
        this.remark = remark;
    }

    public boolean isSynchronised() {
        return synchronised;
    }

    public void setSynchronised(boolean synchronised) {
        this.synchronised = synchronised;
    }
}
