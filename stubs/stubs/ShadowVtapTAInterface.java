/*
 * Stand-in for the OTP trusted app behind vkey.android.vtap.vtapTAInterface (its natives). It works
 * on the image LoadTaWrapper loaded under the OTP tag (2) and on the token firmware described in
 * ShadowLoadTaWrapper: provisioning checks the firmware and activation PIN, the token keeps its
 * PIN (attempts and lock with the codes ConfigurationManager maps) in ss_vtap, and the OTPs are
 * computed from the firmware's seeds with HMAC-SHA1 on this machine's clock:
 *   TOTP (seed 1 or 2): RFC 6238, 30-second steps;
 *   challenge-response (seed 3) and transaction signing (seed 4): RFC 6287 OCRA with the suite
 *   "OCRA-1:HOTP-SHA1-<otpLength>:QH40-T30S" over the hex message the code passes.
 * An OTP needs the token PIN checked in this load (checkPin: every seed, checkPinSeed: that seed)
 * or remembered, else -30302. expiry[0] gets the seconds left in the 30-second step.
 * Answers only behind the licence check (see ShadowLoadTaWrapper).
 */
package stubs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import vkey.android.vtap.vtapTAInterface;

@Implements(value = vtapTAInterface.class, isInAndroidSdk = false)
public class ShadowVtapTAInterface {

    private static final int OTP_TAG = 2;
    private static final int STEP = 30;
    private static final String STATE = "ss_vtap";

    private static ShadowLoadTaWrapper.Ta ta(long vm) {
        return ShadowLoadTaWrapper.slot(vm, OTP_TAG);
    }

    private static ShadowLoadTaWrapper.Ta token(long vm) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null || ta.token == null ? null : ta;
    }

    @Implementation
    protected int initialize(long vm) {
        return ta(vm) == null ? ShadowLoadTaWrapper.SEQUENCE : ShadowLoadTaWrapper.OK;
    }

    @Implementation
    protected int uninitialize(long vm) {
        return initialize(vm);
    }

    @Implementation
    protected String getVersion(long vm) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? "" : ta.image.getProperty("version", "");
    }

    @Implementation
    protected String getTokenSerial(long vm) {
        ShadowLoadTaWrapper.Ta ta = token(vm);
        return ta == null ? "" : ta.serial();
    }

    @Implementation
    protected int provisionToken(long vm, String tokenPath, String aPin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE
                : ta.provision("OTP", tokenPath, aPin, STATE, new Properties());
    }

    @Implementation
    protected int loadToken(long vm, String tokenSerial) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.load(tokenSerial, STATE);
    }

    @Implementation
    protected int unloadToken(long vm) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.unload();
    }

    @Implementation
    protected int storeUserPin(long vm, String pin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.storePin("", pin);
    }

    @Implementation
    protected int checkPin(long vm, String pin, boolean rememberPin) {
        return checkPinSeed(vm, pin, rememberPin, 0);
    }

    /** seed 0 (from checkPin) authorises every seed. */
    @Implementation
    protected int checkPinSeed(long vm, String pin, boolean rememberPin, int seed) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        if (ta == null) {
            return ShadowLoadTaWrapper.SEQUENCE;
        }
        if (seed < 0 || seed > 4) {
            return -30405;
        }
        int code = ta.checkPin("", pin, rememberPin);
        if (code == ShadowLoadTaWrapper.OK) {
            for (int s = 1; s <= 4; s++) {
                if (seed == 0 || s == seed) {
                    ta.authorised.add(s);
                }
            }
        }
        return code;
    }

    @Implementation
    protected int isPinRemembered(long vm) {
        ShadowLoadTaWrapper.Ta ta = token(vm);
        return ta != null && ta.remembered("") ? 1 : 0;
    }

    @Implementation
    protected int changePin(long vm, String oldPin, String newPin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.changePin("", oldPin, newPin);
    }

    @Implementation
    protected int isUserPinRegistered(long vm) {
        ShadowLoadTaWrapper.Ta ta = token(vm);
        return ta != null && ta.token.getProperty("pin") != null ? 1 : 0;
    }

    @Implementation
    protected int generateTotp(long vm, int[] expiry, int keyId, int otpLength) {
        if (keyId != 1 && keyId != 2) {
            return -30405;
        }
        return otp(vm, keyId, null, expiry, otpLength);
    }

    @Implementation
    protected int generateCR(long vm, String hexMessage, int hexLength, int[] expiry, int otpLength) {
        return otp(vm, 3, checkedHex(hexMessage, hexLength), expiry, otpLength);
    }

    @Implementation
    protected int generateTxs(long vm, String hexMessage, int hexLength, int[] expiry, int otpLength) {
        return otp(vm, 4, checkedHex(hexMessage, hexLength), expiry, otpLength);
    }

    private static String checkedHex(String hex, int length) {
        return hex != null && hex.length() == length && hex.matches("[0-9a-fA-F]{1,40}") ? hex : "";
    }

    /** TOTP when question is null, else OCRA over the hex question ("" = bad message, -30404). */
    private static int otp(long vm, int seed, String question, int[] expiry, int otpLength) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        int code = ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.ready();
        if (code != 0) {
            return code;
        }
        if (otpLength < 6 || otpLength > 8) {
            return -30406;
        }
        if ("".equals(question)) {
            return -30404;
        }
        if (!ta.authorised.contains(seed) && !ta.remembered("")) {
            return ShadowLoadTaWrapper.SEQUENCE;
        }
        String key = ta.image.getProperty("seed" + seed);
        if (key == null) {
            return -30405;
        }
        long now = System.currentTimeMillis() / 1000;
        byte[] time = ByteBuffer.allocate(8).putLong(now / STEP).array();
        byte[] data = time;
        if (question != null) {
            byte[] suite = ("OCRA-1:HOTP-SHA1-" + otpLength + ":QH40-T30S").getBytes(StandardCharsets.US_ASCII);
            StringBuilder q = new StringBuilder(question);
            while (q.length() < 256) {
                q.append('0');
            }
            data = ByteBuffer.allocate(suite.length + 1 + 128 + 8).put(suite).put((byte) 0)
                    .put(hex(q.toString())).put(time).array();
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(hex(key), "HmacSHA1"));
            byte[] h = mac.doFinal(data);
            int offset = h[h.length - 1] & 0xf;
            int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            if (expiry != null && expiry.length > 0) {
                expiry[0] = (int) (STEP - now % STEP);
            }
            return binary % (int) Math.pow(10, otpLength);
        } catch (java.security.GeneralSecurityException e) {
            return -30301;
        }
    }

    private static byte[] hex(String hex) {
        byte[] b = new BigInteger("10" + hex, 16).toByteArray();
        byte[] out = new byte[hex.length() / 2];
        System.arraycopy(b, b.length - out.length, out, 0, out.length);
        return out;
    }
}
