/*
 * Stand-in for the crypto engine and key store inside libvosWrapperEx (the V-OS): keys by alias
 * kept in memory, and AES, 3DES, SHA, HMAC, PBKDF2, RSA computed with javax.crypto and
 * java.security. ShadowVosWrapper serves the VosWrapper crypto natives with it, and only while
 * the stand-in V-OS is started.
 */
package stubs;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

final class VosCrypto {

    /** An error with the V-OS code to report. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** SecretKey, KeyPair or PublicKey by alias. */
    static final Map<Integer, Object> KEYS = new ConcurrentHashMap<>();

    private VosCrypto() {
    }

    static byte[] secret(int alias) {
        Object key = KEYS.get(alias);
        if (!(key instanceof SecretKey)) {
            throw new Failure(ShadowVosWrapperBase.NO_KEY, "no secret key under alias " + alias);
        }
        return ((SecretKey) key).getEncoded();
    }

    static PrivateKey privateKey(int alias) {
        Object key = KEYS.get(alias);
        if (!(key instanceof KeyPair)) {
            throw new Failure(ShadowVosWrapperBase.NO_KEY, "no key pair under alias " + alias);
        }
        return ((KeyPair) key).getPrivate();
    }

    static PublicKey publicKey(int alias) {
        Object key = KEYS.get(alias);
        if (key instanceof KeyPair) {
            return ((KeyPair) key).getPublic();
        }
        if (!(key instanceof PublicKey)) {
            throw new Failure(ShadowVosWrapperBase.NO_KEY, "no public key under alias " + alias);
        }
        return (PublicKey) key;
    }

    /** The first len bytes of data. */
    static byte[] head(byte[] data, int len) {
        if (data == null || len < 0 || len > data.length) {
            throw new Failure(ShadowVosWrapperBase.INVALID_INPUT, "bad data length " + len);
        }
        if (len == data.length) {
            return data;
        }
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, len);
        return out;
    }

    /**
     * A cipher for AES or DESede: CBC with the IV when ecb is false, else ECB; PKCS#7 padding
     * when pad is set, else none (the data must then fill whole blocks).
     */
    static Cipher blockCipher(String alg, int mode, byte[] key, byte[] iv, boolean ecb, boolean pad)
            throws GeneralSecurityException {
        if (key == null || (!ecb && iv == null)) {
            throw new Failure(ShadowVosWrapperBase.INVALID_INPUT, "missing key or IV");
        }
        if ("DESede".equals(alg) && key.length == 16) {
            byte[] k3 = new byte[24];
            System.arraycopy(key, 0, k3, 0, 16);
            System.arraycopy(key, 0, k3, 16, 8);
            key = k3;
        }
        Cipher cipher = Cipher.getInstance(alg + (ecb ? "/ECB/" : "/CBC/") + (pad ? "PKCS5Padding" : "NoPadding"));
        Key k = new SecretKeySpec(key, alg);
        if (ecb) {
            cipher.init(mode, k);
        } else {
            cipher.init(mode, k, new IvParameterSpec(iv));
        }
        return cipher;
    }

    static byte[] digest(String alg, byte[]... chunks) throws GeneralSecurityException {
        if (chunks == null) {
            throw new Failure(ShadowVosWrapperBase.INVALID_INPUT, "no input");
        }
        MessageDigest md = MessageDigest.getInstance(alg);
        for (byte[] chunk : chunks) {
            md.update(chunk);
        }
        return md.digest();
    }

    static byte[] hmac(String alg, byte[] key, byte[] data) throws GeneralSecurityException {
        if (key == null || key.length == 0) {
            throw new Failure(ShadowVosWrapperBase.INVALID_INPUT, "missing HMAC key");
        }
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data);
    }

    /** PBKDF2 (RFC 8018) with the HMAC alg keyed by the raw password bytes. */
    static byte[] pbkdf2(String alg, byte[] password, byte[] salt, int iterations, int length)
            throws GeneralSecurityException {
        if (salt == null || iterations < 1 || length < 1) {
            throw new Failure(ShadowVosWrapperBase.INVALID_INPUT, "bad PBKDF2 parameters");
        }
        Mac mac = Mac.getInstance(alg);
        // HMAC pads its key with zero bytes, so an empty password equals the key {0}
        mac.init(new SecretKeySpec(password == null || password.length == 0 ? new byte[1] : password, alg));
        byte[] out = new byte[length];
        int hLen = mac.getMacLength();
        for (int block = 1, done = 0; done < length; block++, done += hLen) {
            mac.update(salt);
            byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array());
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            System.arraycopy(t, 0, out, done, Math.min(hLen, length - done));
        }
        return out;
    }

    static byte[] sign(String alg, int alias, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(alg);
        signature.initSign(privateKey(alias));
        signature.update(data);
        return signature.sign();
    }

    static boolean verify(String alg, int alias, byte[] data, byte[] sig) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(alg);
        signature.initVerify(publicKey(alias));
        signature.update(data);
        return signature.verify(sig);
    }

    /** RSA with PKCS#1 v1.5 padding, or OAEP (SHA-256, MGF1 SHA-256) with the label when oaep. */
    static byte[] rsa(int mode, int alias, byte[] data, boolean oaep, byte[] label) throws GeneralSecurityException {
        Key key = mode == Cipher.ENCRYPT_MODE ? publicKey(alias) : privateKey(alias);
        Cipher cipher;
        if (oaep) {
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            AlgorithmParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                    label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label));
            cipher.init(mode, key, spec);
        } else {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, key);
        }
        return cipher.doFinal(data);
    }
}
