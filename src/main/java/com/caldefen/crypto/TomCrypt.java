package com.caldefen.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#7 padding. The key is the raw AES key (16, 24 or 32 bytes) and the IV
 * is 16 bytes.
 */
public final class TomCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private TomCrypt() {
    }

    public static byte[] aesCBCEncrypt(byte[] plain, byte[] key, byte[] iv) {
        return aesCBC(Cipher.ENCRYPT_MODE, plain, key, iv);
    }

    /**
     * Throws IllegalArgumentException when the ciphertext is not a whole number of blocks or its
     * padding is wrong (e.g. a wrong key).
     */
    public static byte[] aesCBCDecrypt(byte[] cipher, byte[] key, byte[] iv) {
        return aesCBC(Cipher.DECRYPT_MODE, cipher, key, iv);
    }

    private static byte[] aesCBC(int mode, byte[] input, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES-CBC failed: " + e.getMessage(), e);
        }
    }
}
