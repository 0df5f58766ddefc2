package com.caldefen.android.secure.net;

import java.util.List;
import java.util.Map;

/**
 * What a SecureHttpUrlConnection request brings back. When the server answers 401 without a
 * challenge the client can answer, only the status and headers are set.
 */
public class Response {

    /** The body, already gunzipped for threat-intel/download-cfs. */
    public byte[] response;

    public int responseCode;

    public Map<String, List<String>> headers;
}
