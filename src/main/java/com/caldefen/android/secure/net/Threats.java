/*
 * Wraps the threat list so that it appears as a JSON object with a threats key.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The threat list inside a SendThreatInfoBody.
 */
public class Threats {

    @SerializedName("threats")
    private List<ThreatItem> threats;

    public void setThreats(List<ThreatItem> threats) {
        this.threats = threats;
    }
}
