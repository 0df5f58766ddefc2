package com.caldefen.android.vtap;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.vtap.manager.ConfigurationManager;
import com.caldefen.android.vtap.manager.DeviceManager;
import com.caldefen.android.vtap.manager.NetrustManager;
import com.caldefen.android.vtap.manager.ProvisioningManager;
import com.caldefen.android.vtap.manager.TransactionManager;
import com.caldefen.android.vtap.net.VTapServerRequestHandler;
import com.caldefen.android.vtap.pki.DistinguishedName;
import com.caldefen.android.vtap.pki.PKIRegistrationTracker;
import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;
import com.caldefen.android.vtap.troubleshoot.VosLogger;
import com.caldefen.android.vtap.utility.VTapConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import vkey.android.vos.VosWrapper;

/**
 * Controls and manages the actions of the VTap SDK.
 */
public class VTapManager implements VTapInterface {

    private static final String TAG = "vtapSDK.V-OS.debug:" + VTapManager.class.getName();

    private int otpLength = 8;
    private int vtapTimeout = 15000;
    private String vtapServer;
    private String threatIntelUrl;
    private String provisioningServer;
    private String pkiServer;
    private static VTapManager vTapInstance = null;

    private Context context;
    private static ConfigurationManager configManager;
    private ProvisioningManager provisioningManager;
    private NetrustManager netrustManager;
    private TransactionManager transactionManager;
    private DeviceManager deviceManager;
    private static VosLogger mVosLogger;
    private static final String CLASS_NAME = "VTapManager             ";

    private VTapManager() {

    }


    public static VTapManager getInstance(Context context) {
        if (vTapInstance == null) {
            vTapInstance = new VTapManager();
            // Prune main logs
            VTapTroubleShootHandler.getInstance(context).pruneMainLogs();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("---VTAP MAIN LOG START---", false);
            mVosLogger = VosLogger.getInstance(context);
            mVosLogger.addLogMetaInf(CLASS_NAME, true);
            Log.i(TAG, "*** This V-OS Smart Token [" + "debug".toUpperCase()
                    + "] 4.9.0(abf93b63) was built on April 04 2022 at 11:46:04 ***");
        }
        // setup context
        vTapInstance.context = context;
        // setup configuration manager
        configManager = ConfigurationManager.getInstance(context);
        // setup logger
        mVosLogger = VosLogger.getInstance(context);
        return vTapInstance;
    }

    private int getOtpLength() {
        return otpLength;
    }

    @Override
    public int setOtpLength(int otpLength) {
        int result = 41001;
        if (otpLength == 6 || otpLength == 7 || otpLength == 8) {
            this.otpLength = otpLength;
            result = 41000;
        }
        return result;
    }

    public String getProvisioningServer() {
        return provisioningServer;
    }

    public void setProvisioningServer(String serverUrl) {
        this.provisioningServer = serverUrl;
    }

    public String getVtapServer() {
        return vtapServer;
    }

    public String getThreatIntelligenceUrl() {
        return threatIntelUrl;
    }

    public int getVtapTimeout() {
        return vtapTimeout;
    }

    public void setVtapServer(String serverUrl) {
        this.vtapServer = serverUrl;

    }

    @Override
    public void setHostName(String provisioningServer, String vtapServer) {
        vTapInstance.setProvisioningServer(provisioningServer);
        vTapInstance.setVtapServer(vtapServer);
        mVosLogger.addLogInfo(CLASS_NAME, "Init     ",
                        "setHostName - vtapServer: " + vtapServer +
                        ", provisioningServer: " + provisioningServer, true);
    }

    @Override
    public void setupVTap() {
        // setup vtap
        if (configManager != null) {
            configManager.setupVTap();
        }
    }

    @Override
    public void setTimeout(int timeout) {
        // allowable timeout limit - 15 to 60 secs
        int vtapTimeout = timeout * 1000;
        if (vtapTimeout < 15000) {
            vtapTimeout = 15000;
        }
        if (vtapTimeout > 60000) {
            vtapTimeout = 60000;
        }
        this.vtapTimeout = vtapTimeout;

        // add to trace logs
        String log = "Timeout of web service request: " + vtapTimeout;
        VTapTroubleShootHandler.getInstance(context).addTraceLog(log, false);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "setTimeout - " + log, true);
    }

    @Override
    public int getTimeout() {
        return vtapTimeout / 1000;
    }

    @Override
    public String getDFPHash() {
        // get device fingerprint hash
        provisioningManager = new ProvisioningManager(context);
        return provisioningManager.getDFPHash();
    }

    @Override
    public String sdkVersion() {
        // return sdk version
        return "4.9.0(abf93b63)";
    }

    @Override
    public boolean isProvisioningDone() {
        boolean isProvisioningDoneResult = false;
        if (configManager != null) {
            isProvisioningDoneResult = configManager.isProvisioningDone();
        }
        return isProvisioningDoneResult;
    }

    @Override
    public String[] getAllProvisionedTokens() {
        // get all provisioned tokens
        provisioningManager = new ProvisioningManager(context);
        return provisioningManager.getAllProvisionedTokens();
    }

    @Override
    public TokenType getTokenType(String tokenSerialNo) {
        TokenType result = TokenType.UNKNOWN_TOKEN;
        if (configManager != null) {
            result = configManager.getTokenType(tokenSerialNo);
        }
        return result;
    }

    @Override
    public void onResume() {
        if (configManager != null) {
            configManager.onResume();
        }
    }

    @Override
    public void onPause() {
        if (configManager != null) {
            configManager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (configManager != null) {
            configManager.onDestroy();
        }
    }

    @Override
    public String getTroubleshootingId() {
        String getTroubleshootingIdResult = null;
        if (configManager != null) {
            getTroubleshootingIdResult = configManager.getTroubleShootingId();
        }
        return getTroubleshootingIdResult;
    }

    @Override
    public int sendTroubleshootingLogs() {
        VTapTroubleShootHandler.getInstance(context).addTraceLog("sendTroubleshootingLogs", true);
        return new VTapServerRequestHandler(context).sendTroubleshootingLogs();
    }

    @Override
    public void setAllowSendStacktraceLog(boolean isAllowed) {
        configManager.setAllowSendStacktraceLog(isAllowed);
    }

    @Override
    public void setAllowAutoSendingTroubleshootingLog(boolean isAllowed) {
        configManager.allowAutoSendingTroubleshootingLog = isAllowed;
    }

    @Override
    public int checkDeviceCompatibility() {
        deviceManager = new DeviceManager(context);
        return deviceManager.checkDeviceCompatibility();
    }

    @Override
    public int sendDeviceInfo(String deviceInfo, int status) {
        deviceManager = new DeviceManager(context);
        return deviceManager.sendDeviceInfo(deviceInfo, status);
    }

    @Override
    public ArrayList<String> generateTOTP(int slotNo) {
        // get token serial no.
        String tokenSerialNo = getTokenSerial();
        // check if provisioning is done and the token is an OTP token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != VTapInterface.TokenType.OTP) {
            ArrayList<String> result = new ArrayList<String>();
            result.add("41013");
            result.add("");
            return result;
        }

        transactionManager = new TransactionManager(context);
        return transactionManager.generateTOTP(getOtpLength(), slotNo);
    }

    @Override
    public ArrayList<String> generateCR(String cr) {
        // get token serial no.
        String tokenSerialNo = getTokenSerial();
        // check if provisioning is done and the token is an OTP token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != VTapInterface.TokenType.OTP) {
            ArrayList<String> result = new ArrayList<String>();
            result.add("41013");
            result.add("");
            return result;
        }

        // check if input challenge request is valid
        if ((cr == null) || (cr.isEmpty()) || (cr.length() == 0) || !cr.matches("[0-9]+") || (cr.length() > 40)) {
            ArrayList<String> result = new ArrayList<String>();
            result.add("41005");
            result.add("");
            return result;
        }

        transactionManager = new TransactionManager(context);
        return transactionManager.generateCR(cr, getOtpLength());
    }

    @Override
    public ArrayList<String> generateTxS(String cn, String amount) {
        // get token serial no.
        String tokenSerialNo = getTokenSerial();
        // check if provisioning is done and the token is an OTP token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != VTapInterface.TokenType.OTP) {
            ArrayList<String> result = new ArrayList<String>();
            result.add("41013");
            result.add("");
            return result;
        }

        // check if input account and amount are valid
        if ((cn == null) || (cn.isEmpty()) || (cn.length() == 0) || (amount == null) || (amount.isEmpty()) || (amount.length() == 0)
                        || !cn.matches("[0-9]+") || !amount.matches("[0-9]+") || (cn.length() + amount.length() > 40)) {
            ArrayList<String> result = new ArrayList<String>();
            result.add("41007");
            result.add("");
            return result;
        }

        transactionManager = new TransactionManager(context);
        return transactionManager.generateTxs(cn + amount, getOtpLength());
    }

    @Override
    public String getTokenSerial() {
        String getTokenSerialResult = "";
        if (configManager != null) {
            getTokenSerialResult = configManager.getTokenSerial();
        }
        return getTokenSerialResult;
    }

    @Override
    public boolean validateCheckSum(ArrayList<String> checksumData) {
        provisioningManager = new ProvisioningManager(context);
        return provisioningManager.validateCheckSum(checksumData);
    }

    @Override
    public int getLoadAckTokenFirmware(ArrayList<String> provisionData) {
        return getLoadAckTokenFirmware(provisionData, false);
    }

    @Override
    public int getLoadAckTokenFirmware(ArrayList<String> provisionData, boolean isHttpPost) {
        provisioningManager = new ProvisioningManager(context);
        int result = provisioningManager.getLoadAckTokenFirmware(provisionData, isHttpPost);
        mVosLogger.addLogInfo(CLASS_NAME, "Provision",
                        "getLoadAckTokenFirmware - Result: " + result, true);
        return result;
    }

    @Override
    public int loadTokenFirmware(String tokenSerial, String aPin, String downloadFilePath) {
        provisioningManager = new ProvisioningManager(context);
        return provisioningManager.loadTokenFirmware(tokenSerial, aPin, downloadFilePath);
    }

    @Override
    public int removeTokenFirmware(String tokenSerialNo) {
        String log = "removeTokenFirmware( " + tokenSerialNo + " )";
        VTapTroubleShootHandler.getInstance(context).addTraceLog(log, false);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "removeTokenFirmware: " + tokenSerialNo, true);
        String[] allTokenSerials = getAllProvisionedTokens();
        if (allTokenSerials == null) {
            return 40620;
        } else if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)
                        || !Arrays.asList(allTokenSerials).contains(tokenSerialNo)) {
            return 41011;
        }

        // deregister pki function(s) when deleting token
        pkiDeRegister(tokenSerialNo);
        // remove token firmware
        provisioningManager = new ProvisioningManager(context);
        return provisioningManager.removeTokenFirmware(tokenSerialNo);
    }

    @Override
    public int loadToken(String tokenSerialNo) {
        String log = "loadToken( " + tokenSerialNo + " )";
        VTapTroubleShootHandler.getInstance(context).addTraceLog(log, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "loadToken: " + tokenSerialNo, true);
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return 41011;
        }

        int result = -1;
        int resultToken = 40613;

        if (configManager != null) {
            result = configManager.loadToken(tokenSerialNo);
        }

        if (result > 0) {
            resultToken = 40612;
        }

        return resultToken;
    }

    @Override
    public int unloadToken(String tokenSerialNo) {
        String log = "unloadToken( " + tokenSerialNo + " )";
        VTapTroubleShootHandler.getInstance(context).addTraceLog(log, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "unloadToken: " + tokenSerialNo, true);
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return 41011;
        }

        int result = -1;
        int resultToken = 40615;

        if (configManager != null) {
            result = configManager.unloadToken(tokenSerialNo);
        }

        if (result > 0) {
            resultToken = 40614;
        }

        return resultToken;
    }

    @Override
    public String getTokenFirmwareVersion(String tokenSerialNo) {
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return "";
        }
        String getTokenFWVersionResult = "";
        if (configManager != null) {
            getTokenFWVersionResult = configManager.getFirmwareVersion(tokenSerialNo);
        }
        return getTokenFWVersionResult;
    }

    @Override
    public boolean isTokenRegistered(String tokenSerialNo) {
        boolean bIsTokenRegistered = false;
        if ((tokenSerialNo != null) && (!tokenSerialNo.isEmpty()) && (tokenSerialNo.length() == 10)) {
            if (configManager != null) {
                bIsTokenRegistered = configManager.isTokenPinRegistered(tokenSerialNo);
            }
        }
        return bIsTokenRegistered;
    }

    @Override
    public int createTokenPIN(String pinToken, String tokenSerialNo) {
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return 41011;
        }
        int createTokenPINResult = 40701;
        if (configManager != null) {
            createTokenPINResult = configManager.createPin(pinToken, tokenSerialNo);
        }
        return createTokenPINResult;
    }

    @Override
    public int checkTokenPIN(String pinToken, boolean rememberPin, String tokenSerialNo) {
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return 41011;
        }
        int checkTokenPINResult = 40801;
        if (configManager != null) {
            checkTokenPINResult = configManager.checkPin(pinToken, rememberPin, tokenSerialNo);
        }
        return checkTokenPINResult;
    }

    @Override
    public int checkTokenPIN(String pinToken, boolean rememberPin, String tokenSerialNo, int seed) {
        Log.v(TAG, "######## checkTokenPIN SEED");
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return 41011;
        }
        int checkTokenPINResult = 40801;
        if (configManager != null) {
            checkTokenPINResult = configManager.checkPin(pinToken, rememberPin, tokenSerialNo, seed);
        }
        return checkTokenPINResult;
    }

    @Override
    public boolean isTokenPINRemembered(String tokenSerialNo) {
        boolean bIsTokenPINRemembered = false;
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return bIsTokenPINRemembered;
        }
        if (configManager != null) {
            // check TPM's remember PIN marker.
            bIsTokenPINRemembered = configManager.getRememberPinMarker(tokenSerialNo) ? true : false;
        }
        return bIsTokenPINRemembered;
    }

    @Override
    public int changeTokenPIN(String oldPinToken, String newPinToken, String tokenSerialNo) {
        if ((tokenSerialNo == null) || (tokenSerialNo.isEmpty()) || (tokenSerialNo.length() != 10)) {
            return 41011;
        }
        int changeTokenPinResult = 40901;
        if (configManager != null) {
            changeTokenPinResult = configManager.changePin(oldPinToken, newPinToken, tokenSerialNo);
        }
        return changeTokenPinResult;
    }

    /************************************
     * PKI Functions - Start *
     ***********************************/

    /**
     * Set PKI server URL
     *
     * @param url - server address
     */
    @Override
    public void setPKIHostName(String url) {
        this.setPKIServer(url);
    }

    /**
     * Get PKI server address
     *
     * @return The server address
     */
    public String getPKIServer() {
        return pkiServer;
    }

    /**
     * Set PKI Server address
     *
     * @param serverUrl - Server URL
     */
    public void setPKIServer(String serverUrl) {
        this.pkiServer = serverUrl;
    }

    /**
     * Get token serial number used for PKI function
     *
     * @return - Token Serial number
     */
    @Override
    public String getPKITokenSerial() {
        String getTokenSerialResult = "";
        if (configManager != null) {
            getTokenSerialResult = configManager.getPKITokenSerial();
        }
        return getTokenSerialResult;
    }

    /**
     * Register device to associate userId and deviceId with PKI Token.
     *
     * @param userId    - User ID.
     * @param deviceId  - Device ID.
     * @param pushToken - Push notification token.
     * @return Return code :
     * <UL>
     * <LI>Invalid params - Return Code (41011)
     * <LI>No token provisioned - Return Code (41013)
     * <LI>Error - Return Code (41015)
     * </UL>
     */
    @Override
    public int pushNotificationRegister(String userId, String deviceId, String pushToken) {
        return pushNotificationRegister(userId, deviceId, pushToken, null);
    }

    @Override
    public int pushNotificationRegister(String userId, String deviceId, String pushToken, PNSType type) {
        if ((pushToken == null) || (pushToken.isEmpty())) {
            return 41011;
        }
        if ((userId == null) || (userId.isEmpty())) {
            userId = null;
        }
        if ((deviceId == null) || (deviceId.isEmpty())) {
            deviceId = null;
        }
        // reset registered userId and deviceId
        PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
        pkiRegistrationTracker.registerUserId(null);
        pkiRegistrationTracker.registerDeviceId(null);
        int result = 41015;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        } else {
            if (configManager != null) {
                result = configManager.pushNotificationRegister(userId, deviceId, tokenSerialNo, pushToken, type);
            }
        }
        return result;
    }

    /**
     * Perform De-registration
     * @param tokenSerialNo - PKI token serial number
     * @return result code
     */
    public int pkiDeRegister(String tokenSerialNo) {
        int result;
        // get token serial no.
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        PKIRegistrationTracker pkiRegistrationTracker = new  PKIRegistrationTracker(context);
        //fetch userId and deviceId
        String userId = pkiRegistrationTracker.getRegisteredUserId(tokenSerialNo);
        String deviceId = pkiRegistrationTracker.getRegisteredDeviceId(tokenSerialNo);

        //Smart push deregister
        result = new VTapServerRequestHandler(context).smpDeRegister(userId, deviceId, tokenSerialNo);

        //Set PKI functions to false
        if (pkiRegistrationTracker.isAuthPINRegistered(tokenSerialNo)) {
            pkiRegistrationTracker.removePKIFunction(0, tokenSerialNo, false);
        }
        if (pkiRegistrationTracker.isDocSignPINRegistered(tokenSerialNo)) {
            pkiRegistrationTracker.removePKIFunction(2, tokenSerialNo, false);
        }
        if (pkiRegistrationTracker.isVMessageRegistered(tokenSerialNo)) {
            pkiRegistrationTracker.removePKIFunction(1, tokenSerialNo, false);
        }

        // ASP Deregister
        int aspDeregisterResult = new VTapServerRequestHandler(context).aspDeRegister(userId, deviceId, null, tokenSerialNo);

        //Remove userId and deviceId for corresponding tokenSerialNo
        SecurePreferences prefs = new SecurePreferences(context);
        prefs.put(tokenSerialNo +"_userId", null);
        prefs.put(tokenSerialNo +"_deviceId", null);
        if (aspDeregisterResult == 41132) {
            return aspDeregisterResult;
        } else {
            return result;
        }
    }

    /**
     * Get registered user ID.
     *
     * @return User ID or null if user is not registered
     */
    @Override
    public String getRegisteredUserId() {
        String userId;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            userId = null;
        } else {
            PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
            userId = pkiRegistrationTracker.getRegisteredUserId(tokenSerialNo);
        }
        return userId;
    }

    /**
     * Get registered device ID of a specific PKI Token.
     *
     * @return Device ID or null if user is not registered
     */
    @Override
    public String getRegisteredDeviceId() {
        String deviceId;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            deviceId = null;
        } else {
            PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
            deviceId = pkiRegistrationTracker.getRegisteredDeviceId(tokenSerialNo);
        }
        return deviceId;
    }

    /**
     * Generate CSR and send it to PKI server
     *
     * @param functionId              - Token function Id.
     * @param distinguishedNameObject - Object to hold user information
     * @param pinToken                - User PIN.
     * @param rememberPIN             - Marker to indicate remember pin or not.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned or PKI function already registered - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Error - Return Code (41101)
     * </UL>
     */
    @Override
    public int generateCsrAndSend(int functionId, DistinguishedName distinguishedNameObject,
                                  String pinToken, boolean rememberPIN) {
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        boolean isPkiFunctionRegister = isPKIFunctionRegistered(functionId);
        if (isPkiFunctionRegister) {
            return 41013;
        }
        // read userId and deviceId from local storage
        String userId = getRegisteredUserId();
        String deviceId = getRegisteredDeviceId();
        // validate inputs
        if ((pinToken == null) || (pinToken.isEmpty()) || !pinToken.matches("[0-9]+") ||
                (!verifyDistinguishedName(distinguishedNameObject))) {

            return 41011;
        } else if (!((functionId == 0 && pinToken.length() == 6)
                || (functionId == 2 && pinToken.length() == 6)
                || (functionId == 1 && "0".equalsIgnoreCase(pinToken)))) {

            return 41011;

        } else {
            // generate CSR
            int result = 41101;
            if (configManager != null) {
                result = configManager.pkiGenerateCsr(functionId, userId, deviceId, tokenSerialNo, distinguishedNameObject, pinToken, rememberPIN);
            }
            return result;
        }
    }

    private boolean verifyDistinguishedName(DistinguishedName distinguishedNameObject) {
        return (!TextUtils.isEmpty(distinguishedNameObject.getCountry()) &&
                distinguishedNameObject.getCountry().matches("[A-Z]+") && distinguishedNameObject.getCountry().length() == 2) &&
                (!TextUtils.isEmpty(distinguishedNameObject.getStateName()) &&
                        distinguishedNameObject.getStateName().matches("[a-zA-Z]+") &&
                        distinguishedNameObject.getStateName().length() > 0 && distinguishedNameObject.getStateName().length() <= 128) &&
                (!TextUtils.isEmpty(distinguishedNameObject.getLocalityName()) &&
                        distinguishedNameObject.getLocalityName().matches("[a-zA-Z]+") &&
                        distinguishedNameObject.getLocalityName().length() > 0 && distinguishedNameObject.getLocalityName().length() <= 128) &&
                (!TextUtils.isEmpty(distinguishedNameObject.getOrganizationName()) &&
                        distinguishedNameObject.getOrganizationName().length() > 0 && distinguishedNameObject.getOrganizationName().length() <= 64) &&
                (!TextUtils.isEmpty(distinguishedNameObject.getOrganizationUnit()) &&
                        distinguishedNameObject.getOrganizationUnit().length() > 0 && distinguishedNameObject.getOrganizationUnit().length() <= 64) &&
                (!TextUtils.isEmpty(distinguishedNameObject.getEmailAddress()) &&
                        Patterns.EMAIL_ADDRESS.matcher(distinguishedNameObject.getEmailAddress()).matches() &&
                        distinguishedNameObject.getEmailAddress().length() > 0 && distinguishedNameObject.getEmailAddress().length() <= 255);
    }

    /**
     * Download the certificate and save it to local storage.
     *
     * @param functionId  - Token function ID.
     * @param messageId   - Message ID from push notification.
     * @param messageType - Message type from push notification.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Success - Return Code (41112)
     * <LI>Failed to verify Certificate - Return Code (41123)
     * </UL>
     */
    @Override
    public int pkiCertDownload(int functionId, String messageId, String messageType) {

        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        // validate inputs
        if ((messageId == null) || (messageId.isEmpty()) ||
                (functionId != 0 && functionId != 2 && functionId != 1)) {

            return 41011;
        } else {
            // download certificate
            int result = new VTapServerRequestHandler(context).pkiCertDownload(functionId, getRegisteredUserId(), getRegisteredDeviceId(),
                    messageId, messageType, tokenSerialNo);

            if (result == 41112) {
                InputStream inputStream = null;
                try {
                    SecurePreferences prefs = new SecurePreferences(context);
                    // get certificate from local storage
                    if (functionId == 0) {
                        File certFile = new File(context.getFilesDir() + "/" + tokenSerialNo + "/", prefs.get(tokenSerialNo + "_authCertId"));
                        inputStream = new FileInputStream(certFile);
                    } else if (functionId == 2) {
                        File certFile = new File(context.getFilesDir() + "/" + tokenSerialNo + "/", prefs.get(tokenSerialNo + "_docSignCertId"));
                        inputStream = new FileInputStream(certFile);
                    } else if (functionId == 1) {
                        File certFile = new File(context.getFilesDir() + "/" + tokenSerialNo + "/", prefs.get(tokenSerialNo + "_vMessageCertId"));
                        inputStream = new FileInputStream(certFile);
                    }
                    //CertificateFactory
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    Collection<? extends Certificate> certs = certificateFactory.generateCertificates(inputStream);
                    Iterator<? extends Certificate> iterator = certs.iterator();
                    //get VSE certificate
                    X509Certificate vseCert = (X509Certificate) iterator.next();
                    //Verify the downloaded certificate using VSE
                    boolean verifySignatureResult = false;
                    if (configManager != null) {
                        verifySignatureResult = configManager.verifySignature(functionId, vseCert.getEncoded());
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("verifySignatureResult:" + verifySignatureResult, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiCertDownload - verifySignatureResult:"
                                        + verifySignatureResult, true);
                    }
                    //Verify Certificate Chain
                    //get certificate chain
                    List<X509Certificate> certlist = new ArrayList<X509Certificate>();
                    while (iterator.hasNext()) {
                        certlist.add((X509Certificate) iterator.next());
                    }
                    X509Certificate[] allCerts = certlist.toArray(new X509Certificate[certlist.size()]);
                    boolean resultChain = verifyCertificateChain(allCerts, allCerts[0].getSigAlgName());
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("cert chain verify result: " + resultChain, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiCertDownload - cert chain verify result: " + resultChain,
                            true);
                    if (verifySignatureResult && resultChain) {
                        // create instance of tracker
                        PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
                        if (functionId == 0) {
                            // Replace pre-gen key with CSR key
                            if (configManager != null) {
                                int replacePreGenKeyResult = configManager.replacePreGenKey();
                                if (replacePreGenKeyResult == VTapConstants.VTAP_TA_FUNC_OK) {
                                    // mark Auth PIN as registered
                                    pkiRegistrationTracker.setAuthPINRegistered(tokenSerialNo);
                                } else {
                                    result = 41123;
                                    // remove all function certificates and marker
                                    removePKIFunction(functionId);
                                    return result;
                                }
                            } else {
                                result = 41123;
                                // remove all function certificates and marker
                                removePKIFunction(functionId);
                                return result;
                            }
                        } else if (functionId == 2) {
                            // mark Doc Sign PIN as registered
                            pkiRegistrationTracker.setDocSignPINRegistered(tokenSerialNo);
                        } else if (functionId == 1) {
                            // mark V-Message PIN as registered
                            pkiRegistrationTracker.setVMessageRegistered(tokenSerialNo);
                        }
                        VTapServerRequestHandler vTapServerRequestHandler = new VTapServerRequestHandler(context);
                        int sendAckResult = vTapServerRequestHandler.pkiSendAck(tokenSerialNo, getRegisteredUserId(), getRegisteredDeviceId(),
                                messageId, "READ_MSG", true);
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("sendAckResult:" + sendAckResult, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiCertDownload - sendAckResult: " + sendAckResult,
                                true);
                    } else {
                        result = 41123;
                        // remove all function certificates and marker
                        removePKIFunction(functionId);
                    }
                } catch (FileNotFoundException e) {
                    result = 41123;
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : " + e.getMessage(), true);
                    mVosLogger.addLogError(CLASS_NAME, "Misc     ", "pkiCertDownload: " + e.getMessage(), true);

                } catch (CertificateException e) {
                    result = 41123;
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : " + e.getMessage(), true);
                    mVosLogger.addLogError(CLASS_NAME, "Misc     ", "pkiCertDownload: " + e.getMessage(), true);

                } finally {
                    closeStream(inputStream);
                }
            } else {
                int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenSerialNo, getRegisteredUserId(), getRegisteredDeviceId(),
                        messageId, "READ_MSG", false);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("sendAckResult:" + sendAckResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiCertDownload - sendAckResult: " + sendAckResult,
                        true);
            }
            return result;
        }
    }

    private boolean verifyCertificateChain(X509Certificate[] x509Certificates, String authType) {

        try {
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);

            for (X509Certificate cert : x509Certificates) {
                keyStore.setCertificateEntry(cert.toString(), x509Certificates[0]);
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] trustmanagers = tmf.getTrustManagers();
            X509TrustManager x509tm = null;

            if (trustmanagers.length > 0)
                x509tm = (X509TrustManager) trustmanagers[0];

            if (x509tm != null) {
                x509tm.checkServerTrusted(x509Certificates, authType);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("verifyCertificateChain : true", true);
                mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "verifyCertificateChain: true", true);
                return true;
            }

        } catch (KeyStoreException e) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** CertValidator Exception: " + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "verifyCertificateChain - *** KeyStoreException: "
                    + e.getMessage(), true);

        } catch (NoSuchAlgorithmException e) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** CertValidator Exception: " + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "verifyCertificateChain - *** NoSuchAlgorithmException: "
                    + e.getMessage(), true);

        } catch (CertificateException e) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** CertValidator Exception: " + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "verifyCertificateChain - *** CertificateException: "
                    + e.getMessage(), true);

        } catch (IOException e) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** CertValidator Exception: " + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "verifyCertificateChain - *** IOException: " + e.getMessage(),
                    true);
        }

        return false;
    }

    /**
     * Check if PKI function is registered or not.
     *
     * @param functionId - Token function Id.
     * @return - true if specific PKI function is registered or false if it is not registered.
     */
    @Override
    public boolean isPKIFunctionRegistered(int functionId) {
        boolean isPKIFunctionRegistered = false;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return isPKIFunctionRegistered;
        } else {
            PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
            if (functionId == 0) {
                isPKIFunctionRegistered = pkiRegistrationTracker.isAuthPINRegistered(tokenSerialNo);
            } else if (functionId == 2) {
                isPKIFunctionRegistered = pkiRegistrationTracker.isDocSignPINRegistered(tokenSerialNo);
            } else if (functionId == 1) {
                isPKIFunctionRegistered = pkiRegistrationTracker.isVMessageRegistered(tokenSerialNo);
            }
            return isPKIFunctionRegistered;
        }
    }

    // only PIN authentication (0) and doc sign (2) have a remembered PIN
    @Override
    public boolean isPKIFunctionPINRemembered(int functionId) {
        boolean bIsPkiAuthPinRemembered = false;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return bIsPkiAuthPinRemembered;
        }

        if (functionId == 0 || functionId == 2) {

            // check TPM's remember PIN marker.
            if (configManager != null) {
                bIsPkiAuthPinRemembered = configManager.isPkiFunctionPinRemembered(functionId) ? true : false;
            }
        }
        return bIsPkiAuthPinRemembered;
    }

    /**
     * Verify PKI function PIN is valid or not
     *
     * @param functionId  - Token function ID.
     * @param pinToken    - User PIN.
     * @param rememberPIN - Marker to indicate remember pin or not.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Verify PIN failed - Return Code (41115)
     * </UL>
     */
    @Override
    public int pkiFunctionCheckPIN(int functionId, String pinToken, boolean rememberPIN) {
        int checkPINResult = 41115;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        // validate inputs
        if ((pinToken == null) || (pinToken.isEmpty()) || !pinToken.matches("[0-9]+") ||
                !((functionId == 0 && pinToken.length() == 6) || (functionId == 2 && pinToken.length() == 6))) {
            return 41011;

        } else {
            if (configManager != null) {
                checkPINResult = configManager.pkiFunctionCheckPin(functionId, pinToken, rememberPIN);
            }
            return checkPINResult;
        }
    }

    /**
     * Change PKI function PIN
     *
     * @param functionId - Token function ID.
     * @param oldPinToken - Token old PIN.
     * @param newPinToken - Token new PIN.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Change PIN failed - Return Code (41117)
     * </UL>
     */
    @Override
    public int pkiFunctionChangePIN(int functionId, String oldPinToken, String newPinToken) {

        int changePINResult = 41117;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        // validate inputs
        if ((oldPinToken == null) || (oldPinToken.isEmpty()) || !oldPinToken.matches("[0-9]+") ||
                (newPinToken == null) || (newPinToken.isEmpty()) || !newPinToken.matches("[0-9]+") || (oldPinToken.equals(newPinToken)) ||
                !((functionId == 0 && oldPinToken.length() == 6 && newPinToken.length() == 6)
                        || (functionId == 2 && oldPinToken.length() == 6 && newPinToken.length() == 6))) {

            return 41011;

        } else {
            if (configManager != null) {
                changePINResult = configManager.pkiFunctionChangePin(functionId, oldPinToken, newPinToken);
            }
            return changePINResult;
        }
    }

    /**
     * Remove all PKI functions, certificate for a specific function ID.
     *
     * @param functionId - Token function ID.
     */
    @Override
    public void removePKIFunction(int functionId) {
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            String log = "removePKIFunction: " + "pkiTokenSerial:" + tokenSerialNo;
            VTapTroubleShootHandler.getInstance(context).addTraceLog(log, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "removePKIFunction - pkiTokenSerial: " + tokenSerialNo,
                    true);
            return;
        } else {
            // create instance of tracker
            PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
            // remove PKI function certificate and marker
            pkiRegistrationTracker.removePKIFunction(functionId,tokenSerialNo,true);
        }
    }

    /**
     * Perform V-Message Authentication
     *
     * @param messageId                  - Push notification message Id
     * @param signatureMdPlainContentHex - Authentication message or Transaction Data
     * @param isRejected                 - user reject authentication message or not.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned or PKI function not registered - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Certificate not found - Return Code (41105)
     * <LI>Error - Return Code (41103)
     * </UL>
     */
    @Override
    public int pkiFunctionAuthenticate(String messageId, String signatureMdPlainContentHex, boolean isRejected) {
        int result;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI){
            return 41013;
        }

        boolean isPKIFunctionRegister = isPKIFunctionRegistered(0);
        if (!isPKIFunctionRegister) {
            return 41013;
        }
        // get userId and deviceId
        String userId = getRegisteredUserId();
        String deviceId = getRegisteredDeviceId();
        // validate inputs
        if ((messageId == null) || (messageId.isEmpty()) || (signatureMdPlainContentHex == null) || (signatureMdPlainContentHex.isEmpty())) {
            return 41011;
        } else {
            SecurePreferences prefs = new SecurePreferences(context);
            File certFile = new File(context.getFilesDir() + "/" + tokenSerialNo + "/", prefs.get(tokenSerialNo + "_authCertId"));
            if (certFile.exists()) {
                if (configManager != null) {
                    result = configManager.pkiFunctionAuthenticate(userId, deviceId, tokenSerialNo,
                            messageId, signatureMdPlainContentHex, isRejected);
                } else {
                    result = 41103;
                }
            } else {
                result = 41105;
            }
            return result;
        }
    }

    /**
     * Perform Doc Signing.
     *
     * @param messageId                  - Push notification message Id
     * @param signatureMdPlainContentHex - Authentication message or Transaction Data
     * @param isRejected                 - user reject authentication message or not.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned or PKI function not registered - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Certificate not found - Return Code (41109)
     * <LI>Error - Return Code (41107)
     * </UL>
     */
    @Override
    public int pkiFunctionDocSign(String messageId, String signatureMdPlainContentHex, boolean isRejected) {
        int result;
        // get the token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }

        boolean isDocSignRegistered = isPKIFunctionRegistered(2);
        if (!isDocSignRegistered) {
            return 41013;
        }
        // get userId and deviceId
        String userId = getRegisteredUserId();
        String deviceId = getRegisteredDeviceId();
        //validate inputs
        if ((messageId == null) || (messageId.isEmpty()) || (signatureMdPlainContentHex == null) || (signatureMdPlainContentHex.isEmpty())) {
            return 41011;
        } else {
            SecurePreferences prefs = new SecurePreferences(context);
            File certFile = new File(context.getFilesDir() + "/" + tokenSerialNo + "/", prefs.get(tokenSerialNo + "_docSignCertId"));
            if (certFile.exists()) {
                if (configManager != null) {
                    result = configManager.pkiFunctionDocSign(userId, deviceId, tokenSerialNo,
                            messageId, signatureMdPlainContentHex, isRejected);
                } else {
                    result = 41107;
                }
            } else {
                result = 41109;
            }
            return result;
        }
    }

    /**
     * Decrypt V-Message
     *
     * @param encryptedMsg - Encrypted message from server
     * @return - Decrypted message or a return code
     */
    @Override
    public String vMessageDecrypt(byte[] encryptedMsg) {
        String decryptedMsg = "41125";// default result
        // get the token serial number used for PKI.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return "41013";
        }

        boolean isVMessageRegistered = isPKIFunctionRegistered(1);
        if (!isVMessageRegistered) {
            return "41013";
        } else {
            SecurePreferences prefs = new SecurePreferences(context);
            File certFile = new File(context.getFilesDir() + "/" + tokenSerialNo + "/", prefs.get(tokenSerialNo + "_vMessageCertId"));

            if (certFile.exists()) {
                if (configManager != null) {
                    decryptedMsg = configManager.pkiVMessageDecrypt(encryptedMsg);
                }
            } else {
                decryptedMsg = "41121";
            }
            return decryptedMsg;
        }
    }

    /**
     * Download V-Message
     *
     * @param messageId   - Message ID can be extracted from push notification.
     * @param messageType - Message type can be extracted from push notification.
     * @param messageFlag - Message flag can be extracted from push notification.
     * @return String[] - [0] - return code.
     * <UL>
     * <LI>No token provisioned - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Success - Return Code (41111)
     * </UL>
     */
    @Override
    public String[] vMessageDownload(String messageId, String messageType, String messageFlag) {
        String[] messageDownloadResult = null;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return new String[] { "41013" };
        }

        //validate inputs
        if ((messageId == null) || (messageId.isEmpty()) || (messageType == null) || (messageType.isEmpty()) ||
                (messageFlag == null) || (messageFlag.isEmpty())) {

            return new String[] { "41011" };

        } else {
            //get userId and deviceId
            String userId = getRegisteredUserId();
            String deviceId = getRegisteredDeviceId();
            VTapServerRequestHandler vTapServerRequestHandler = new VTapServerRequestHandler(context);
            // call server api
            messageDownloadResult = vTapServerRequestHandler.pkiMessageDownload(tokenSerialNo, userId, deviceId, messageId, messageType, messageFlag);

            if ((messageDownloadResult != null) && (messageDownloadResult[0].equalsIgnoreCase("41111"))) {
                //send ack READ_MSG
                int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenSerialNo, userId, deviceId, messageId, "READ_MSG", false);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("sendAckResult:" + sendAckResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "vMessageDownload - sendAckResult: " + sendAckResult,
                        true);
            } else if ((messageDownloadResult != null) && (messageDownloadResult[0].equalsIgnoreCase("41132"))) {
                return new String[] { "41132" };
            } else {
                //send ack READ_MSG failed
                int sendAckResult = new VTapServerRequestHandler(context).pkiSendAck(tokenSerialNo, userId, deviceId, messageId, "READ_MSG", true);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("sendAckResult:" + sendAckResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "vMessageDownload - sendAckResult: " + sendAckResult,
                        true);
            }
            return messageDownloadResult;
        }
    }

    /**
     * Send Ack after receiving push notification
     *
     * @param messageId - Message ID can be extracted from push notification.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * </UL>
     */
    @Override
    public int vMessageAck(String messageId) {
        int result = 0;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        //validate inputs
        if ((messageId == null) || (messageId.isEmpty())) {

            return 41011;

        } else {
            //get userId and deviceId
            String userId = getRegisteredUserId();
            String deviceId = getRegisteredDeviceId();
            // send ack READ_PN
            result = new VTapServerRequestHandler(context).pkiSendAck(tokenSerialNo, userId, deviceId, messageId, "READ_PN", true);
        }
        return result;
    }
    /************************************
     * PKI Functions - End *
     ***********************************/

    /************************************
     * Netrust Functions - Start *
     ***********************************/

    @Override
    public ArrayList<Object> generateEccCsrWithAlias(String cn, int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.generateEccCsrWithAlias(cn, alias);
    }

    @Override
    public int deleteEccKeyWithAlias( int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.deleteEccKeyWithAlias(alias);
    }

    @Override
    public ArrayList<Object> eccSignWithAlias(byte[] message, int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.eccSignWithAlias(message, alias);
    }

    @Override
    public ArrayList<Object> eccSha1SignWithAlias(byte[] message, int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.eccSha1SignWithAlias(message, alias);
    }

    @Override
    public ArrayList<Object> eccSha256SignWithAlias(byte[] message, int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.eccSha256SignWithAlias(message, alias);
    }

    @Override
    public int eccVerifyWithAlias(byte[] message, byte[] sign, int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.eccVerifyWithAlias(message, sign, alias);
    }

    @Override
    public int eccSha1VerifyWithAlias(byte[] message, byte[] sign, int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.eccSha1VerifyWithAlias(message, sign, alias);
    }

    @Override
    public int eccSha256VerifyWithAlias(byte[] message, byte[] sign, int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.eccSha256VerifyWithAlias(message, sign, alias);
    }

    @Override
    public int addCertWithAlias(ArrayList<String> netrustCerts,int alias){
        netrustManager = new NetrustManager(context);
        return netrustManager.addCertWithAlias(netrustCerts, alias);
    }

    @Override
    public ArrayList<Object> getCertWithAlias(int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.getCertWithAlias(alias);
    }

    @Override
    public int deleteCertWithAlias(int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.deleteCertWithAlias(alias);
    }

    @Override
    public int isKeyAlias(int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.isKeyAlias(alias);
    }

    @Override
    public int isCertAlias(int alias) {
        netrustManager = new NetrustManager(context);
        return netrustManager.isCertAlias(alias);
    }


    @Override
    public ArrayList<Object> getKeyAliases(){
        netrustManager = new NetrustManager(context);
        return netrustManager.getKeyAliases();
    }

    @Override
    public ArrayList<Object> getCertAliases(){
        netrustManager = new NetrustManager(context);
        return netrustManager.getCertAliases();
    }

    @Override
    public int resetTokenFirmware(){
        netrustManager = new NetrustManager(context);
        return netrustManager.resetTokenFirmware();
    }

    /************************************
     * Netrust Functions - End *
     ***********************************/


    /************************************
     * Additional Data Functions - Start *
     ***********************************/

    @Override
    public int setAdditionalData(AdditionDataType type, String data) {
        if (configManager != null) {
            return configManager.setAdditionalData(type, data);
        }

        return 41018;
    }

    @Override
    public String getAdditionalData(AdditionDataType type) {
        if (configManager != null) {
            return configManager.getAdditionalData(type);
        }

        return "";
    }

    /**
     * @param type - Type of additional data which will be removed.
     * @return Return code :
     * <UL>
     * <LI>ConfigManager is null - Return Code (41018)
     * </UL>
     */
    @Override
    public int disableAdditionalData(AdditionDataType type) {
        if (configManager != null) {
            return configManager.disableAdditionalData(type);
        }

        return 41018;
    }

    /**
     * @param msgType - type of message the user wants to set
     * @return Return code :
     * <UL>
     * <LI>ConfigManager is null - Return Code (41018)
     * </UL>
     */
    @Override
    public int setMessageTypeData(String msgType) {
      if (configManager != null) {
        return configManager.setAdditionalData(AdditionDataType.MESSAGE_TYPE, msgType);
        }
        return 41018;
    }

    /************************************
     * Additional Data Functions - End *
     ***********************************/

    /**
     * Generate CSR and send it to PKI server
     * @param functionId              - Token function Id.
     * @param distinguishedNameObject - Object to hold user information
     * @param pinToken                - User PIN.
     * @param rememberPIN             - Marker to indicate remember pin or not.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned or PKI function already registered - Return Code (41013)
     * <LI>Invalid params - Return Code (41011)
     * <LI>Success - Return Code (41100)
     * <LI>Error - Return Code (41101)
     * </UL>
     */
    @Override
    public int generateCsrAndSendSync(int functionId, DistinguishedName distinguishedNameObject,
                                      String pinToken, boolean rememberPIN) {
        int downloadCertResult = 41113;
        // get token serial no.
        String tokenSerialNo = getPKITokenSerial();
        int generateCSRResult = 41101;
        PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        boolean isPkiFunctionRegister = isPKIFunctionRegistered(functionId);
        if (isPkiFunctionRegister) {
            return 41013;
        }

        if (pkiRegistrationTracker.isDownloadSync(tokenSerialNo, functionId)
                || configManager.checkCertExists(tokenSerialNo, functionId)) {
            // resume download if interrupted.
            String log = "resume download sync function :" + functionId;
            VTapTroubleShootHandler.getInstance(context).addTraceLog(log, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "generateCsrAndSendSync - resume download sync function: "
                    + functionId, true);
            downloadCertResult = pkiCertDownloadSync(tokenSerialNo, functionId);
        }

        if (downloadCertResult != 41112) {
            // read userId and deviceId from local storage
            String userId = getRegisteredUserId();
            String deviceId = getRegisteredDeviceId();
            // validate inputs
            if ((pinToken == null) || (pinToken.isEmpty()) || !pinToken.matches("[0-9]+") ||
                    (!verifyDistinguishedName(distinguishedNameObject))) {
                return 41011;
            } else if (!((functionId == 0 && pinToken.length() == 6)
                    || (functionId == 2 && pinToken.length() == 6)
                    || (functionId == 1 && "0".equalsIgnoreCase(pinToken)))) {
                return 41011;
            } else {
                // generate CSR
                if (configManager != null) {
                    String log = "generate csr sync function :" + functionId;
                    VTapTroubleShootHandler.getInstance(context).addTraceLog(log, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "generateCsrAndSendSync - generate csr sync function: "
                            + functionId, true);
                    generateCSRResult = configManager.pkiGenerateCsrSync(functionId, userId, deviceId, tokenSerialNo,
                            distinguishedNameObject, pinToken, rememberPIN);
                }

                if (generateCSRResult == 41100) {
                    downloadCertResult  = pkiCertDownloadSync(tokenSerialNo, functionId);
                }
            }
        }

        if (downloadCertResult != 41112) {
            generateCSRResult = 41101;
        }else{
            generateCSRResult = 41100;
        }
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "generateCsrAndSendSync - Generate csr sync result: "
                + generateCSRResult, true);
        return generateCSRResult;
    }

    private int pkiCertDownloadSync(String tokenSerialNo, int functionId) {
        // get token serial no.
        String tokenSerialNumber = getPKITokenSerial();
        // check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || !tokenSerialNumber.equalsIgnoreCase(tokenSerialNo) || getTokenType(tokenSerialNumber) != TokenType.PKI) {
            return 41013;
        }
        // initialise secure preferences
        new SecurePreferences(context);
        // validate inputs
        if (functionId != 0 && functionId != 2 && functionId != 1) {
            return 41011;
        }
        int result = 41112;
        String messageId = configManager.getCertId(tokenSerialNumber, functionId);
        if (TextUtils.isEmpty(messageId)) {
            VTapServerRequestHandler vTapServerRequestHandler = new VTapServerRequestHandler(context);
            result = vTapServerRequestHandler.pkiCertDownloadSync(tokenSerialNumber, functionId, getRegisteredUserId(), getRegisteredDeviceId());
        }

        if (result == 41112) {
            messageId = configManager.getCertId(tokenSerialNumber, functionId);
            // get certificate from local storage
            File certFile = new File(context.getFilesDir() + "/" + tokenSerialNumber + "/", messageId);
            int replaceResult = replaceAuthKeyAndSendCertActivation(functionId, certFile, tokenSerialNumber, messageId);
            if (replaceResult != 41124) {
                result = replaceResult;
            }
        } else {
            int sendAckResult = new VTapServerRequestHandler(context).pkiSendCertActivationStatus(tokenSerialNumber, functionId,
                    getRegisteredUserId(), getRegisteredDeviceId(), messageId, "READ_MSG", false);
            VTapTroubleShootHandler.getInstance(context).addTraceLog("sendCertActivationStatusResult:" + sendAckResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownloadSync - sendCertActivationStatusResult: "
                    + sendAckResult, true);
        }
        return result;
    }


    private int replaceAuthKeyAndSendCertActivation(int functionId, File certFile, String tokenSerialNo, String messageId) {
        InputStream inputStream = null;
        String LOG = "replaceAuthKeyAndSendCertActivation - ";

        int result = 41124;

        try {
            inputStream = new FileInputStream(certFile);
            //CertificateFactory
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certs = certificateFactory.generateCertificates(inputStream);
            Iterator<? extends Certificate> iterator = certs.iterator();
            //get VSE certificate
            X509Certificate vseCert = (X509Certificate) iterator.next();
            //Verify the downloaded certificate using VSE
            boolean verifySignatureResult = false;
            if (configManager != null) {
                verifySignatureResult = configManager.verifySignature(functionId, vseCert.getEncoded());
                VTapTroubleShootHandler.getInstance(context).addTraceLog("verifySignatureResult:" + verifySignatureResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", LOG + "verifySignatureResult: "
                        + verifySignatureResult, true);
            }
            //Verify Certificate Chain
            //get certificate chain
            List<X509Certificate> certlist = new ArrayList<X509Certificate>();
            while (iterator.hasNext()) {
                certlist.add((X509Certificate) iterator.next());
            }
            X509Certificate[] allCerts = certlist.toArray(new X509Certificate[certlist.size()]);
            boolean resultChain = verifyCertificateChain(allCerts, allCerts[0].getSigAlgName());
            VTapTroubleShootHandler.getInstance(context).addTraceLog("cert chain verify result: " + resultChain, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", LOG + "Cert chain verify result: "
                    + resultChain, true);

            if (verifySignatureResult && resultChain) {
                // create instance of tracker
                PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context); 
                SecurePreferences prefs = new SecurePreferences(context);
                if (functionId == 0) {
                    // Replace pre-gen key with CSR key
                    if (configManager != null) {
                        int replacePreGenKeyResult = configManager.replacePreGenKey();
                        if (replacePreGenKeyResult == VTapConstants.VTAP_TA_FUNC_OK) {
                            // mark Auth PIN as registered
                            pkiRegistrationTracker.setAuthPINRegistered(tokenSerialNo);
                            int result_sendCertActivationStatus = new VTapServerRequestHandler(context).pkiSendCertActivationStatus(tokenSerialNo,
                                    functionId, getRegisteredUserId(), getRegisteredDeviceId(), messageId, "READ_MSG", true);
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("sendCertActivationStatusResult:" + result_sendCertActivationStatus,
                                    true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", LOG + "SendCertActivationStatusResult:"
                                    + result_sendCertActivationStatus, true);
                            if (result_sendCertActivationStatus != 41130) {
                                // unmark Auth PIN as registered
                                prefs.remove(tokenSerialNo + "_authPINRegistered");
                                // return cert activation status failure.
                                return result_sendCertActivationStatus;
                            }
                        } else {
                            result = 41123;
                            // failed to replace pre-gen key
                            removePKIFunction(functionId);
                            return result;
                        }
                    } else {
                        result = 41123;
                        // no configuration manager to replace pre-gen key
                        removePKIFunction(functionId);
                        return result;
                    }
                } else if (functionId == 2) {
                    // mark Doc Sign PIN as registered
                    pkiRegistrationTracker.setDocSignPINRegistered(tokenSerialNo);
                    int result_sendCertActivationStatus = new VTapServerRequestHandler(context).pkiSendCertActivationStatus(tokenSerialNo, functionId,
                            getRegisteredUserId(), getRegisteredDeviceId(), messageId, "READ_MSG", true);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("sendCertActivationStatusResult:" + result_sendCertActivationStatus, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", LOG + "SendCertActivationStatusResult:"
                            + result_sendCertActivationStatus, true);

                    if (result_sendCertActivationStatus != 41130) {
                        // unmark Doc Sign PIN as registered
                        prefs.remove(tokenSerialNo + "_docSignPINRegistered");
                        // return cert activation status failure.
                        return result_sendCertActivationStatus;
                    }
                } else if (functionId == 1) {
                    // mark V-Message PIN as registered
                    pkiRegistrationTracker.setVMessageRegistered(tokenSerialNo);
                    int result_sendCertActivationStatus = new VTapServerRequestHandler(context).pkiSendCertActivationStatus(tokenSerialNo, functionId,
                            getRegisteredUserId(), getRegisteredDeviceId(), messageId, "READ_MSG", true);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("sendCertActivationStatusResult:" + result_sendCertActivationStatus, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", LOG + "SendCertActivationStatusResult: "
                            + result_sendCertActivationStatus, true);
                    if (result_sendCertActivationStatus != 41130) {
                        // unmark V-Message as registered
                        prefs.remove(tokenSerialNo + "_VMessageRegistered");
                        // return cert activation status failure.
                        return result_sendCertActivationStatus;
                    }
                }
            } else {
                result = 41123;
                // remove all function certificates and marker
                removePKIFunction(functionId);
            }

        } catch (FileNotFoundException e) {
            result = 41123;
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownloadSync : " + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", LOG + "pkiCertDownloadSync : " + e.getMessage(),
                    true);
        } catch (CertificateException e) {
            result = 41123;
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownloadSync : " + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", LOG + "pkiCertDownloadSync : " + e.getMessage(),
                    true);
        } finally {
            closeStream(inputStream);
        }
        return result;
    }

    private void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Manually triggers the push notification for a certificate.
     *
     * @param functionId - Token function Id.
     * @return Return code :
     * <UL>
     * <LI>No token provisioned - Return Code (41013)
     * </UL>
     */
    @Override
    public int triggerCertPushNotification(int functionId) {
        String tokenSerialNo = getPKITokenSerial();
        //    Check if provisioning is done and the token is an PKI token
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI) {
            return 41013;
        }
        VTapServerRequestHandler serverRequestHandler = new VTapServerRequestHandler(context);

        int result = serverRequestHandler.pkiTriggerCertPushNotification(tokenSerialNo, getRegisteredUserId(),
                getRegisteredDeviceId(), functionId);

        VTapTroubleShootHandler.getInstance(context).addTraceLog("triggerCertPushNotificationResult:" + result, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "triggerCertPushNotificationResult: " + result,
                true);
        return result;
    }

    /**
     * This method is for setting the threat intelligence server url
     * @param threatIntelligenceServerURL The server url address.
     */
    @Override
    public void setThreatIntelligenceServerURL(String threatIntelligenceServerURL) {
        threatIntelUrl = threatIntelligenceServerURL;
    }

    @Override
    public byte[] getCert(CertType type) {
        // get token serial no.
        String pkiTokenSerial = getPKITokenSerial();

        SecurePreferences prefs = new SecurePreferences(context);

        String certID = "vMessageCertId";
        if(type == CertType.CERT_TYPE_ASP) {
            certID = "authCertId";
        }
        File file = new File(context.getFilesDir() + "/" + pkiTokenSerial + "/" + prefs.get(pkiTokenSerial + "_" + certID));

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            byte[] bytes = new byte[(int) file.length()];
            buf.read(bytes, 0, bytes.length);
            buf.close();
            return bytes;
        } catch (IOException e) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog("GetCertificateFile:" + e.getMessage(), true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "GetCertificateFile: " + e.getMessage(),
                    true);
            e.printStackTrace();
        }

        return new byte[0];
    }

    @Override
    public int getTrustedTime() {
        String logMsg = "getTrustedTime called";
        VTapTroubleShootHandler.getInstance(context).addTraceLog(logMsg, false);
        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "getTrustedTime - called", true);
        return VosWrapper.getInstance(context).getTrustedTime();
    }

    @Override
    public boolean clearVOSTrustedStorage() {
        boolean isClearVOSSucceed = false;
        if (configManager != null) {
            isClearVOSSucceed = configManager.clearVOSTrustedStorage();
        }

        return isClearVOSSucceed;
    }

    /**
     * Retry certificate download to renew the failed download
     *
     * @param functionId - Token function Id.
     * @return The result from the renewal
     */
    @Override
    public int pkiCertDownloadRetry(int functionId) {
        int downResult;
        String tokenSerialNo = getPKITokenSerial();
        PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);

        VTapTroubleShootHandler.getInstance(context).addTraceLog("resume download sync function retry:" + functionId, true);

        // check if provisioning is done, the token is an PKI token and making sure it's still not registered
        if (!(isProvisioningDone()) || tokenSerialNo.equalsIgnoreCase("") || getTokenType(tokenSerialNo) != TokenType.PKI
                || isPKIFunctionRegistered(functionId)) {

            return 41013;
        }

        if (!pkiRegistrationTracker.isDownloadSync(tokenSerialNo, functionId)
                && !configManager.checkCertExists(tokenSerialNo, functionId)) {
            return 41013;
        }

        downResult = pkiCertDownloadSync(tokenSerialNo, functionId);

        if (downResult == 41112) {
            downResult = 41100;
        }

        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiCertDownloadRetry - downResult: " + downResult,
                        true);

        return downResult;
    }

    @Override
    public boolean resetVOSTrustedStorage() {
        if (provisioningManager == null) {
            provisioningManager = new ProvisioningManager(context);
        }
        // remove all tokens and functions
        String[] allTokenSerials = provisioningManager.getAllProvisionedTokens();
        if (allTokenSerials != null) {
            String filterLog = ". allProvisionedTokens size: " + allTokenSerials.length;
            VTapTroubleShootHandler.getInstance(context).addTraceLog(filterLog, true);

            for (String tokenSerials : allTokenSerials) {
                if (tokenSerials != null) {
                    int tokenResult = 40618;
                    try {
                        pkiDeRegister(tokenSerials);
                        tokenResult = provisioningManager.removeTokenFirmware(tokenSerials);
                    } catch (Exception e) {

                        VTapTroubleShootHandler.getInstance(context).addTraceLog(
                                ". exception when remove and deregister token: " + tokenSerials + " reason:" + e.getMessage(), true);
                        mVosLogger.addLogError(CLASS_NAME, "Misc     ", "resetVOSTrustedStorage - Exception when remove and deregister token: "
                                + tokenSerials + " reason:" + e.getMessage(), true);
                    }

                    if (tokenResult != 40618) {
                        VTapTroubleShootHandler.getInstance(context).addTraceLog(
                                ". failed when remove and deregister token: " + tokenSerials + " removeTokenResult:" + tokenResult, true);
                    }
                }
            }
        }

        boolean isClearVOSSucceed = configManager.getvGuardMgr().resetVOSTrustedStorage();
        VTapTroubleShootHandler.getInstance(context).addTraceLog(". isClearVOSSucceed : " + isClearVOSSucceed, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "resetVOSTrustedStorage - ClearVOSSucceed: " + isClearVOSSucceed,
                        false);

        return isClearVOSSucceed;
    }
}
