package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of threat-intel/send-threats-info. code is 7011 when the server has synchronised the
 * threats and 7010 when it has not; Gson reads a JSON number or string into it.
 */
public class SendThreatInfoRespondModel {

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
