package com.caldefen.android.secure.net;

import java.util.List;
import java.util.Map;

/**
 * What a SecureHttpUrlConnection request brings back. The fields stay at their defaults (null, 0)
 * when the server answers 401 without a challenge the client can answer.
 */
public class Response {

    /** The body, already gunzipped for threat-intel/download-cfs. */
    public byte[] response;

    public int responseCode;

    public Map<String, List<String>> headers;
}
