/*
 * Stand-in for libloadTA, the natives of vkey.android.vtap.LoadTaWrapper: the VM handle and the
 * loading of a trusted-app image into a slot (its ISO tag). It also holds what the two trusted-app
 * stand-ins (ShadowVtapTAInterface, ShadowPkiTAInterface) share: the loaded images, the token
 * state and the token PIN.
 *
 * Like the V-OS stand-in it answers only behind the licence check: getVmHandle gives a handle
 * only while ShadowVosWrapperBase is in its started state (which only test code enters), and
 * every call with a handle refuses once the V-OS is stopped or locked.
 *
 * TOKEN FIRMWARE (what offline provisioning reads and the provisioning-server stand-in serves):
 * a zip with one entry, "vtapta.bin", the trusted-app image of one token, unpacked into
 * files/<serial>/. In the stand-in the image is a java.util.Properties text:
 *   ta=caldefen-stand-in-ta    marks a stand-in image; loadTA refuses anything else
 *   type=OTP | PKI             the trusted app that accepts it (the other one answers -30205)
 *   serial=<10 characters>     the token serial; the folder it is unpacked into carries this name
 *   version=<text>             what getVersion / pkiGetVersion answer
 *   apin=<hex SHA-256 of the activation PIN's ASCII digits>  (a wrong APIN gives -30206)
 *   maxPinAttempts=<n>         failed token-PIN checks that lock the token (default 3)
 *   seed1 .. seed4=<hex>       OTP tokens: the HMAC-SHA1 keys of TOTP slot 1, TOTP slot 2,
 *                              challenge-response and transaction signing
 * Provisioning writes the token's secure storage beside it (ss_vtap or ss_pki, Properties), which
 * loadToken reads and every change writes back.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import vkey.android.vtap.LoadTaWrapper;

@Implements(value = LoadTaWrapper.class, isInAndroidSdk = false)
public class ShadowLoadTaWrapper {

    /** The handle of the stand-in VM. */
    static final long HANDLE = 0x7A0001L;
    /** No valid VM handle (or the V-OS is not started). */
    public static final int BAD_HANDLE = -10101;
    /** The file is missing or not a stand-in trusted-app image. */
    public static final int BAD_IMAGE = -10102;
    /** Nothing is loaded under the tag. */
    public static final int NO_ENTRY = -10104;
    /** Something is already loaded under the tag (the code's VM_ERR_ISO_ENTRY_ALREADY_EXIST). */
    public static final int ENTRY_EXISTS = -10105;

    static final int OK = 30000;
    static final int SEQUENCE = -30302;
    static final int LOCKED = -30303;
    static final String MARK = "caldefen-stand-in-ta";

    static final Map<Integer, Ta> SLOTS = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        SLOTS.clear();
    }

    static boolean valid(long vm) {
        return vm == HANDLE && ShadowVosWrapperBase.gate() == 0;
    }

    /** The image loaded under tag, or null (also for a bad handle). */
    static Ta slot(long vm, int tag) {
        return valid(vm) ? SLOTS.get(tag) : null;
    }

    @Implementation
    protected long getVmHandle() {
        return ShadowVosWrapperBase.gate() == 0 ? HANDLE : 0;
    }

    /** Handles are not counted: the code nests getVmHandle calls and releases each one. */
    @Implementation
    protected void releaseVmHandle() {
    }

    /** Loads the image at path under isoTag; answers the tag (> 0). */
    @Implementation
    protected int loadTA(long vm, String path, int isoTag, int vaTag) {
        if (!valid(vm)) {
            return BAD_HANDLE;
        }
        if (SLOTS.containsKey(isoTag)) {
            return ENTRY_EXISTS;
        }
        File file = new File(path);
        Properties image = read(file);
        if (image == null || !MARK.equals(image.getProperty("ta"))) {
            return BAD_IMAGE;
        }
        SLOTS.put(isoTag, new Ta(file.getParentFile(), image));
        return isoTag;
    }

    @Implementation
    protected int unLoadTA(long vm, int isoTag, int vaTag) {
        if (!valid(vm)) {
            return BAD_HANDLE;
        }
        return SLOTS.remove(isoTag) == null ? NO_ENTRY : 0;
    }

    static Properties read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static boolean write(File file, Properties p) {
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "stand-in trusted app state");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String sha256Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One loaded trusted-app image, and the token (its secure storage) once loadToken ran. */
    static final class Ta {
        final File dir;
        final Properties image;
        Properties token;
        private String stateName;
        /** What a PIN check in this load authorises (the OTP seeds; the PKI app uses 0). */
        final Set<Integer> authorised = new HashSet<>();

        Ta(File dir, Properties image) {
            this.dir = dir;
            this.image = image;
        }

        String serial() {
            return image.getProperty("serial", "");
        }

        /**
         * Checks the firmware unpacked in tokenPath against this image, its type and the APIN,
         * and writes the token's secure storage (initial) there.
         */
        int provision(String type, String tokenPath, String aPin, String state, Properties initial) {
            File folder = new File(tokenPath);
            Properties manifest = read(new File(folder, "vtapta.bin"));
            if (manifest == null) {
                return -30202;
            }
            String serial = manifest.getProperty("serial");
            if (serial == null || manifest.getProperty("apin") == null) {
                return -30204;
            }
            if (!serial.equals(folder.getName())) {
                return -30201;
            }
            if (!manifest.equals(image) || !type.equals(manifest.getProperty("type"))) {
                return -30205;
            }
            if (aPin == null || !sha256Hex(aPin).equals(manifest.getProperty("apin"))) {
                return -30206;
            }
            return write(new File(folder, state), initial) ? OK : -30102;
        }

        int load(String serial, String state) {
            if (token != null) {
                return SEQUENCE;
            }
            if (serial == null || !serial.equals(serial())) {
                return -30205;
            }
            Properties stored = read(new File(dir, state));
            if (stored == null) {
                return -30103;
            }
            token = stored;
            stateName = state;
            authorised.clear();
            return OK;
        }

        int unload() {
            if (token == null) {
                return SEQUENCE;
            }
            token = null;
            authorised.clear();
            return OK;
        }

        boolean save() {
            return write(new File(dir, stateName), token);
        }

        boolean locked() {
            return token != null && Boolean.parseBoolean(token.getProperty("locked"));
        }

        /** 0 when a token is loaded and not locked, else the code. */
        int ready() {
            return token == null ? SEQUENCE : locked() ? LOCKED : 0;
        }

        // ---- the token PIN, stored as SHA-256 over serial and PIN; prefix "" or "f<fid>."

        int storePin(String prefix, String pin) {
            int code = ready();
            if (code != 0) {
                return code;
            }
            if (!validPin(prefix, pin)) {
                return -30402;
            }
            if (token.getProperty(prefix + "pin") != null) {
                return -30403;
            }
            token.setProperty(prefix + "pin", sha256Hex(serial() + ":" + pin));
            return save() ? OK : -30104;
        }

        /** Wrong PINs count; the check that reaches maxPinAttempts locks the token (-30303). */
        int checkPin(String prefix, String pin, boolean remember) {
            int code = ready();
            if (code != 0 || token.getProperty(prefix + "pin") == null) {
                return code != 0 ? code : SEQUENCE;
            }
            if (!validPin(prefix, pin)) {
                return -30402;
            }
            if (!sha256Hex(serial() + ":" + pin).equals(token.getProperty(prefix + "pin"))) {
                int failed = Integer.parseInt(token.getProperty("attempts", "0")) + 1;
                token.setProperty("attempts", String.valueOf(failed));
                boolean lock = failed >= Integer.parseInt(image.getProperty("maxPinAttempts", "3"));
                token.setProperty("locked", String.valueOf(lock));
                save();
                return lock ? LOCKED : -30401;
            }
            token.setProperty("attempts", "0");
            token.setProperty(prefix + "remembered", String.valueOf(remember));
            return save() ? OK : -30104;
        }

        int changePin(String prefix, String oldPin, String newPin) {
            if (!validPin(prefix, newPin)) {
                return -30402;
            }
            int code = checkPin(prefix, oldPin, Boolean.parseBoolean(token == null ? null
                    : token.getProperty(prefix + "remembered")));
            if (code != OK) {
                return code;
            }
            token.setProperty(prefix + "pin", sha256Hex(serial() + ":" + newPin));
            return save() ? OK : -30104;
        }

        boolean remembered(String prefix) {
            return token != null && Boolean.parseBoolean(token.getProperty(prefix + "remembered"));
        }

        /** The token PIN has 6 digits; a PKI function PIN up to 6 (the vMessage one is "0"). */
        private static boolean validPin(String prefix, String pin) {
            return pin != null && pin.matches(prefix.isEmpty() ? "[0-9]{6}" : "[0-9]{1,6}");
        }
    }
}
