/*
 * Stand-in for the natives of vkey.android.vos.VosWrapper that the code calls, which the native
 * library libvosWrapperEx (the V-OS) implements on a device: init, callback, execute, the V-OS
 * start, lock and stop, trusted time, VA path, crypto mode, versions, device fingerprint and the
 * crypto natives behind CryptoWrapper/CryptoAPI (with VosCrypto).
 *
 * The licence stays in force: startVOS refuses every licence with -1007 (licence missing) and
 * fills no customer key, id, feature or signature key. The services answer only in the started
 * state, which ONLY TEST CODE enters, through startedForTest: that is how tests begin behind the
 * licence check. Main code, the other stand-ins and the example never call startedForTest,
 * putKeyForTest or notifyThreat.
 */
package stubs;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vkey.android.vos.VosError;
import vkey.android.vos.VosWrapper;

@Implements(value = VosWrapper.class, isInAndroidSdk = false)
public class ShadowVosWrapper extends ShadowVosWrapperBase {

    /** No trusted-time server URL was set (first of the V-OS time failure codes). */
    public static final int NO_TIME_SERVER = -1100;
    /** The time server's answer held no time (the helper's "other" time failure code). */
    public static final int BAD_TIME_RESPONSE = -10307;
    /** The time request did not finish (the helper's time-out code). */
    public static final int TIME_TIMEOUT = -10306;

    private static final String TAG = "V-OS";
    private static final int TIME_REQUEST_SECONDS = 30;
    private static final int TIME_PENDING = 123456;

    private static volatile VosWrapper.Callback callback;
    private static volatile String timeServerUrl;
    private static final Map<Integer, Stream> STREAMS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_STREAM = new AtomicInteger(1);

    static void resetVos() {
        callback = null;
        timeServerUrl = null;
        STREAMS.clear();
        VosCrypto.KEYS.clear();
    }

    // ---- test entry points (test code only)

    /**
     * Test code only: puts the stand-in V-OS into its started state, with what a licensed start
     * would have loaded: the crypto mode, the firmware version, the mTLS client certificate
     * (PKCS#12 bytes, may be null) and its password, and the key that signs CFO/CEL JWS.
     */
    public static void startedForTest(int cryptoMode, String firmwareVersion, byte[] mtlsPkcs12,
                                      String mtlsPassword, PublicKey jwsKey) {
        ShadowVosWrapperBase.cryptoMode = cryptoMode;
        ShadowVosWrapperBase.firmwareVersion = firmwareVersion;
        mtlsCertificate = mtlsPkcs12;
        ShadowVosWrapperBase.mtlsPassword = mtlsPassword;
        ShadowVosWrapperBase.jwsKey = jwsKey;
        locked = false;
        started = true;
        Log.i(TAG, "started by test code");
    }

    /** Test code only: a secret key (AES, DESede, HMAC) in the V-OS key store. */
    public static void putKeyForTest(int alias, SecretKey key) {
        VosCrypto.KEYS.put(alias, key);
    }

    /** Test code only: an RSA key pair in the V-OS key store. */
    public static void putKeyForTest(int alias, KeyPair keyPair) {
        VosCrypto.KEYS.put(alias, keyPair);
    }

    /**
     * Test code only: the started V-OS reports a threat it detected to the registered callback,
     * as the native side does. False when not started or no callback is registered.
     */
    public static boolean notifyThreat(int threatId, int status) {
        VosWrapper.Callback cb = callback;
        if (!started || cb == null) {
            return false;
        }
        return cb.onNotified(threatId, status);
    }

    // ---- lifecycle

    @Implementation
    protected void initVOSJNI(Object param) {
        int basic = upcall("detectBasicEmulator");
        Log.i(TAG, "V-OS JNI initialised, basic emulator check " + basic);
    }

    @Implementation
    protected void registerCallback(VosWrapper.Callback cb) {
        callback = cb;
    }

    @Implementation
    protected int execute(Runnable run) {
        if (run == null) {
            return INVALID_INPUT;
        }
        run.run();
        return 0;
    }

    @Implementation
    protected int startVOS(byte[] firmware, byte[] customerKey, int[] customerId, int[] customerFeature,
                           byte[][] signatureKey) {
        return refuse();
    }

    @Implementation
    protected int startVOS(int vmMemSize, int vaMemSize, byte[] firmware, byte[] customerKey, int[] customerId,
                           int[] customerFeature, byte[][] signatureKey) {
        return refuse();
    }

    /** The stand-in holds no licence verification, so every licence is missing to it. */
    private static int refuse() {
        Log.e(TAG, "licence missing: the stand-in V-OS verifies no licence");
        return LICENCE_MISSING;
    }

    @Implementation
    protected int lockVOS() {
        if (!started) {
            return VOS_NOT_STARTED;
        }
        locked = true;
        return 0;
    }

    @Implementation
    protected int stopVOS() {
        if (!started) {
            return VOS_NOT_STARTED;
        }
        started = false;
        locked = false;
        STREAMS.clear();
        return 0;
    }

    // ---- services

    @Implementation
    protected void setVADefaultPath(int target, String path, VosError err) {
        int gate = gate();
        if (gate == 0 && path == null) {
            gate = INVALID_INPUT;
        }
        if (gate == 0) {
            Log.i(TAG, "VA " + target + " default path " + path);
        }
        setError(err, gate);
    }

    @Implementation
    protected int setTrustedTimeServerUrl(String url) {
        int gate = gate();
        if (gate != 0) {
            return gate;
        }
        if (url == null || url.isEmpty()) {
            return INVALID_INPUT;
        }
        timeServerUrl = url;
        return 0;
    }

    /**
     * Seconds since the epoch from the time server, fetched through VosWrapperBase's
     * requestServerTime and getTrustedTimeStatus, plus the seconds since the answer came.
     */
    @Implementation
    protected int getTrustedTime() {
        int gate = gate();
        if (gate != 0) {
            return gate;
        }
        String url = timeServerUrl;
        if (url == null) {
            return NO_TIME_SERVER;
        }
        upcall("requestServerTime",
                ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, url),
                ClassParameter.from(int.class, TIME_REQUEST_SECONDS),
                ClassParameter.from(byte[].class, mtlsCertificate),
                ClassParameter.from(String.class, mtlsPassword));
        int[] error = new int[1];
        int[] delay = new int[1];
        long end = System.currentTimeMillis() + (TIME_REQUEST_SECONDS + 5) * 1000L;
        while (true) {
            String body = upcall("getTrustedTimeStatus",
                    ClassParameter.from(int[].class, error),
                    ClassParameter.from(int[].class, delay));
            if (error[0] != TIME_PENDING) {
                if (error[0] != 0) {
                    return error[0];
                }
                long seconds = parseTime(body);
                return seconds < 0 ? BAD_TIME_RESPONSE : (int) (seconds + delay[0]);
            }
            if (System.currentTimeMillis() > end) {
                return TIME_TIMEOUT;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return TIME_TIMEOUT;
            }
        }
    }

    /**
     * Epoch seconds from a body that is a number (seconds or milliseconds), a JSON object with
     * a numeric member, or an ISO-8601 / RFC 1123 date; -1 when none.
     */
    private static long parseTime(String body) {
        if (body == null) {
            return -1;
        }
        String text = body.trim();
        try {
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    long t = parseTime(json.get(it.next()).toString());
                    if (t >= 0) {
                        return t;
                    }
                }
                return -1;
            }
            if (text.matches("\\d+")) {
                long n = Long.parseLong(text);
                return n > 100_000_000_000L ? n / 1000 : n;
            }
            if (Character.isDigit(text.isEmpty() ? ' ' : text.charAt(0))) {
                return Instant.parse(text).getEpochSecond();
            }
            return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int getCryptoMode() {
        int gate = gate();
        return gate != 0 ? gate : cryptoMode;
    }

    @Implementation
    protected String getFirmwareVersion() {
        return gate() == 0 ? firmwareVersion : null;
    }

    /** The processor that runs the V-OS code here: this Java VM. */
    @Implementation
    protected String getProcessorVersion() {
        return gate() == 0 ? System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") : null;
    }

    /** SHA-256 over what the Java helpers report of the device, including its emulator score and sensor verdicts. */
    @Implementation
    protected byte[] getDeviceFingerprint() {
        if (gate() != 0) {
            return null;
        }
        StringBuilder fields = new StringBuilder();
        for (String helper : new String[] {"getAndroidId", "getAppId", "getDeviceModel", "getOperatingSystem",
                "isEmulator", "checkSensorResults", "getMacAddress", "getIMEI", "getAppSignerHash"}) {
            fields.append(field(helper)).append('|');
        }
        try {
            return VosCrypto.digest("SHA-256", fields.toString().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** What a helper answers, as text; empty when it throws or answers null, as the native side takes it. */
    private static String field(String helper) {
        Object value;
        try {
            value = upcall(helper);
        } catch (RuntimeException e) {
            value = null;
        }
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
                : value == null ? "" : value.toString();
    }

    /** SHA-256 over the device fingerprint (the DFP hash the provisioning server binds a token to). */
    @Implementation
    protected byte[] getDeviceFingerprintHash() {
        byte[] dfp = getDeviceFingerprint();
        try {
            return dfp == null ? null : VosCrypto.digest("SHA-256", dfp);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    // ---- crypto

    private interface Op {
        byte[] run() throws GeneralSecurityException;
    }

    /** Runs op if the V-OS may answer, and writes the outcome code into err. */
    private static byte[] serve(VosError err, Op op) {
        int gate = gate();
        if (gate != 0) {
            setError(err, gate);
            return null;
        }
        try {
            byte[] out = op.run();
            setError(err, 0);
            return out;
        } catch (VosCrypto.Failure e) {
            setError(err, e.code);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.w(TAG, "crypto failed: " + e);
            setError(err, CRYPTO_FAILED);
        }
        return null;
    }

    /** Runs op as serve does and answers its outcome code (0 when it succeeded). */
    private static int check(Op op) {
        VosError err = new VosError();
        serve(err, op);
        return err.getErrorCode();
    }

    @Implementation
    protected byte[] aesEncrypt(byte[] key, byte[] iv, byte[] data, int dataLen, int useHwKey, VosError err) {
        return aes(Cipher.ENCRYPT_MODE, key, iv, data, dataLen, useHwKey, err);
    }

    @Implementation
    protected byte[] aesDecrypt(byte[] key, byte[] iv, byte[] data, int dataLen, int useHwKey, VosError err) {
        return aes(Cipher.DECRYPT_MODE, key, iv, data, dataLen, useHwKey, err);
    }

    /** Raw-key AES without padding: CBC with the IV, ECB without one. The stand-in has no hardware key. */
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data, int dataLen, int useHwKey, VosError err) {
        return serve(err, () -> {
            if (useHwKey != 0) {
                throw new VosCrypto.Failure(NO_KEY, "no hardware key");
            }
            return VosCrypto.blockCipher("AES", mode, key, iv, iv == null, false).doFinal(VosCrypto.head(data, dataLen));
        });
    }

    @Implementation
    protected byte[] aesEncryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, int paddingType, VosError err) {
        return serve(err, () -> VosCrypto.blockCipher("AES", Cipher.ENCRYPT_MODE, VosCrypto.secret(keyAlias), iv,
                mode == VosWrapper.ECB_MODE, paddingType == VosWrapper.PKCS7).doFinal(data));
    }

    @Implementation
    protected byte[] aesDecryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, int paddingType, VosError err) {
        return serve(err, () -> VosCrypto.blockCipher("AES", Cipher.DECRYPT_MODE, VosCrypto.secret(keyAlias), iv,
                mode == VosWrapper.ECB_MODE, paddingType == VosWrapper.PKCS7).doFinal(data));
    }

    /** Opens an AES stream (CBC with the IV, ECB without); clear drops the streams opened before. */
    @Implementation
    protected int aesInit(byte[] key, byte[] iv, boolean clear) {
        return openStream(() -> key, iv, clear);
    }

    @Implementation
    protected int aesInitWithAlias(int keyAlias, byte[] iv, boolean clear) {
        return openStream(() -> VosCrypto.secret(keyAlias), iv, clear);
    }

    private static int openStream(Op key, byte[] iv, boolean clear) {
        Stream stream = new Stream();
        stream.iv = iv;
        int code = check(() -> {
            stream.key = key.run();
            // checks key and IV now; the direction is fixed by the first update
            return VosCrypto.blockCipher("AES", Cipher.ENCRYPT_MODE, stream.key, iv, iv == null, false).getIV();
        });
        if (code != 0) {
            return code;
        }
        if (clear) {
            STREAMS.clear();
        }
        int handle = NEXT_STREAM.getAndIncrement();
        STREAMS.put(handle, stream);
        return handle;
    }

    @Implementation
    protected byte[] aesEncryptUpdate(byte[] data, int handle, VosError err) {
        return update(Cipher.ENCRYPT_MODE, data, handle, err);
    }

    @Implementation
    protected byte[] aesDecryptUpdate(byte[] data, int handle, VosError err) {
        return update(Cipher.DECRYPT_MODE, data, handle, err);
    }

    /** The blocks completed by data; a partial block waits for the next update. */
    private static byte[] update(int mode, byte[] data, int handle, VosError err) {
        return serve(err, () -> {
            Stream stream = STREAMS.get(handle);
            if (stream == null || data == null) {
                throw new VosCrypto.Failure(INVALID_INPUT, "no AES stream " + handle);
            }
            synchronized (stream) {
                if (stream.cipher == null) {
                    stream.cipher = VosCrypto.blockCipher("AES", mode, stream.key, stream.iv, stream.iv == null, false);
                    stream.mode = mode;
                } else if (stream.mode != mode) {
                    throw new VosCrypto.Failure(INVALID_INPUT, "AES stream " + handle + " runs the other way");
                }
                byte[] out = stream.cipher.update(data);
                return out == null ? new byte[0] : out;
            }
        });
    }

    @Implementation
    protected byte[] des3CBCEncrypt(byte[] key, byte[] iv, byte[] data, int mode, VosError err) {
        return serve(err, () -> VosCrypto.blockCipher("DESede", Cipher.ENCRYPT_MODE, key, iv,
                mode == VosWrapper.ECB_MODE, false).doFinal(data));
    }

    @Implementation
    protected byte[] des3CBCDecrypt(byte[] key, byte[] iv, byte[] data, int mode, VosError err) {
        return serve(err, () -> VosCrypto.blockCipher("DESede", Cipher.DECRYPT_MODE, key, iv,
                mode == VosWrapper.ECB_MODE, false).doFinal(data));
    }

    @Implementation
    protected byte[] des3CBCEncryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, VosError err) {
        return serve(err, () -> VosCrypto.blockCipher("DESede", Cipher.ENCRYPT_MODE, VosCrypto.secret(keyAlias), iv,
                mode == VosWrapper.ECB_MODE, false).doFinal(data));
    }

    @Implementation
    protected byte[] des3CBCDecryptWithAlias(byte[] data, int keyAlias, byte[] iv, int mode, VosError err) {
        return serve(err, () -> VosCrypto.blockCipher("DESede", Cipher.DECRYPT_MODE, VosCrypto.secret(keyAlias), iv,
                mode == VosWrapper.ECB_MODE, false).doFinal(data));
    }

    @Implementation
    protected byte[] sha1(byte[] data, int dataLen, VosError err) {
        return serve(err, () -> VosCrypto.digest("SHA-1", VosCrypto.head(data, dataLen)));
    }

    @Implementation
    protected byte[] sha256(byte[] data, int dataLen, VosError err) {
        return serve(err, () -> VosCrypto.digest("SHA-256", VosCrypto.head(data, dataLen)));
    }

    @Implementation
    protected byte[] sha1WithChunkedInputs(byte[][] chunks, VosError err) {
        return serve(err, () -> VosCrypto.digest("SHA-1", chunks));
    }

    @Implementation
    protected byte[] sha256WithChunkedInputs(byte[][] chunks, VosError err) {
        return serve(err, () -> VosCrypto.digest("SHA-256", chunks));
    }

    @Implementation
    protected byte[] hmacSha1(byte[] key, byte[] data, int dataLen, VosError err) {
        return serve(err, () -> VosCrypto.hmac("HmacSHA1", key, VosCrypto.head(data, dataLen)));
    }

    @Implementation
    protected byte[] hmacSha256(byte[] key, byte[] data, int dataLen, VosError err) {
        return serve(err, () -> VosCrypto.hmac("HmacSHA256", key, VosCrypto.head(data, dataLen)));
    }

    /** type is the key alias and len the data length (CryptoWrapper passes them so). */
    @Implementation
    protected byte[] hmacSha1WithAlias(byte[] data, int type, int len, VosError err) {
        return serve(err, () -> VosCrypto.hmac("HmacSHA1", VosCrypto.secret(type), VosCrypto.head(data, len)));
    }

    @Implementation
    protected byte[] hmacSha256WithAlias(byte[] data, int type, int len, VosError err) {
        return serve(err, () -> VosCrypto.hmac("HmacSHA256", VosCrypto.secret(type), VosCrypto.head(data, len)));
    }

    @Implementation
    protected byte[] rsaSha1SignWithAlias(byte[] data, int type, VosError err) {
        return serve(err, () -> VosCrypto.sign("SHA1withRSA", type, data));
    }

    @Implementation
    protected byte[] rsaSha256SignWithAlias(byte[] data, int type, VosError err) {
        return serve(err, () -> VosCrypto.sign("SHA256withRSA", type, data));
    }

    /** 0 when sig verifies, VERIFY_FAILED when not, else the error code. */
    @Implementation
    protected int rsaSha1VerifyWithAlias(byte[] msg, byte[] sig, int keyIndex) {
        return check(() -> verified(VosCrypto.verify("SHA1withRSA", keyIndex, msg, sig)));
    }

    @Implementation
    protected int rsaSha256VerifyWithAlias(byte[] msg, byte[] sig, int keyIndex) {
        return check(() -> verified(VosCrypto.verify("SHA256withRSA", keyIndex, msg, sig)));
    }

    private static byte[] verified(boolean ok) {
        if (!ok) {
            throw new VosCrypto.Failure(VERIFY_FAILED, "signature does not verify");
        }
        return new byte[0];
    }

    @Implementation
    protected byte[] rsaPubKeyEncryptWithAlias(byte[] data, int type, VosError err) {
        return serve(err, () -> VosCrypto.rsa(Cipher.ENCRYPT_MODE, type, data, false, null));
    }

    @Implementation
    protected byte[] rsaPrivKeyDecryptWithAlias(byte[] data, int type, VosError err) {
        return serve(err, () -> VosCrypto.rsa(Cipher.DECRYPT_MODE, type, data, false, null));
    }

    /** mode must be VosWrapper.ENCRYPTION here and DECRYPTION in the decrypt call. */
    @Implementation
    protected byte[] rsaOAEPEncryptWithAlias(byte[] data, int keyAlias, byte[] label, int mode, VosError err) {
        return serve(err, () -> VosCrypto.rsa(oaepMode(mode, VosWrapper.ENCRYPTION, Cipher.ENCRYPT_MODE),
                keyAlias, data, true, label));
    }

    @Implementation
    protected byte[] rsaOAEPDecryptWithAlias(byte[] data, int keyAlias, byte[] label, int mode, VosError err) {
        return serve(err, () -> VosCrypto.rsa(oaepMode(mode, VosWrapper.DECRYPTION, Cipher.DECRYPT_MODE),
                keyAlias, data, true, label));
    }

    private static int oaepMode(int mode, int expected, int cipherMode) {
        if (mode != expected) {
            throw new VosCrypto.Failure(INVALID_INPUT, "OAEP mode " + mode);
        }
        return cipherMode;
    }

    /** PBKDF2-HMAC-SHA1: the password, the salt, then iterations and key length. */
    @Implementation
    protected byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int keyLength, VosError err) {
        return serve(err, () -> VosCrypto.pbkdf2("HmacSHA1", password, salt, iterations, keyLength));
    }

    /** PBKDF2-HMAC-SHA256 keyed by the key over the input, output length, then iterations. */
    @Implementation
    protected byte[] kdfHmac(byte[] key, byte[] input, int keyLength, int iterations, VosError err) {
        return serve(err, () -> VosCrypto.pbkdf2("HmacSHA256", key, input, iterations, keyLength));
    }

    /** As kdfHmac with the key under the alias given first (CryptoWrapper passes alias, input, length, iterations). */
    @Implementation
    protected byte[] kdfHmacWithAlias(int keyAlias, byte[] input, int keyLength, int iterations,
                                      VosError err) {
        return serve(err, () -> VosCrypto.pbkdf2("HmacSHA256", VosCrypto.secret(keyAlias), input,
                iterations, keyLength));
    }

    @Implementation
    protected byte[] generateRandomBlock(int numBytes, VosError err) {
        return serve(err, () -> {
            if (numBytes < 0) {
                throw new VosCrypto.Failure(INVALID_INPUT, "negative length");
            }
            return upcall("getSecureRandomBytes", ClassParameter.from(int.class, numBytes));
        });
    }

    private static final class Stream {
        byte[] key;
        byte[] iv;
        Cipher cipher;
        int mode;
    }
}
