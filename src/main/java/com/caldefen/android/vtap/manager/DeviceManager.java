/*
 * Decides whether the current device model is allowed. A status cached in SecurePreferences under
 * "DEVICE_CHECK_STATUS" is reused unless it is 0 (none yet) or 40301 (blacklisted); in those cases
 * the server device list is fetched and its whitelist and blacklist entries are parsed into two
 * instance lists. Build.MODEL is then classified against those lists, the classification is
 * reported back through sendDeviceInfo, and the result is stored for later calls. sendDeviceInfo
 * either posts platform, model and OS release through VTapServerRequestHandler or, when a threat
 * intelligence URL is configured, hands off to VGuard.
 */
package com.caldefen.android.vtap.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vtap.VTapManager;
import com.caldefen.android.vtap.net.VTapServerRequestHandler;
import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;
import com.caldefen.android.vtap.troubleshoot.VosLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Manager based on V-OS contains checkDeviceCompatibility.
 */

public class DeviceManager {
    /**
     * Passed as the source label to every mVosLogger call in this class.
     */
    private static final String CLASS_NAME = "DeviceManager           ";
    private Context context                = null;
    private VosLogger mVosLogger      = null;
    private static final String TAG   = "vtapSDK.V-OS.debug:" + DeviceManager.class.getName();

    /**
     * Filled by the handleParseDevice*List methods and read by getDeviceCheckStatus. A list is
     * cleared only when the parsed JSON holds an entry of its type, so its contents can remain
     * from an earlier parse on the same instance.
     */
    private ArrayList<String> arrBlackList = new ArrayList<>();
    private ArrayList<String> arrWhiteList = new ArrayList<>();
    /**
     * Set from Build.MODEL inside checkDeviceCompatibility before getDeviceCheckStatus compares
     * it; null until then.
     */
    private String myDeviceModel;

    /**
     * Constructs a Device manager.
     * 
     * @param context
     */
    public DeviceManager(Context context) {
        this.context = context;
        mVosLogger =  VosLogger.getInstance(this.context);
    }

    /**
     * Checks the device compatibility against the server device list.
     * 
     * @return int The device check status
     */
    public int checkDeviceCompatibility() {
        VTapTroubleShootHandler.getInstance(context).addTraceLog("checkDeviceCompatibility", true);

        // Measure execution time
        long deviceCheckStartTime = System.currentTimeMillis();

        /*
         * 40301 - BLACKLISTED DEVICE 40302 - GREYLISTED DEVICE 40300 -
         * WHITELISTED DEVICE 40303 - DEVICE LIST NOT AVAILABLE 0 - NOT YET RUN
         */
        int iAlreadyRunDeviceCheckStatus = getAlreadyRunDeviceCheckStatus();
        VTapTroubleShootHandler.getInstance(context).addTraceLog("checkDeviceCompatibility : Device Check Already Run Result :" + iAlreadyRunDeviceCheckStatus, true);
        // Starts as the cached value, so any other cached non-zero value is returned without a
        // network call; for example, a cached 40300 returns 40300 directly.
        int deviceCheckStatus = iAlreadyRunDeviceCheckStatus;

        /**
         * DEVICE_CHECK_STATUS has not yet been set OR
         * Previous status was BLACKLISTED
         */
        if (iAlreadyRunDeviceCheckStatus == 0 || iAlreadyRunDeviceCheckStatus == 40301) {
            VTapServerRequestHandler vTapServerRequestHandler = null;
            myDeviceModel = Build.MODEL;
            VTapTroubleShootHandler.getInstance(context).addTraceLog("checkDeviceCompatibility : Current Device Model :" + myDeviceModel, true);
            vTapServerRequestHandler = new VTapServerRequestHandler(context);
            String deviceList = vTapServerRequestHandler.getDeviceList();
            boolean parseJsonDeviceListStatus = false;

            // Server codes arrive as strings. 41132 and 41012 return at once and store nothing, so
            // the next call asks the server again. A null or empty list skips parsing, leaves the
            // parse status false, and so yields 40303.
            if (deviceList != null && deviceList.equalsIgnoreCase(String.valueOf(41132))) {
                return 41132;
            } else if (deviceList != null && !deviceList.isEmpty()) {
                // Error from server
                if (String.valueOf(41012).equalsIgnoreCase(deviceList)) {
                    return 41012;
                } else if (String.valueOf(40303).equalsIgnoreCase(deviceList)) {
                    // DEVICE LIST NOT AVAILABLE
                    return 40303;

                } else { // Device list available

                    // The two lists are filled here, before getDeviceCheckStatus reads them.
                    parseJsonDeviceListStatus = parseJsonDeviceList(deviceList);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("checkDeviceCompatibility : Parse Json Device List Status :" + parseJsonDeviceListStatus, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkDeviceCompatibility - Parse Json Device List Status: " + parseJsonDeviceListStatus, true);
                }
            }
            // Get DEVICE_CHECK_STATUS from blacklist and whitelist
            deviceCheckStatus = getDeviceCheckStatus(parseJsonDeviceListStatus);

            // 40303 is never written, so the stored value stays 0 or 40301 and the next call
            // queries the server again.
            if (deviceCheckStatus != 40303) {
                SecurePreferences vtap_settings = new SecurePreferences(context);
                vtap_settings.put("DEVICE_CHECK_STATUS", String.valueOf(deviceCheckStatus));
            }
        }

        // Measure execution time
        long currentTime = System.currentTimeMillis();
        // Wall-clock duration of the whole check, including any server requests; it is only
        // logged.
        long totalTime = currentTime - deviceCheckStartTime;
        Log.d(TAG, "@@@@@     Device Check Total Time Taken: " + totalTime + " milliseconds");

        VTapTroubleShootHandler.getInstance(context).addTraceLog("checkDeviceCompatibility : Device Check Status:" + deviceCheckStatus, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkDeviceCompatibility - Status: " + deviceCheckStatus, true);
        return deviceCheckStatus;
    }

    
    /**
     * Blacklist wins over whitelist, so a model in both lists gives 40301, and a model in neither
     * gives 40302. Each classified outcome reports its listing name to the server with a check
     * status of 0, and the report's result is ignored. A failed parse gives 40303 and sends no
     * report.
     */
    private int getDeviceCheckStatus(boolean parseJsonDeviceListStatus) {
        /*
         * 40301 - BLACKLISTED DEVICE 40302 - GREYLISTED DEVICE 40300 -
         * WHITELISTED DEVICE 40303 - DEVICE LIST NOT AVAILABLE
         */
        int deviceCheckStatus;
        if (parseJsonDeviceListStatus) {
            // Exact, case-sensitive string match against Build.MODEL.
            if (arrBlackList.contains(myDeviceModel)) {
                // Return 40301 : BLACKLISTED
                deviceCheckStatus = 40301;
                sendDeviceInfo("blacklist", 0);
            } else if (arrWhiteList.contains(myDeviceModel)) {
                // Return 40300 : WHITELISTED
                deviceCheckStatus = 40300;
                sendDeviceInfo("whitelist", 0);
            } else {
                // Return 40302 : GREYLISTED
                deviceCheckStatus = 40302;
                sendDeviceInfo("greylist", 0);
            }
        } else {
            deviceCheckStatus = 40303;
        }

        return deviceCheckStatus;
    }


    /**
     * Return 0, DEVICE_CHECK has not yet been performed
     *   or
     * DEVICE_CHECK_STATUS has already been set
     *
     * @return int Device check status
     */
    public int getAlreadyRunDeviceCheckStatus() {
        /**
         * @return 0 - DEVICE_CHECK has not yet been performed
         */

        SecurePreferences vtap_settings = new SecurePreferences(context);
        // Null when the key was never stored, which leaves the result at 0.
        String sAlreadyRunDeviceCheckStatus = vtap_settings.get("DEVICE_CHECK_STATUS");
        int iAlreadyRunDeviceCheckStatus = 0;
        if (sAlreadyRunDeviceCheckStatus != null) {
            try {
                // A stored value that is not an integer falls back to 0, which makes
                // checkDeviceCompatibility query the server again.
                iAlreadyRunDeviceCheckStatus = Integer.parseInt(sAlreadyRunDeviceCheckStatus);
            } catch (NumberFormatException e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("getAlreadyRunDeviceCheckStatus : exception"+ e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "Misc     ", "getAlreadyRunDeviceCheckStatus - *** NumberFormatException: " + e.getMessage(), true);
            }
        }

        return iAlreadyRunDeviceCheckStatus;
    }

    /**
     * Expects a JSON array of objects, each with a "listing" key; listing types other than
     * whitelist and blacklist are ignored. Any JSONException, such as a missing key or non-array
     * text, returns false, even if a list was already partly filled.
     */
    private boolean parseJsonDeviceList(String deviceListJson) {
        boolean parseJsonDeviceListStatus = false;
        try {
            if (!TextUtils.isEmpty(deviceListJson)) {

                JSONArray deviceListJsonArr = new JSONArray(deviceListJson);
                for (int i = 0; i < deviceListJsonArr.length(); i++) {
                    JSONObject list = deviceListJsonArr.getJSONObject(i);
                    String listType = list.getString("listing");

                    // whitelist
                    if ("whitelist".equalsIgnoreCase(listType)) {
                        handleParseDeviceWhiteList(list);
                    }
                    // blacklist
                    else if ("blacklist".equalsIgnoreCase(listType)) {
                        handleParseDeviceBlackList(list);
                    }
                }
                // Reached only after the whole array is processed. An empty array "[]" still
                // returns true with the lists unchanged, so a fresh instance classifies the device
                // as greylisted.
                parseJsonDeviceListStatus = true;
            }
        } catch (JSONException e) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException : parseJsonDeviceList: " + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "parseJsonDeviceList - *** JSONException: " + e.getMessage(), true);
        }
        return parseJsonDeviceListStatus;
    }

    private void handleParseDeviceWhiteList(JSONObject list) throws JSONException {
        JSONArray whitelist = list.getJSONArray("deviceList");
        arrWhiteList.clear();
        for (int j = 0; j < whitelist.length(); j++) {
            // Each element is read as text and parsed again as an object that must contain
            // "model"; a missing key throws and fails the whole parse.
            String modelNumber = new JSONObject(whitelist.getString(j)).getString("model");
            // Empty model names are skipped rather than stored.
            if (!TextUtils.isEmpty(modelNumber)) {
                arrWhiteList.add(modelNumber);
            }
        }
    }

    private void handleParseDeviceBlackList(JSONObject list) throws JSONException {
        JSONArray blackList = list.getJSONArray("deviceList");
        // Same handling as the whitelist: cleared, then refilled from "deviceList" entries that
        // have a non-empty "model".
        arrBlackList.clear();
        for (int k = 0; k < blackList.length(); k++) {
            String modelNumber = new JSONObject(blackList.getString(k)).getString("model");
            if (!TextUtils.isEmpty(modelNumber)) {
                arrBlackList.add(modelNumber);
            }
        }
    }

    /**
     * Send Device info to VOS Server.
     * 
     * @param deviceStatus Device Status
     * @param deviceCheckStatus Device check status
     * @return int The success or failed status
     */
    public int sendDeviceInfo(String deviceStatus, int deviceCheckStatus) {

        // Returned unchanged unless a send path reports success; the VGuard path maps success to
        // 40400.
        int sendDeviceInfoStatus = 40401;

        String threatIntelligenceUrl = VTapManager.getInstance(context).getThreatIntelligenceUrl();

        // A null or empty threat intelligence URL selects the direct server request path.
        if (TextUtils.isEmpty(threatIntelligenceUrl)) {
            JSONObject deviceInfoJson = new JSONObject();
            try {
                deviceInfoJson.put("platform", "android");
                deviceInfoJson.put("modelNumber", Build.MODEL);
                deviceInfoJson.put("os", Build.VERSION.RELEASE);
            } catch (JSONException e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException : sendDeviceInfo: " + e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "Misc     ", "sendDeviceInfo - *** JSONException: " + e.getMessage(), true);
            }
            VTapServerRequestHandler vTapServerRequestHandler = new VTapServerRequestHandler(this.context);
            // The handler's status is returned as is, replacing the 40401 default.
            sendDeviceInfoStatus = vTapServerRequestHandler.sendDeviceInfo(deviceInfoJson.toString(), deviceStatus, deviceCheckStatus);
        } else {
            VGuard vGuard = ConfigurationManager.getInstance(context).getvGuardMgr();
            // Only the boolean outcome is used; false keeps 40401.
            boolean isSuccess = vGuard.sendDeviceInfo();

            if (isSuccess) {
                sendDeviceInfoStatus = 40400;
            }
        }
        return sendDeviceInfoStatus;
    }

}
