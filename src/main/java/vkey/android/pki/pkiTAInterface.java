package vkey.android.pki;

import android.content.Context;

import java.util.ArrayList;

/**
 * Java side of the PKI trusted app. The pki* calls take the VM handle from
 * LoadTaWrapper.getVmHandle() and run in the TA loaded under the PKI tag; the *WithAlias calls
 * work on the alias key and certificate store without a handle. Status codes are 30000 on
 * success and the negative VTapConstants codes on failure. Output buffers are filled from the
 * start and padded with 0x00; int[] statusOut parameters receive the status in element 0.
 */
public class pkiTAInterface {

    private static pkiTAInterface instance = null;

    private pkiTAInterface() {
    }

    public static synchronized pkiTAInterface getInstance(Context context) {
        if (instance == null) {
            instance = new pkiTAInterface();
        }
        return instance;
    }

    public native String pkiGetVersion(long vmHandle);
    public native int pkiGetTokenSerial(long vmHandle, byte[] tokenSerialOut);
    public native int pkiSetVATag(long vmHandle, int vaTag);

    /**
     * Provisions the token firmware unpacked in tokenPath (a folder ending in "/") with the
     * activation PIN, as vtapTAInterface.provisionToken does for OTP tokens. 30000 on success.
     */
    public native int pkiProvisionToken(long vmHandle, String tokenPath, String aPin);
    public native int pkiLoadToken(long vmHandle, String tokenSerial);
    public native int pkiUnloadToken(long vmHandle);

    public native int pkiStoreTokenPin(long vmHandle, String pin);
    public native int pkiCheckTokenPin(long vmHandle, String pin, boolean rememberPin);
    public native int pkiIsTokenPinRemembered(long vmHandle);
    public native int pkiChangeTokenPin(long vmHandle, String oldPin, String newPin);
    public native int pkiIsTokenPinRegistered(long vmHandle);

    public native int pkiGenerateEccCsr(long vmHandle, int functionId, String distinguishedName, int dnLength,
                                        String pin, boolean rememberPin, byte[] csrOut, int csrOutLength);
    public native int pkiVerifySignature(long vmHandle, int functionId, byte[] cert, int certLength);
    public native int pkiEccSha256Sign(long vmHandle, int functionId, byte[] data, int dataLength,
                                       byte[] signatureOut, int signatureOutLength);
    public native int pkiDecryptMsg(long vmHandle, int functionId, byte[] cipher, int cipherLength,
                                    byte[] plainOut, int plainOutLength);
    public native int pkiIsMobileIdPinRemembered(long vmHandle, int functionId);
    public native int pkiCheckMobileIdPin(long vmHandle, int functionId, String pin, boolean rememberPin);
    public native int pkiChangeMobileIdPin(long vmHandle, int functionId, String oldPin, String newPin);
    public native int pkiReplacePreGenKeyWithActiveAuthKey(long vmHandle);
    public native int pkiRemoveEccKeyPair(long vmHandle, int functionId);

    public native int generateEccCsrWithAlias(String subject, int keyAlias, byte[] csrOut, int csrOutLength);
    public native int deleteEccKeyWithAlias(int keyAlias);
    public native byte[] eccSignWithAlias(byte[] data, int keyAlias, int[] statusOut);
    public native byte[] eccSha1SignWithAlias(byte[] data, int keyAlias, int[] statusOut);
    public native byte[] eccSha256SignWithAlias(byte[] data, int keyAlias, int[] statusOut);
    public native int eccVerifyWithAlias(byte[] data, byte[] signature, int keyAlias);
    public native int eccSha1VerifyWithAlias(byte[] data, byte[] signature, int keyAlias);
    public native int eccSha256VerifyWithAlias(byte[] data, byte[] signature, int keyAlias);
    public native int addCertWithAlias(ArrayList<byte[]> certs, int certAlias);
    public native ArrayList<byte[]> getCertWithAlias(int certAlias, int[] statusOut);
    public native int deleteCertWithAlias(int certAlias);
    public native int isKeyAlias(int alias);
    public native int isCertAlias(int alias);
    public native int[] getKeyAliases(int[] statusOut);
    public native int[] getCertAliases(int[] statusOut);
    public native int resetTokenFirmware();
}
