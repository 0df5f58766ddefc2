package com.caldefen.android.vtap.pki;

import android.content.Context;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.vtap.manager.ConfigurationManager;
import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;
import com.caldefen.android.vtap.troubleshoot.VosLogger;

import java.io.File;

import vkey.android.pki.pkiTAInterface;
import vkey.android.vtap.LoadTaWrapper;

/**
 * Helper class that keeps track of the PKI registration state stored for each PKI token serial.
 */
public class PKIRegistrationTracker {
    /**
     * The trailing spaces are part of the class-name value passed to VosLogger with every log
     * line.
     */
    private static final String CLASS_NAME = "PKIRegistrationTracker  ";

    private Context context;
    private SecurePreferences securePreferences;

    private VosLogger mVosLogger;

    /**
     * A null context is rejected here because every method reaches the secure store or
     * ConfigurationManager through it.
     */
    public PKIRegistrationTracker(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        context = ctx;
        mVosLogger = VosLogger.getInstance(ctx);
        securePreferences = new SecurePreferences(ctx);
    }

    /**
     * Stores the userId for the current PKI token serial.
     *
     * @param userId userId
     */
    public void registerUserId(String userId) {
        // The serial comes from ConfigurationManager, not from the caller. Reading it back with
        // getRegisteredUserId needs that same serial: serial "ABC" gives the key "ABC_userId".
        String tokenSerial = ConfigurationManager.getInstance(context).getPKITokenSerial();
        securePreferences.put(tokenSerial + "_userId", userId);
    }

    /**
     * Returns a user id that was registered for a specific PKI token
     *
     * @param pkiTokenSerial pki token serial
     * @return userId if it was previously registered
     */
    public String getRegisteredUserId(String pkiTokenSerial) {
        // The "_userId" suffix must match the one used in registerUserId.
        return securePreferences.get(pkiTokenSerial + "_userId");
    }

    /**
     * Stores the deviceId for the current PKI token serial.
     *
     * @param deviceId deviceId -> user's deviceId
     */
    public void registerDeviceId(String deviceId) {
        // Like registerUserId, this writes under the serial ConfigurationManager currently holds.
        // Serial "ABC" gives the key "ABC_deviceId".
        String tokenSerial = ConfigurationManager.getInstance(context).getPKITokenSerial();
        securePreferences.put(tokenSerial + "_deviceId", deviceId);
    }

    /**
     * Returns a device id that was registered for a specific PKI token
     *
     * @param pkiTokenSerial pki token serial
     * @return deviceId if it was previously registered
     */
    public String getRegisteredDeviceId(String pkiTokenSerial) {
        return securePreferences.get(pkiTokenSerial + "_deviceId");
    }


    /**
     * Sets registration flag for AUTHENTICATION PIN.
     *
     * @param pkiTokenSerial pki token serial
     */
    public void setAuthPINRegistered(String pkiTokenSerial) {
        // The flag is stored as the string "true", not as a boolean.
        securePreferences.put(pkiTokenSerial + "_authPINRegistered", String.valueOf(true));
    }

    /**
     * Returns true if AUTHENTICATION PIN was previously registered otherwise false
     *
     * @param pkiTokenSerial pki token serial
     * @return true if registered
     */
    public boolean isAuthPINRegistered(String pkiTokenSerial) {
        String sAuthPinRegistered = securePreferences.get(pkiTokenSerial + "_authPINRegistered");

        // A missing key reads as not registered. The match ignores case, so a stored "TRUE" also
        // counts.
        return (sAuthPinRegistered != null && String.valueOf(true).equalsIgnoreCase(sAuthPinRegistered));
    }

    /**
     * Sets registration flag for DOCUMENT SIGNING PIN.
     *
     * @param pkiTokenSerial pki token serial
     */
    public void setDocSignPINRegistered(String pkiTokenSerial) {
        securePreferences.put(pkiTokenSerial + "_docSignPINRegistered", String.valueOf(true));
    }

    /**
     * Returns true if DOCUMENT SIGNING PIN was previously registered otherwise false
     *
     * @param pkiTokenSerial pki token serial
     * @return true if registered
     */
    public boolean isDocSignPINRegistered(String pkiTokenSerial) {
        String sDocSignPinRegistered = securePreferences.get(pkiTokenSerial + "_docSignPINRegistered");

        return (sDocSignPinRegistered != null && String.valueOf(true).equalsIgnoreCase(sDocSignPinRegistered));
    }

    /**
     * Sets registration flag for VMESSAGE CERTIFICATE.
     *
     * @param pkiTokenSerial pki token serial
     */
    public void setVMessageRegistered(String pkiTokenSerial) {
        securePreferences.put(pkiTokenSerial + "_VMessageRegistered", String.valueOf(true));
    }

    /**
     * Returns true if VMESSAGE CERTIFICATE was previously registered otherwise false
     *
     * @param pkiTokenSerial pki token serial
     * @return true if registered
     */
    public boolean isVMessageRegistered(String pkiTokenSerial) {
        String sVMessageRegistered = securePreferences.get(pkiTokenSerial + "_VMessageRegistered");

        return (sVMessageRegistered != null && String.valueOf(true).equalsIgnoreCase(sVMessageRegistered));
    }

    /**
     * Call this method to remove pki function associated to the pki token serial.
     *
     * @param functionId          pki function id (0 authentication, 1 vmessage, 2 document signing)
     * @param pkiTokenSerial      pki token serial
     * @param shouldRemoveKeyPair whether the key pair is removed as well
     */
    public void removePKIFunction(int functionId, String pkiTokenSerial, boolean shouldRemoveKeyPair) {
        // Function ids are 0 authentication, 1 vMessage and 2 document signing. Any other id only
        // writes this trace entry and removes nothing.
        VTapTroubleShootHandler.getInstance(context).addTraceLog("removePKIFunction functionId: " + functionId, true);

        if (functionId == 0) {
            // remove AUTH PIN preference
            if (isAuthPINRegistered(pkiTokenSerial)) {
                if (shouldRemoveKeyPair) {
                    // The key pair is removed only when a VM handle is available, and the handle
                    // is released right after the one call. With a zero handle, the key pair stays
                    // but the flag, file and cert id below are still cleared.
                    long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
                    if (vmHandle != 0) {
                        // The second argument is the same function id, 0.
                        int res = pkiTAInterface.getInstance(context).pkiRemoveEccKeyPair(vmHandle, 0);
                        LoadTaWrapper.getInstance().releaseVmHandle();

                        VTapTroubleShootHandler.getInstance(context).addTraceLog("AUTH pkcRemoveEccKeyPair result: " + res, true);
                        mVosLogger.addLogInfo(CLASS_NAME, VosLogger.LOG_TAG_MISC, "removePKIFunction - AUTH pkcRemoveEccKeyPair result: " + res, true);
                    }
                }

                //Clear the Authentication PIN registration flag.
                securePreferences.remove(pkiTokenSerial + "_authPINRegistered");
                // delete certificate file
                String authCertId = securePreferences.get(pkiTokenSerial + "_authCertId");
                File authCertificateFile = authCertId != null ? new File(context.getFilesDir() + "/" + pkiTokenSerial + "/", authCertId) : null;
                // The file path is <filesDir>/<serial>/<authCertId>. The cert id is read before
                // its key is removed below, so keep the removal after the file lookup. Serial
                // "ABC" with cert id "c1" gives files/ABC/c1.
                if (authCertificateFile != null && authCertificateFile.exists()) {
                    boolean isAuthCertDeleted = authCertificateFile.delete();
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("authCertificateFile delete result: " + isAuthCertDeleted, true);
                    mVosLogger.addLogInfo(CLASS_NAME, VosLogger.LOG_TAG_MISC, "removePKIFunction - authCertificateFile delete result: " + isAuthCertDeleted, true);
                }
                //Clear the auth-cert-id
                securePreferences.remove(pkiTokenSerial + "_authCertId");
            }

        } else if (functionId == 2) {
            // remove DOC SIGN PIN preference
            if (isDocSignPINRegistered(pkiTokenSerial)) {
                // Same sequence as the authentication branch, with key pair id 2 and the
                // "_docSignCertId" key.
                if (shouldRemoveKeyPair) {
                    long vmHandle = LoadTaWrapper.getInstance().getVmHandle();

                    if (vmHandle != 0) {
                        int res = pkiTAInterface.getInstance(context).pkiRemoveEccKeyPair(vmHandle, 2);
                        LoadTaWrapper.getInstance().releaseVmHandle();

                        VTapTroubleShootHandler.getInstance(context).addTraceLog("DOC SIGN pkcRemoveEccKeyPair result: " + res, true);
                        mVosLogger.addLogInfo(CLASS_NAME, VosLogger.LOG_TAG_MISC, "removePKIFunction - DOC SIGN pkcRemoveEccKeyPair result: " + res, true);
                    }
                }

                //Clear the Document Signing PIN registration flag.
                securePreferences.remove(pkiTokenSerial + "_docSignPINRegistered");
                // delete certificate file
                String docSignCertId = securePreferences.get(pkiTokenSerial + "_docSignCertId");
                File docSignCertificateFile = docSignCertId != null ? new File(context.getFilesDir() + "/" + pkiTokenSerial + "/", docSignCertId) : null;
                // The doc-sign cert id is still stored at this point and is removed only after the
                // file lookup.
                if (docSignCertificateFile != null && docSignCertificateFile.exists()) {
                    boolean isDocSignCertDeleted = docSignCertificateFile.delete();
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("docSignCertificateFile delete result: " + isDocSignCertDeleted, true);
                    mVosLogger.addLogInfo(CLASS_NAME, VosLogger.LOG_TAG_MISC, "removePKIFunction - docSignCertificateFile delete result: " + isDocSignCertDeleted, true);

                }
                //Clear the doc-sign-cert-id.
                securePreferences.remove(pkiTokenSerial + "_docSignCertId");
            }
        } else if (functionId == 1) {
            // remove VMESSAGE registration flag
            if (isVMessageRegistered(pkiTokenSerial)) {
                // Same sequence as the authentication branch, with key pair id 1.
                if (shouldRemoveKeyPair) {
                    long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
                    if (vmHandle != 0) {
                        int res = pkiTAInterface.getInstance(context).pkiRemoveEccKeyPair(vmHandle, 1);
                        LoadTaWrapper.getInstance().releaseVmHandle();

                        VTapTroubleShootHandler.getInstance(context).addTraceLog("VMESSAGE pkcRemoveEccKeyPair result: " + res, true);
                        mVosLogger.addLogInfo(CLASS_NAME, VosLogger.LOG_TAG_MISC, "removePKIFunction - VMESSAGE pkcRemoveEccKeyPair result: " + res, true);
                    }
                }

                //Clear the VMessage Registration flag.
                securePreferences.remove(pkiTokenSerial + "_VMessageRegistered");
                // The cert-id key is spelled "_vMessageCertId", while the flag key is
                // "_VMessageRegistered". Each spelling must match where it is written.
                String vMessageCertId = securePreferences.get(pkiTokenSerial + "_vMessageCertId");
                File vMessageCertificateFile = vMessageCertId != null ? new File(context.getFilesDir() + "/" + pkiTokenSerial + "/", vMessageCertId) : null;
                if (vMessageCertificateFile != null && vMessageCertificateFile.exists()) {
                    boolean isVMessageCertDeleted = vMessageCertificateFile.delete();
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vMessageCertificateFile delete result: " + isVMessageCertDeleted, true);
                    mVosLogger.addLogInfo(CLASS_NAME, VosLogger.LOG_TAG_MISC, "removePKIFunction - vMessageCertificateFile delete result: " + isVMessageCertDeleted, true);

                }
                //Clear the v-message-cert-id.
                securePreferences.remove(pkiTokenSerial + "_vMessageCertId");
            }
        }
    }

    /**
     * Marks a download sync per serial and function id. Serial "ABC" with function 1 stores
     * "functionId_1" under "DOWNLOAD_SYNC_ABC_1".
     */
    public void setDownloadSync(String pkiTokenSerial, int functionId) {
        securePreferences.put("DOWNLOAD_SYNC_" + pkiTokenSerial + "_" + functionId, String.valueOf("functionId_" + functionId));
    }

    public boolean isDownloadSync(String pkiTokenSerial, int functionId) {
        String sDownloadSync = securePreferences.get("DOWNLOAD_SYNC_" + pkiTokenSerial + "_" + functionId);
        // True only if the stored value names the same function id as the key, ignoring case. A
        // missing key gives false.
        return (sDownloadSync != null && String.valueOf(sDownloadSync).equalsIgnoreCase("functionId_" + functionId));
    }

    /**
     * After this, isDownloadSync returns false for the same serial and function id.
     */
    public void removeDownloadSync(String pkiTokenSerial, int functionId) {
        securePreferences.remove("DOWNLOAD_SYNC_" + pkiTokenSerial + "_" + functionId);
    }
}
