/*
 * Generates three kinds of one-time password through a native trusted-application layer:
 * time-based, challenge-response and transaction-signing. Each method borrows a VM handle from the
 * LoadTaWrapper singleton, makes one vtapTAInterface call and releases the handle before it looks
 * at the result. It then maps the integer result onto a two-element list: on success, the
 * zero-padded OTP and its expiry in seconds; on a TA error, a VTap error code string and an empty
 * string. When no handle is available, the method returns null instead. Each returned outcome is
 * written to both the troubleshoot trace log and VosLogger.
 */
package com.caldefen.android.vtap.manager;

import android.content.Context;
import android.util.Log;

import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;
import com.caldefen.android.vtap.troubleshoot.VosLogger;
import com.caldefen.android.vtap.utility.VTapConstants;

import java.math.BigInteger;
import java.util.ArrayList;

import vkey.android.vtap.LoadTaWrapper;
import vkey.android.vtap.vtapTAInterface;

/**
 * Holds only the Context, which every singleton lookup below is given, so one instance can serve
 * repeated calls.
 */
public class TransactionManager {
    /**
     * Used only for Android logcat debug lines; the OTP itself is masked before it reaches them.
     */
    private static final String TAG = "vtapSDK.V-OS.debug:" + TransactionManager.class.getName();
    /**
     * Passed as the first argument of every VosLogger call, with its trailing spaces kept as they
     * are.
     */
    private static final String CLASS_NAME = "TransactionManager      ";
    private Context context;
    /**
     * Static but reassigned by every constructor, so all instances share whichever logger the
     * latest construction fetched.
     */
    private static VosLogger mVosLogger;

    public TransactionManager(Context context) {
        this.context = context;
        mVosLogger = VosLogger.getInstance(context);
    }

    /**
     * On success, returns [zero-padded OTP, expiry seconds]. On a TA error, returns [VTap error
     * code, ""]. Returns null only when no VM handle could be obtained.
     */
    public ArrayList<String> generateTOTP(int otpLength, int keyid) {
        ArrayList<String> result;
        long vmhandle = 0L;
        // A zero handle is treated as "no VM available". No native call or release happens in that
        // case.
        vmhandle = LoadTaWrapper.getInstance().getVmHandle();
        if(vmhandle != 0) {
            // A one-element array lets the native call write the expiry back to the caller; it
            // stays 0 if the call never sets it.
            int[] expiry = new int[]{0};
            result = new ArrayList<String>();

            //Generating TOTP Here
            int generateTotpResult = vtapTAInterface.getInstance(context).generateTotp(vmhandle, expiry, keyid, otpLength);

            //Release the vm handle here.
            LoadTaWrapper.getInstance().releaseVmHandle();

            // A positive result is the OTP itself, so it is replaced by a placeholder to keep the
            // code out of logcat; error codes are printed as they are.
            Log.d(TAG, "Generating OTP... generateTotpResult:" + (generateTotpResult > 0 ? "<otp>" : String.valueOf(generateTotpResult)) + " will expire in " + expiry[0] + " secs");
            // Positive means success; zero and negative values fall through to the error mapping
            // below.
            if(generateTotpResult > 0) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : TOTP generation success", true);
                mVosLogger.addLogInfo(CLASS_NAME, "OTP Flow ", "generateTOTP - TOTP generation success:", true);

                //Pad the result of OTP with Zeroes
                String OTPval = String.format("%0" + otpLength + "d", generateTotpResult);
                // The width is only a minimum. With otpLength 6 and result 4213 the string is
                // "004213", but with otpLength 4 and result 123456 it stays "123456" with nothing
                // cut off.
                result.add(OTPval);
                // The expiry is returned as a decimal string so both list entries share one type.
                result.add(String.valueOf(expiry[0]));

                return result;
            }

            // The specific TA codes are tested before the time-failure set. If that set ever held
            // one of these codes, the earlier branch would win.
            if(generateTotpResult == -30405) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : TA Error: (" + generateTotpResult + ") VTAP_TA_UNSUPPORTED_KEY_OPTION :VTap Error: (41003) VTAP_TOTP_UNSUPPORTED_KEY_OPTION", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTOTP -  TA Error: " + generateTotpResult + " VTap Error: 41003", true);

                // Failure lists keep the same size as success lists. Index 0 carries the VTap code
                // and index 1 is empty instead of an expiry.
                result.add("41003");
                result.add("");

                return result;
            } else if (generateTotpResult == -30406) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : TA Error: (" + generateTotpResult + ") VTAP_TA_UNSUPPORTED_OTP_LEN :VTap Error: (41008) VTAP_UNSUPPORTED_OTP_LENGTH", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTOTP -  TA Error: " + generateTotpResult + " VTap Error: 41008", true);

                result.add("41008");
                result.add("");

                return result;
            } else if(VTapConstants.VTAP_VOS_TIME_FAILURE_ERROR_CODES.contains(generateTotpResult)) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : TA Error: (" + generateTotpResult + ") VTAP_VOS_TIME_FAILURE_ERROR_CODES :VTap Error: (41010) VTAP_TIME_FAILURE", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTOTP -  TA Error: " + generateTotpResult + " VTap Error: 41010", true);

                result.add("41010");
                result.add("");

                return result;
            } else if(generateTotpResult == -30303) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : TA Error: (" + generateTotpResult + ") VTAP_TA_ERR_TA_LOCKED :VTap Error: (40802) VTAP_VOS_LOCKED", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTOTP -  TA Error: " + generateTotpResult + " VTap Error: 40802", true);

                result.add("40802");
                result.add("");

                return result;
            } else if (generateTotpResult == -30302) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : TA Error: (" + generateTotpResult + ") INCORRECT_API_CALL_SEQUENCE :VTap Error: (41009) VTAP_INCORRECT_API_CALL_SEQUENCE", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTOTP -  TA Error: " + generateTotpResult + " VTap Error: 41009", true);

                result.add("41009");
                result.add("");

                return result;
            } else {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : TA Error: (" + generateTotpResult + ") : VTap Error: (41002) VTAP_GENERATE_TOTP_FAILED", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTOTP -  TA Error: " + generateTotpResult + " VTap Error: 41002", true);

                result.add("41002");
                result.add("");

                return result;
            }
        } else {
            // The handle value is logged even though it is zero here, so the trace shows which
            // check failed.
            VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTOTP : Invalid vmHandle: " + vmhandle, true);
            mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTOTP - Invalid vmHandle: " + vmhandle, true);

            // The return is null rather than an error list, so callers must null-check before
            // reading index 0.
            return null;
        }
    }

    /**
     * Same return contract as generateTOTP. otpData must be a decimal integer string, because it
     * is converted to hex before the native call.
     */
    public ArrayList<String> generateCR(String otpData, int OTPLength) {
        ArrayList<String> result;
        long vmhandle = 0L;

        vmhandle = LoadTaWrapper.getInstance().getVmHandle();
        // Nothing is acquired on the zero-handle path, which is why releaseVmHandle sits only
        // inside this branch.
        if(vmhandle != 0) {
            int[] expiry = new int[]{0};

            int generateCrResult;
            try {
                // A null or non-decimal otpData throws here. The finally still releases the
                // handle, but the exception then leaves the method with nothing logged and no
                // result list.
                BigInteger bigInt = new BigInteger(otpData);
                // Leading zeros do not survive the round trip. "0255" and "255" both become "ff",
                // and a negative input such as "-10" becomes "-a".
                String hexString = bigInt.toString(16);

                // The hex string and its character count are passed separately. With "255" the
                // call gets "ff" and length 2.
                generateCrResult = vtapTAInterface.getInstance(context).generateCR(vmhandle, hexString, hexString.length(), expiry, OTPLength);
            } finally {
                //Release the vm handle here.
                LoadTaWrapper.getInstance().releaseVmHandle();
            }

            // Unlike generateTOTP, the result list is created only after the handle has been
            // released.
            Log.d(TAG, "Generating CR... generateCrResult:" + (generateCrResult > 0 ? "<otp>" : String.valueOf(generateCrResult)) + " will expire in " + expiry[0] + " secs");
            result = new ArrayList<String>();

            // The success path matches generateTOTP: a padded OTP and the expiry in seconds.
            if(generateCrResult > 0) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : CR OTP generation success", true);
                mVosLogger.addLogInfo(CLASS_NAME, "OTP Flow ", "generateCR - CR OTP generation success ", true);

                //Pad the result of OTP with Zeroes
                String OTPval = String.format("%0" + OTPLength + "d", generateCrResult);
                result.add(OTPval);
                result.add(String.valueOf(expiry[0]));

                return result;
            }

            // In this flow, the unsupported-message-length code maps to 41005. generateTxs maps
            // the same TA code to 41007.
            if(generateCrResult == -30404) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : TA Error: (" + generateCrResult + ") VTAP_TA_UNSUPPORTED_MSG_LEN :VTap Error: (41005) VTAP_CR_UNSUPPORTED_MSG_LENGTH", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateCR -  TA Error: " + generateCrResult + " VTap Error: 41005", true);

                result.add("41005");
                result.add("");

                return result;
            } else if (generateCrResult == -30406) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : TA Error: (" + generateCrResult + ") VTAP_TA_UNSUPPORTED_OTP_LEN :VTap Error: (41008) VTAP_UNSUPPORTED_OTP_LENGTH", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateCR -  TA Error: " + generateCrResult + " VTap Error: 41008", true);

                result.add("41008");
                result.add("");

                return result;
            } else if(VTapConstants.VTAP_VOS_TIME_FAILURE_ERROR_CODES.contains(generateCrResult)) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : TA Error: (" + generateCrResult + ") VTAP_VOS_TIME_FAILURE_ERROR_CODES :VTap Error: (41010) VTAP_TIME_FAILURE", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateCR -  TA Error: " + generateCrResult + " VTap Error: 41010", true);

                result.add("41010");
                result.add("");

                return result;
            } else if(generateCrResult == -30303) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : TA Error: (" + generateCrResult + ") VTAP_TA_ERR_TA_LOCKED :VTap Error: (40802) VTAP_VOS_LOCKED", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateCR -  TA Error: " + generateCrResult + " VTap Error: 40802", true);

                result.add("40802");
                result.add("");

                return result;
            } else if (generateCrResult == -30302) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : TA Error: (" + generateCrResult + ") INCORRECT_API_CALL_SEQUENCE :VTap Error: (41009) VTAP_INCORRECT_API_CALL_SEQUENCE", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateCR -  TA Error: " + generateCrResult + " VTap Error: 41009", true);

                result.add("41009");
                result.add("");

                return result;
            } else {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : TA Error: (" + generateCrResult + ") : VTap Error: (41004) VTAP_GENERATE_CR_FAILED", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateCR -  TA Error: " + generateCrResult + " VTap Error: 41004", true);

                result.add("41004");
                result.add("");

                return result;
            }
        } else {
            // Here too a missing VM is logged and reported as null, not as an error list.
            VTapTroubleShootHandler.getInstance(context).addTraceLog("generateCR : Invalid vmHandle: " + vmhandle, true);
            mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateCR - Invalid vmHandle: " + vmhandle, true);

            return null;
        }
    }

    /**
     * Mirrors generateCR, with the same decimal-to-hex input handling and the same return
     * contract. It differs only in the native entry point and in its flow-specific codes, 41007
     * and 41006.
     */
    public ArrayList<String> generateTxs(String otpData, int OTPLength) {
        ArrayList<String> result;
        long vmhandle = 0L;
        vmhandle = LoadTaWrapper.getInstance().getVmHandle();
        // Without a handle the native call is skipped entirely and the method returns null below.
        if(vmhandle != 0) {
            int[] expiry = new int[]{0};

            int genetateTxsResult;
            // try/finally guarantees the handle is released whether the conversion or the native
            // call throws.
            try {
                BigInteger bigInt = new BigInteger(otpData);
                String hexString = bigInt.toString(16);
                // With otpData "4096", the hex string is "1000" and the length argument is 4.
                genetateTxsResult = vtapTAInterface.getInstance(context).generateTxs(vmhandle, hexString, hexString.length(), expiry, OTPLength);
            } finally {
                //Release the vm handle here.
                LoadTaWrapper.getInstance().releaseVmHandle();
            }

            Log.d(TAG, "Generating Txs... generateTxsResult:" + (genetateTxsResult > 0 ? "<otp>" : String.valueOf(genetateTxsResult)) + " will expire in " + expiry[0] + " secs");
            result = new ArrayList<String>();

            // A positive value is the signing OTP; anything else is looked up in the error chain
            // below.
            if(genetateTxsResult > 0) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : TxS OTP generation success", true);
                mVosLogger.addLogInfo(CLASS_NAME, "OTP Flow ", "generateTxs - TxS OTP generation success", true);

                //Pad the result of OTP with Zeroes
                String OTPval = String.format("%0" + OTPLength + "d", genetateTxsResult);
                result.add(OTPval);
                result.add(String.valueOf(expiry[0]));

                return result;
            }

            // -30404 becomes 41007 here, not the 41005 that generateCR reports for the same TA
            // code.
            if(genetateTxsResult == -30404) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : TA Error: (" + genetateTxsResult + ") VTAP_TA_UNSUPPORTED_MSG_LEN : VTap Error: (41007) VTAP_TXS_UNSUPPORTED_MSG_LENGTH", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTxs -  TA Error: " + genetateTxsResult + " VTap Error: 41007", true);

                result.add("41007");
                result.add("");

                return result;
            } else if (genetateTxsResult == -30406) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : TA Error: (" + genetateTxsResult + ") VTAP_TA_UNSUPPORTED_OTP_LEN : VTap Error: (41008) VTAP_UNSUPPORTED_OTP_LENGTH", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTxs -  TA Error: " + genetateTxsResult + " VTap Error: 41008", true);

                result.add("41008");
                result.add("");

                return result;
            } else if(VTapConstants.VTAP_VOS_TIME_FAILURE_ERROR_CODES.contains(genetateTxsResult)) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : TA Error: (" + genetateTxsResult + ") VTAP_VOS_TIME_FAILURE_ERROR_CODES : VTap Error: (41010) VTAP_TIME_FAILURE", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTxs -  TA Error: " + genetateTxsResult + " VTap Error: 41010", true);

                result.add("41010");
                result.add("");

                return result;
            } else if(genetateTxsResult == -30303) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : TA Error: (" + genetateTxsResult + ") VTAP_TA_ERR_TA_LOCKED : VTap Error: (40802) VTAP_VOS_LOCKED", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTxs -  TA Error: " + genetateTxsResult + " VTap Error: 40802", true);

                result.add("40802");
                result.add("");

                return result;
            } else if (genetateTxsResult == -30302) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : TA Error: (" + genetateTxsResult + ") INCORRECT_API_CALL_SEQUENCE : VTap Error: (41009) VTAP_INCORRECT_API_CALL_SEQUENCE", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTxs -  TA Error: " + genetateTxsResult + " VTap Error: 41009", true);

                result.add("41009");
                result.add("");

                return result;
            } else {
                // This is the transaction-signing catch-all, 41006, reached for zero or any
                // negative code not matched above.
                VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : TA Error: (" + genetateTxsResult + ") : VTap Error: (41006) VTAP_GENERATE_TXS_FAILED", true);
                mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTxs -  TA Error: " + genetateTxsResult + " VTap Error: 41006", true);

                result.add("41006");
                result.add("");

                return result;
            }
        } else {
            // This log message has no space after the colon, unlike the other two generators'
            // messages.
            VTapTroubleShootHandler.getInstance(context).addTraceLog("generateTxs : Invalid vmHandle:" + vmhandle, true);
            mVosLogger.addLogError(CLASS_NAME, "OTP Flow ", "generateTxs - Invalid vmHandle:" + vmhandle, true);

            return null;
        }
    }
}
