/*
 * Singleton that sends log lines to VosWrapper.log under a fixed category, tagged with the
 * caller's class name and one of the tag constants. getInstance swaps in the context's VosWrapper
 * on every call, so at least one call must come before any add method. The encrypt flag becomes a
 * short level of 3 or 0. addLogMetaInf logs a JSONObject of build details instead of a message
 * string.
 */
package com.caldefen.android.vtap.troubleshoot;

import android.content.Context;

import com.caldefen.vos.vslogger.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.vos.VosWrapper;

public class VosLogger {

    private static VosLogger vosLoggerInstance = null;
    /**
     * Static and shared by all callers; the most recent getInstance call decides which wrapper
     * every add method writes to.
     */
    private static VosWrapper mVosWrapper;

    private static final String CATEGORY = "Smart Token   ";

    /**
     * Each tag is padded to nine characters so the tag column lines up in the output.
     */
    public static final String LOG_TAG_INIT = "Init     ";
    public static final String LOG_TAG_PROVISION = "Provision";
    public static final String LOG_TAG_NETRUST = "Netrust  ";
    public static final String LOG_TAG_META_INF = "META-INF ";
    public static final String LOG_TAG_MISC = "Misc     ";
    public static final String LOG_TAG_OTP = "OTP Flow ";
    public static final String LOG_TAG_PKI = "PKI Flow ";
    public static final String LOG_TAG_LIFECYCLE = "Lifecycle";


    /**
     * Both formats are a bare "%s", so the message or JSON object goes in as the single argument,
     * not as the format itself.
     */
    private final String mMessageEnvironment = "%s";
    private final String mMessage = "%s";


    private VosLogger() {
    }

    public static VosLogger getInstance(Context context) {
        if (vosLoggerInstance == null) {
            vosLoggerInstance = new VosLogger();
        }
        mVosWrapper = VosWrapper.getInstance(context);

        return vosLoggerInstance;
    }

    public void addLogInfo(String className, String mLogTag, String message, boolean encrypt) {
        // With encrypt true the call passes (short)3, and with encrypt false it passes (short)0.
        mVosWrapper.log(LogLevel.LOG_LEVEL_INFO, encrypt ? (short)3 : (short)0, CATEGORY, className, mLogTag, mMessage, message);
    }

    public void addLogError(String className, String mLogTag, String message, boolean encrypt) {
        mVosWrapper.log(LogLevel.LOG_LEVEL_ERROR, encrypt ? (short)3 : (short)0, CATEGORY, className, mLogTag, mMessage, message);
    }

    //Logs the build meta data
    public void addLogMetaInf(String className, boolean encrypt) {
        JSONObject metaInfData = new JSONObject();

        try {
            metaInfData.put("SmartTokenVersion", "4.9.0");
            metaInfData.put("buildType", "debug".toUpperCase());
            metaInfData.put("gitHash", "abf93b63");
            metaInfData.put("builtDateTime", "April 04 2022 at 11:46:04");

        } catch (JSONException e) {
                e.printStackTrace();
        }

        // Logs at error level, not info, and always under LOG_TAG_META_INF whatever the caller
        // uses elsewhere.
        mVosWrapper.log(LogLevel.LOG_LEVEL_ERROR, encrypt ? (short)3 : (short)0, CATEGORY, className, LOG_TAG_META_INF, mMessageEnvironment, metaInfData);
    }
}
