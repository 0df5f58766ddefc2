/*
 * Stand-in for the static and logging natives of vkey.android.vos.VosWrapperBase, which the
 * native library libvosWrapperEx (the V-OS) implements on a device: the secure log
 * (initVSSecureLog, log, Log, logMetadata), the mTLS client certificate and password, and the
 * CFO/CEL JWS checks. It also holds the state of the stand-in V-OS that ShadowVosWrapper shares.
 *
 * The licence stays in force: no V-OS service answers unless the stand-in is in its started
 * state, which startVOS never brings about. Only test code enters it, through
 * ShadowVosWrapper.startedForTest (see there).
 */
package stubs;

import android.util.Log;

import com.caldefen.vos.vslogger.LogLevel;

import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.IllegalFormatException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vkey.android.vos.VosError;
import vkey.android.vos.VosWrapperBase;

@Implements(value = VosWrapperBase.class, isInAndroidSdk = false)
public class ShadowVosWrapperBase {

    /** The V-OS is not started (the code SecureHTTPConnectionPlugin names CODE_VOS_NOT_STARTED). */
    public static final int VOS_NOT_STARTED = -1000;
    /** Bad or missing input (SecureHTTPConnectionPlugin's CODE_INVALID_PARAMS). */
    public static final int INVALID_INPUT = -1001;
    /** No key of the needed kind under the alias. */
    public static final int NO_KEY = -1002;
    /** The V-OS was locked by lockVOS. */
    public static final int VOS_LOCKED = -1003;
    /** The JDK refused the operation (bad key, bad length, bad padding). */
    public static final int CRYPTO_FAILED = -1004;
    /** Licence missing: what startVOS always answers. */
    public static final int LICENCE_MISSING = -1007;
    /** A signature (RSA or JWS) did not verify. */
    public static final int VERIFY_FAILED = -1009;

    /** The stand-in's trusted storage file, one of the files VosWrapper.clearVOS deletes. */
    static final String TRUST_FILE = "trust.vos";

    private static final String TAG = "V-OS";

    static volatile boolean started;
    static volatile boolean locked;
    static volatile int cryptoMode;
    static volatile String firmwareVersion;
    static volatile byte[] mtlsCertificate;
    static volatile String mtlsPassword;
    static volatile PublicKey jwsKey;
    static volatile String secureLogDir;

    @Resetter
    public static void reset() {
        started = false;
        locked = false;
        cryptoMode = 0;
        firmwareVersion = null;
        mtlsCertificate = null;
        mtlsPassword = null;
        jwsKey = null;
        secureLogDir = null;
        ShadowVosWrapper.resetVos();
    }

    /** 0 when the services may answer, else the code that explains why not. */
    static int gate() {
        if (!started) {
            return VOS_NOT_STARTED;
        }
        return locked ? VOS_LOCKED : 0;
    }

    /** Writes the code into err as the native side does; null err is allowed. */
    static void setError(VosError err, int code) {
        if (err != null) {
            ReflectionHelpers.setField(err, "errorCode", code);
        }
    }

    /** Calls one of VosWrapperBase's private static helpers, as the native side does. */
    @SuppressWarnings("unchecked")
    static <T> T upcall(String method, ClassParameter<?>... args) {
        return (T) ReflectionHelpers.callStaticMethod(VosWrapperBase.class, method, args);
    }

    static File trustFile() {
        byte[] dir = upcall("getDefaultPath");
        return dir == null ? null : new File(new String(dir, StandardCharsets.UTF_8), TRUST_FILE);
    }

    @Implementation
    protected int initVSSecureLog(String jwsLoggerConfig) {
        secureLogDir = jwsLoggerConfig;
        Log.i(TAG, "secure log at " + jwsLoggerConfig);
        return 0;
    }

    @Implementation
    protected void log(LogLevel logLevel, short event, String componentId, String appId, String ownerId,
                       String merchantId, Object... msgs) {
        write(logLevel, componentId, appId, ownerId, merchantId, msgs);
    }

    @Implementation
    protected static void Log(LogLevel logLevel, short event, String componentId, String appId, String ownerId,
                              String merchantId, Object... msgs) {
        write(logLevel, componentId, appId, ownerId, merchantId, msgs);
    }

    /** Logs what the device is, read through the Java helpers the native side calls. */
    @Implementation
    protected static void logMetadata() {
        byte[] appId = upcall("getAppId");
        String model = upcall("getDeviceModel");
        String os = upcall("getOperatingSystem");
        Log.i(TAG, "metadata: app " + new String(appId, StandardCharsets.UTF_8) + ", device " + model
                + ", Android " + os);
    }

    private static void write(LogLevel level, String category, String className, String tag, String format,
                              Object[] args) {
        String message;
        try {
            message = args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
        } catch (IllegalFormatException e) {
            message = format + " " + Arrays.toString(args);
        }
        int priority;
        switch (level == null ? LogLevel.LOG_LEVEL_INFO : level) {
            case LOG_LEVEL_FATAL:
            case LOG_LEVEL_ERROR:
                priority = Log.ERROR;
                break;
            case LOG_LEVEL_WARNING:
                priority = Log.WARN;
                break;
            case LOG_LEVEL_INFO:
                priority = Log.INFO;
                break;
            case LOG_LEVEL_DEBUG:
                priority = Log.DEBUG;
                break;
            default:
                priority = Log.VERBOSE;
        }
        Log.println(priority, TAG, trim(category) + " " + trim(className) + " " + trim(tag) + ": " + message);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    @Implementation
    protected static byte[] getMtlsCertificateNative() {
        return gate() == 0 ? mtlsCertificate : null;
    }

    @Implementation
    protected static String getMtlsPasswordNative() {
        return gate() == 0 ? mtlsPassword : null;
    }

    /** 0 when the threat-intelligence filter JWS verifies with the V-OS's JWS key. */
    @Implementation
    protected static int cfoJwsVerifyNative(String jws) {
        return verifyJws(jws);
    }

    /** 0 when the customer exception list JWS verifies; it is then kept in trusted storage. */
    @Implementation
    protected static int celJwsVerifyNative(String jws) {
        int code = verifyJws(jws);
        if (code == 0) {
            File file = trustFile();
            if (file == null) {
                return INVALID_INPUT;
            }
            try {
                Files.write(file.toPath(), jws.trim().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(TAG, "trusted storage not written", e);
                return CRYPTO_FAILED;
            }
        }
        return code;
    }

    /** SHA-256 (hex) of the stored customer exception list JWS, or null when none is stored. */
    @Implementation
    protected static String getCelJwsHashNative() {
        String jws = storedCel();
        if (jws == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(jws.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The JSON payload of the stored customer exception list JWS, or null when none is stored. */
    @Implementation
    protected static String getCelPayloadNative() {
        String jws = storedCel();
        if (jws == null) {
            return null;
        }
        String[] parts = jws.split("\\.");
        return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
    }

    private static String storedCel() {
        if (gate() != 0) {
            return null;
        }
        File file = trustFile();
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    private static int verifyJws(String jws) {
        int gate = gate();
        if (gate != 0) {
            return gate;
        }
        if (jws == null || jws.trim().split("\\.").length != 3) {
            return INVALID_INPUT;
        }
        if (jwsKey == null) {
            return NO_KEY;
        }
        try {
            Object parsed = Jwts.parserBuilder().setSigningKey(jwsKey).build().parse(jws.trim());
            return parsed instanceof Jws ? 0 : VERIFY_FAILED;
        } catch (RuntimeException e) {
            Log.w(TAG, "JWS not verified: " + e.getMessage());
            return VERIFY_FAILED;
        }
    }
}
