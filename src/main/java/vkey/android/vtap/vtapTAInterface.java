package vkey.android.vtap;

import android.content.Context;

/**
 * Java side of the OTP trusted app. Every call takes the VM handle from
 * LoadTaWrapper.getVmHandle() and runs in the TA loaded under the OTP tag. Status calls return
 * 30000 on success and the negative VTapConstants codes on failure; the OTP calls return the OTP
 * itself (> 0) and write its remaining lifetime in seconds into expiry[0].
 */
public class vtapTAInterface {

    private static vtapTAInterface instance = null;

    private vtapTAInterface() {
    }

    public static synchronized vtapTAInterface getInstance(Context context) {
        if (instance == null) {
            instance = new vtapTAInterface();
        }
        return instance;
    }

    public native int initialize(long vmHandle);
    public native int uninitialize(long vmHandle);
    public native String getVersion(long vmHandle);
    public native String getTokenSerial(long vmHandle);

    /**
     * Provisions the token firmware unpacked in tokenPath (a folder ending in "/") with the
     * activation PIN: the TA reads and checks the token manifest there (-30201 to -30205) and the
     * APIN (-30206), and keeps the token in its secure storage. 30000 on success.
     */
    public native int provisionToken(long vmHandle, String tokenPath, String aPin);
    public native int loadToken(long vmHandle, String tokenSerial);
    public native int unloadToken(long vmHandle);

    public native int storeUserPin(long vmHandle, String pin);
    public native int checkPin(long vmHandle, String pin, boolean rememberPin);
    public native int checkPinSeed(long vmHandle, String pin, boolean rememberPin, int seed);
    public native int isPinRemembered(long vmHandle);
    public native int changePin(long vmHandle, String oldPin, String newPin);
    public native int isUserPinRegistered(long vmHandle);

    public native int generateTotp(long vmHandle, int[] expiry, int keyId, int otpLength);
    public native int generateCR(long vmHandle, String hexMessage, int hexLength, int[] expiry, int otpLength);
    public native int generateTxs(long vmHandle, String hexMessage, int hexLength, int[] expiry, int otpLength);
}
