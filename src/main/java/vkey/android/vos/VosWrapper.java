/*
 * Exposes a native security library to Java as one shared VosWrapper object. getInstance builds it
 * once: it starts the native layer, copies a certificate asset into the app's files directory,
 * starts secure logging under that directory and logs metadata. Most work is done by native
 * methods, many synchronized on the instance so calls from different threads run one at a time. A
 * few Java helpers do PKCS7 padding, hex conversion, asset copying and deletion of the library's
 * files. Threat events come back through the nested Callback interface once it is registered.
 */
package vkey.android.vos;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper class around the native VOS library
 *
 */
public class VosWrapper extends VosWrapperBase {

    /**
     * Key Types for key
     */
    public static final int PRIVATE = 0;
    /**
     * Key type codes; PRIVATE, SECRET and PUBLIC take the consecutive values 0 to 2.
     */
    public static final int SECRET  = 1;
    public static final int PUBLIC  = 2;

    /**
     * Key algorithms
     */
    public static final int DES3       = 400;
    /**
     * Algorithm codes are spaced 100 apart, so each algorithm has its own hundred.
     */
    public static final int AES        = 500;
    public static final int RSA        = 600;
    public static final int HMAC       = 700;
    public static final int ECC        = 800;

    /**
     * ENCRYPTION and DECRYPTION are 0 and 1, so a caller that passes 0 asks for encryption.
     */
    public static final int ENCRYPTION = 0;
    public static final int DECRYPTION = 1;

    /**
     * ECB is 1 and CBC is 0, so a mode argument left at zero selects CBC.
     */
    public static final int ECB_MODE   = 1;
    public static final int CBC_MODE   = 0;

    /**
     * Response mode codes, 0 to 2.
     */
    public static final int RESPONSE_MODE_SILENT    = 0;
    public static final int RESPONSE_MODE_REMOTE    = 1;
    public static final int RESPONSE_MODE_LOCAL     = 2;

    /**
     * Padding type codes; paddingWithType and unpaddingWithType act only on PKCS7 and pass any
     * other value through unchanged.
     */
    public static final int NO_PADDING = 0;
    public static final int PKCS7      = 1;

    /**
     * Threat listener handed to registerCallback. Each threat ID below sets bits only in the top
     * byte of the int, and the values are all different.
     */
    public interface Callback {
        int JAIL_BROKEN_ID          = 0x03000000;
        int DEBUGGER_CHECK_ID       = 0x01000000;
        int APP_SIGNER_CHECK_ID     = 0x02000000;
        int RUNTIME_TAMPERING_ID    = 0x06000000;
        int ROOT_THREAT_ID          = 0x09000000;
        int TIME_HOOKED_ID          = 0x05000000;
        int DFP_HOOKED_ID           = 0x04000000;
        int CODE_INJECTION_CHECK_ID = 0x10000000;
        int SILENT_MODE_THREAT_ID   = 0x20000000;

        /**
         * Receives one threat ID plus a response mode; what the boolean result does is decided by
         * the caller of this method, not by this class.
         */
        boolean onNotified(int threatId, int responseMode);

    }

    /**
     * Shared instance, created lazily inside the synchronized getInstance and never reset in this
     * class.
     */
    private static VosWrapper instance = null;

    /**
     * Synchronized, so two threads cannot both see null and build two instances.
     */
    public static synchronized VosWrapper getInstance(Context context) {
        // The shared context is replaced on every call, even when the instance already exists, so
        // later helper calls use the most recent caller's context.
        ctx = context;

        if (instance == null) {
            instance = new VosWrapper();
            // The native layer is started before any other setup step, so it is in place before
            // the certificate copy and the secure log start.
            instance.initVOSJNI(null);

            // The certificate asset must be in the files directory before the native layer needs
            // it; only this one file is copied here, not the full copyAssets set.
            copyAssetsFile("tla_enc.cer");

            String baseDir = context.getFilesDir().getAbsolutePath();
            // Secure logging is rooted at the app's private files directory, the same directory
            // that clearVOS cleans.
            instance.initVSSecureLog(baseDir);

            logMetadata();
        }
        return instance;
    }

    private VosWrapper() {
        // Singleton; obtain through getInstance
    }
    /*
     ---------------------------------------------------------------
     * Internal functions not exposed via the API,
     * but used in one of the functions with exposed entries
     ---------------------------------------------------------------
     */

    // Pad the data based on the padding type specified
    private static byte[] paddingWithType(byte[] in, int paddingType) {
        // For PKCS7 the pad length is 16 minus the remainder, so it runs from 1 to 16 and is never
        // zero. Length 20 gives remainder 4, so 12 bytes of value 12 are added for 32 in total.
        // Length 32 gives a full extra block of sixteen 16s. The input must not be null in this
        // branch.
        byte[] data = null;

        if (paddingType == PKCS7) {
            int numToPad = 16 - (in.length % 16);

            byte[] paddedby = new byte[1];
            paddedby[0]     = (byte) numToPad;

            data = new byte[in.length + paddedby[0]];
            System.arraycopy(in, 0, data, 0, in.length);

            for (int k = (in.length); k < data.length; ++k){
                data[k] = paddedby[0];
            }
        } else {
            // With any other padding type the same array is returned, not a copy.
            data = in;
        }
        return data;
    }

    // Unpad the data based on the padding type specified
    private static byte[] unpaddingWithType(byte[] data, int paddingType) {
        // Starts as the input itself, so every failed check returns the data unchanged rather than
        // raising an error.
        byte[] result = data;

        if (paddingType == PKCS7) {
            // The data must have at least one byte here, or the index is -1 and the access throws.
            byte lastByte = data[data.length-1];
            // The mask reads the byte as 0 to 255, so a byte such as 0xF0 gives 240 instead of a
            // negative count and fails the 16 limit.
            int padLen = (lastByte & 0xFF); // Get the number of padded bytes

            // Strips padding only when the length is a multiple of 16, the count is 1 to 16 and
            // the data is long enough. For example, 32 bytes ending in twelve 0x0C bytes become 20
            // bytes.
            if ((data.length % 16) == 0 // is multiple of block size
                && (padLen <= 16)          // within block size
                && (padLen != 0)           // > zero padded byte
                && (data.length >= padLen) // in case of too long padding
                ) {
                boolean canUnpad = true;

                // Check if each of the last padded bytes are all the same
                for (int i = data.length-padLen ; i<data.length ; i++ ) {
                    if (data[i] != lastByte) {
                        canUnpad = false;
                        break;
                    }
                }

                if (canUnpad == true){
                    // The result is a new shorter array; the input is left unchanged.
                    byte[] unpad = new byte[data.length-padLen];
                    System.arraycopy(data, 0, unpad, 0, unpad.length);
                    result = unpad;
                }
            }
        }

        return result;
    }


    /**
     * Copies a named asset into the app files directory, replacing any earlier copy. It is static
     * and reads the shared context, so that context must be set first, as getInstance does.
     */
    private static void copyAssetsFile(String filename) {
        AssetManager assetManager = ctx.getResources().getAssets();

        // The old copy is looked up under dataDir plus "/files/", while the new copy is written
        // through getFilesDir() below.
        String path = ctx.getApplicationInfo().dataDir + "/files/";
        File outFile = new File(path + filename);
        if (outFile.exists()) {
            outFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            // FileOutputStream creates the file or truncates it, so only the new asset's bytes
            // remain once the copy completes.
            out = new FileOutputStream(new File(ctx.getFilesDir(), filename));

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream. Only the bytes actually read are written, so a
            // final partial buffer adds no stale data.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Copy failures are ignored; streams are closed below
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not stop
            // the output from closing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Copies the three assets in order; it is not called anywhere in this class.
     */
    private static void copyAssets() {
        copyAssetsFile("vkeylicensepack");
        copyAssetsFile("manifest.json");
        copyAssetsFile("tla_enc.cer");
    }


    /**
     * Reads two hex digits per byte, high digit first. For example, "0aff" gives 0x0A and 0xFF. An
     * odd length makes charAt(i + 1) throw on the last digit.
     */
    private static byte[] HexToByte(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
            // Shifting left by 4 puts the first digit in the high nibble; the second digit is
            // added into the low nibble.
            int hexValue = Character.digit(hex.charAt(i), 16) << 4;
            hexValue += Character.digit(hex.charAt(i + 1), 16);
                data[i / 2] = (byte) hexValue;
        }
        return data;
    }


    /**
     * Returns null for null and an empty string for an empty array. The digits are lowercase, as
     * Integer.toHexString gives them.
     */
    private static String BytesToHex(byte[] b) {
        if (b == null) {
            return null;
        }

        String result = "";

        for (int i = 0; i < b.length; i++) {
            // The mask turns a negative byte such as -1 into 255, so it prints "ff" rather than a
            // sign-extended value.
            int current = b[i] & 0xFF;

            // Values below 16 have one hex digit, so a zero is put in front to keep two digits per
            // byte. For example, 10 becomes "0a".
            if (current < 16)
                result += "0";

            result += Integer.toHexString(current);
        }
        return result;
    }

    public native void setVADefaultPath(int target, String path, VosError err);
    public native String getVADefaultPath(int target, VosError err);

    public synchronized native int setTrustedTimeServerUrl(String timeServerUrl);

    /**
     * Plain pass-through to the native method in the base class; no conversion or null handling is
     * added.
     */
    public byte[] getMtlsCertificate() {
        return getMtlsCertificateNative();
    }

    public String getMtlsPassword() {
        return getMtlsPasswordNative();
    }

    /*
     ---------------------------------------------------------------
     * NATIVE CALLS
     ---------------------------------------------------------------
     */

    /**
     * 1. void initVOSJNI(Object)
     */
    private native void initVOSJNI(Object param);

    public native long getVmHandle();
    public native void releaseVmHandle();
    public native long getNativeHandle();

    /**
     * Returns the native verification code unchanged; its meaning is set by the native side.
     */
    public int cfoJwsVerify(String jwsCfo) {
        return cfoJwsVerifyNative(jwsCfo);
    }
    
	public int celJwsVerify(String jwsCel) {
		return celJwsVerifyNative(jwsCel);
	}

  /**
   * A null native result is turned into an empty string, so callers never get null from this
   * method.
   */
  public String getCelJwsHash() {
      String strCelJwsHash = getCelJwsHashNative();
      return strCelJwsHash != null ? strCelJwsHash : "";
  }

  /**
   * Like getCelJwsHash, this maps a null payload to "".
   */
  public String getCelPayload() {
      String celPayload = getCelPayloadNative();
      return celPayload != null ? celPayload : "";
  }

  /**
   * 2. int execute(Runnable)
   */
  public synchronized native int execute(Runnable run);

  /**
   * 3. int startVOS(...)
   */
  public native int startVOS(byte[] clientSalt,
                             byte[] serverSalt,
                             int[] appSealAndIntegrityResult,
                             int[] magicValueResult,
                             byte[][] extraDetails);

  /**
   * This overload takes config and cert-server codes and a signer-hash result array as well. It is
   * not synchronized, unlike lockVOS.
   */
  public native int startVOS(
      int configCode,
      int certServerCode,
      byte[] clientSalt,
      byte[] serverSalt,
      int[] signerHashStatus,
      int[] appSealAndIntegrityResult,
      byte[][] extraDetails);

  /**
   * 4. int lockVOS(void)
   */
  public synchronized native int lockVOS();

  /**
   * Unlike lockVOS and selfTestVOS, stopVOS does not take the instance monitor, so it can run
   * while a synchronized native call is in progress.
   */
  public native int stopVOS();
  public synchronized native int selfTestVOS();
  public synchronized native int testModuleIntegrity();

  public synchronized native byte[] getTroubleshootingId();

  public synchronized native byte[] getDeviceFingerprint();
  public synchronized native byte[] getDeviceFingerprintHash();
  public native String getFirmwareVersion();
  public native String getProcessorVersion();

  public synchronized native byte[]
  aesEncrypt(byte[]Key, byte[] iv, byte[] Data, int dataLen, int useHwKey, VosError err);
  public synchronized native byte[]
  aesDecrypt(byte[]Key, byte[] iv, byte[] Data, int dataLen, int useHwKey, VosError err);

  public synchronized native byte[]
  des3CBCEncrypt(byte[] key, byte[] iv, byte[] data, int mode, VosError err);
  public synchronized native byte[]
  des3CBCDecrypt(byte[] key, byte[] iv, byte[] data, int mode, VosError err);

  public synchronized native byte[]
  sha1(byte[]Data, int dataLen, VosError err);

  public synchronized native byte[]
  sha256(byte[]Data, int dataLen, VosError err);

  public synchronized native byte[]
  hmacSha1WithAlias(byte[] Data, int type, int len, VosError err);

  public synchronized native byte[]
  hmacSha256WithAlias(byte[] Data, int type, int len, VosError err);

  public synchronized native byte[]
  hmacSha1(byte[]key, byte[]Data, int dataLen, VosError err);

  public synchronized native byte[]
  hmacSha256(byte[]key, byte[]Data, int dataLen, VosError err);

  public synchronized native int setKeyWithAlias(byte[] data, int len, int type, int size);

  public synchronized native byte[] generateCsrInCertstore(byte[] attributes, byte[] subject, int keyAlias, int keyInfo, VosError err);

  public synchronized native byte[]
  eccSha256SignWithAlias(byte[] Data, int type, VosError err);

  public synchronized native byte[]
  eccSha1SignWithAlias(byte[] Data, int type, VosError err);

  public synchronized native byte[]
  rsaSha256SignWithAlias(byte[] Data, int type, VosError err);

  public synchronized native byte[]
  rsaSha1SignWithAlias(byte[] Data, int type, VosError err);

  public synchronized native byte[] rsaPrivKeyDecryptWithAlias(byte[] Data, int type, VosError err);

  public synchronized native byte[] rsaPubKeyEncryptWithAlias(byte[] Data, int type, VosError err);

  public synchronized native byte[] generateRandomBlock(int numBytes, VosError err);

  public synchronized native byte[] generateRandomBlockForFIPSTesting(byte[] numBytes, byte[] numBytes1, byte[] numBytes2, VosError err);

  public synchronized native Object[] generateRandomBlockForFIPSMCTTesting(byte[] numBytes, byte[] numBytes1, byte[] numBytes2, VosError vosError);

  /**
   * These native padding methods are not synchronized, unlike most native calls here.
   */
  public native byte[] paddingData(byte[] Data, int paddingType);

  public native byte[] unpaddingData(byte[] Data, int paddingType);

  public synchronized native int getTrustedTime();

  public synchronized native int setupSecureFileIO();

  public synchronized native byte[] getfileEncryptionKey(byte[] filename, VosError err);

  public synchronized native byte[] getfileEncryptionKey2(byte[] filename, VosError err);

  public synchronized native int oathOcra(byte[] chaReq);

  public synchronized native int oathTotp(int chaReq);

  public synchronized native int oathTotpGet();

  // Init AES encryption/decryption
  public synchronized native int aesInit(byte[] key, byte[] IV, boolean mode);

  public synchronized native int aesInitWithAlias(int keyAlias, byte[] IV, boolean mode);

  public synchronized native byte[] aesEncryptUpdate(byte[] data, int pin, VosError err);

  public synchronized native byte[] aesDecryptUpdate(byte[] data,int pin, VosError err);

  public synchronized native byte[] aesEncryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, int paddingType, VosError err);

  public synchronized native byte[] aesDecryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, int paddingType, VosError err);

  public synchronized native byte[] getDeviceFingerprintHashV2();

  public synchronized native int generateSymmetricKeyInStore(int type, int numOfByte, int keyIndex);

  public synchronized native byte[] getDeviceFingerprintHashWithError();

  public synchronized native byte[] rsaOAEPEncryptWithAlias(byte[] data, int keyAlias, byte[] label, int mode, VosError err);

  public synchronized native byte[] rsaOAEPDecryptWithAlias(byte[] data, int keyAlias, byte[] label, int mode, VosError err);

  public synchronized native byte[] des3CBCEncryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, VosError err);

  public synchronized native byte[] des3CBCDecryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, VosError err);

  public synchronized native Object[] getRSAPrivKeyWithAlias(int alias, VosError err);

  public synchronized native Object[] getRSAPrimeNumWithAlias(int alias, VosError err);

  public synchronized native int isKeyInKeyStore(int keyIndex);

  public synchronized native int delKey(int keyIndex);

  public synchronized native int generateEccKeyWithAlias(int keyIndex, int curveType);

  public synchronized native byte[] sha1WithChunkedInputs(byte[][] chunks, VosError err);

  public synchronized native byte[] sha256WithChunkedInputs(byte[][] chunks, VosError err);

  public synchronized native byte[] kdfHmac(byte[] pin, byte[] password, int PBKDF2Times, int maxPINAttemptValue, VosError err);

  public synchronized native byte[] kdfHmacWithAlias(int PBKDF2Times, byte[] password, int maxPINAttemptValue, int iteration_alias, VosError err);

  public synchronized native int setPin(int pinNumber);

  public synchronized native int checkPin(int pin);

  public native void ConfigLocalLockPeriod(int when);

  public synchronized native byte[] pbkdf2(byte[] pin, byte[] password, int threat_level, int maxPINAttemptValue, VosError err);

  public synchronized native byte[] pbkdf2_sha256(byte[] pin, byte[] password, int threat_level, int maxPINAttemptValue, VosError err);

  public synchronized native byte[] saveKeyStore(String passwd, VosError err);
  public synchronized native byte[] saveSecureStore();

  public synchronized native int loadKeyStore(byte[] store, String passwd);
  public synchronized native int loadSecureStore(byte[] store);

  /**
   * The listener is passed straight to native code; this class keeps no Java reference to it.
   */
  public synchronized native void registerCallback(Callback callback);

  public synchronized native int clearKeyStore();
  public synchronized native int keyStoreCount();
  public synchronized native int GetThreats();
  public synchronized native int powerupTestStatus();
  public synchronized native int getCryptoMode();

  public synchronized native int setRSAPrivKey(byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] e, byte[] n, byte[] qInv, byte[] d,
                                               int key_alias);

  public synchronized native int setRSAPubKey(byte[] n, byte[] e, int key_alias);

  public synchronized native int rsaSha256VerifyWithAlias(byte[] msg, byte[] sig, int keyIndex);

  public synchronized native int rsaSha1VerifyWithAlias(byte[] msg, byte[] sig, int keyIndex);

  public synchronized native int eccSha256VerifyWithAlias(byte[] msg, byte[] sig, int keyIndex);

  public synchronized native int eccSha1VerifyWithAlias(byte[] msg, byte[] sig, int keyIndex);


    // Clears all files managed by VOS.
    public boolean clearVOS(){
        // Returns false when the files directory cannot be resolved, or as soon as one deletion
        // fails. Files later in the order are then left in place.
        String baseDir;
        String basePath;

        try {
            baseDir = ctx.getFilesDir().getAbsolutePath();
            basePath = baseDir + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // These fixed names are deleted before the talk_*.vos files are scanned.
        String[] filesToDelete = new String[]{
                "trust.vos",
                "trust.key",
                "talk.vos",
                "vos_39fc",
                "IRK.enc"
        };

        // Specific file delete
        for (String f : filesToDelete) {
            File file = new File(basePath + f);
            try {
                // Only files that exist are deleted, so a file that is already gone does not count
                // as a failure.
                if( file.exists()) {
                    // A false result from delete stops the whole clear at once, while an exception
                    // is only printed and the loop goes on.
                    if ( file.delete() == false ) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Wildcard file delete for talk_***.vos
        File fdir = new File(baseDir);
        // Scans the directory by hand to match names that start with "talk_" and end with ".vos".
        // For example, talk_1.vos matches but talk.vos.bak does not.
        File[] dirFiles = fdir.listFiles();
        for (int i = 0; i < dirFiles.length; i++) {
            String filename = dirFiles[i].getName();
            if(filename.startsWith("talk_") && filename.endsWith(".vos")) {
                File file = new File(basePath + filename);
                try {
                    if( file.exists()) {
                        if ( file.delete() == false ) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when every existing file that matches has been deleted.
        return true;

    } // clearVOS
}
