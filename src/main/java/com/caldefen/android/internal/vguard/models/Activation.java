/*
 * Builds the flat JSON object of app and device fields for the report, using fixed key names and
 * one static factory.
 */
package com.caldefen.android.internal.vguard.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "activation" part of the activation and threats report sent to VTrack.
 */
public final class Activation {
    /**
     * These constants are the wire key names, so renaming one changes what the server receives.
     */
    private static final String APP = "app";
    private static final String VER = "ver";
    private static final String OS_VERSION = "osVersion";
    private static final String OS = "os";
    private static final String IDENTIFIER = "identifier";
    private static final String PROFILE_ID = "profileId";
    private static final String DEVICE_TYPE = "deviceType";
    private static final String DEVICE_MODEL = "deviceModel";

    /**
     * No instances: only the static factory is used.
     */
    private Activation() {
    }

    /**
     * Each argument goes under its own key; org.json's put removes the mapping for a null value,
     * so a null argument is left out of the object instead of being sent as null.
     */
    public static JSONObject createActivation(String app, String ver, String osVersion, String os, String identifier,
                                              String profileId, String deviceType, String deviceModel) throws JSONException {
        JSONObject activation = new JSONObject();
        activation.put(APP, app);
        activation.put(VER, ver);
        activation.put(OS_VERSION, osVersion);
        activation.put(OS, os);
        activation.put(IDENTIFIER, identifier);
        activation.put(PROFILE_ID, profileId);
        activation.put(DEVICE_TYPE, deviceType);
        activation.put(DEVICE_MODEL, deviceModel);
        return activation;
    }
}
