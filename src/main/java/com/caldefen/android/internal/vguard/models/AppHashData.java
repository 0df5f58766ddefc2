/*
 * Packs the app id, platform, signing-certificate hash, version and company number into one nested
 * object for the server call.
 */
package com.caldefen.android.internal.vguard.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the VTrack "application" call: the app and the SHA-256 of its signing certificate.
 */
public final class AppHashData {
    private static final String APPLICATION = "application";
    private static final String APP_ID = "appId";
    private static final String OS = "os";
    private static final String SIGNATURE_HASH = "signatureHash";
    private static final String APP_VER = "appVer";
    private static final String COMPANY_ID = "companyId";

    private AppHashData() {
    }

    /**
     * @return {"application": {"appId", "os", "signatureHash", "appVer", "companyId"}}
     */
    public static JSONObject createAppSignatoryData(String appId, String os, String signatureHash, String appVer,
                                                    int customerId) throws JSONException {
        // As with any org.json put, a null string argument leaves its key out of the inner object.
        JSONObject application = new JSONObject();
        application.put(APP_ID, appId);
        application.put(OS, os);
        application.put(SIGNATURE_HASH, signatureHash);
        application.put(APP_VER, appVer);
        // The int customerId goes out under the key companyId, as a JSON number, not text.
        application.put(COMPANY_ID, customerId);

        // Only the outer object is returned, so callers never see the inner object on its own.
        JSONObject container = new JSONObject();
        container.put(APPLICATION, application);
        return container;
    }
}
