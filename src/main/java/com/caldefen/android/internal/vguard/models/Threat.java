package com.caldefen.android.internal.vguard.models;

/**
 * A threat found by the threat intelligence scan (cuckoo filter signature and customer exception
 * list): its type id, name and info (the package name).
 */
public class Threat {
    private String threatTypeId;
    private String name;
    private String info;

    public String getThreatTypeId() {
        return threatTypeId;
    }

    public void setThreatTypeId(String threatTypeId) {
        this.threatTypeId = threatTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "Threat{threatTypeId='" + threatTypeId + "', name='" + name + "', info='" + info + "'}";
    }
}
