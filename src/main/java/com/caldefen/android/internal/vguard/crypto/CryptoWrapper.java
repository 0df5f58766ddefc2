package com.caldefen.android.internal.vguard.crypto;

import com.caldefen.android.vguard.CryptoAPI;

import vkey.android.vos.VosError;
import vkey.android.vos.VosWrapper;

/**
 * {@link CryptoAPI} over the V-OS crypto natives of {@link VosWrapper}. Where the two disagree in
 * argument order or meaning, the arguments are reordered here, and the part of the data that the
 * API names (offset, length) is cut out before it goes to V-OS.
 *
 * Modes chosen for the natives: raw-key AES uses the given key (not the hardware key); AES and
 * 3DES with an alias run in CBC mode when an IV is given (ECB otherwise) and without padding, as
 * the raw-key calls do; RSA-OAEP passes the byte[] of the API as the OAEP label and
 * {@link VosWrapper#ENCRYPTION} or {@link VosWrapper#DECRYPTION} as mode.
 */
public class CryptoWrapper implements CryptoAPI {

    private static final int USE_GIVEN_KEY = 0;

    private final VosWrapper mVos;

    public CryptoWrapper(VosWrapper vosWrapper) {
        mVos = vosWrapper;
    }

    //hmac
    @Override
    public byte[] hmacSha1(byte[] key, byte[] data, int length, VosError vosError) {
        return mVos.hmacSha1(key, data, length, vosError);
    }

    @Override
    public byte[] hmacSha256(byte[] key, byte[] data, int length, VosError vosError) {
        return mVos.hmacSha256(key, data, length, vosError);
    }

    //hmac-wrapped
    @Override
    public byte[] hmacSha1WithAlias(byte[] data, int length, int hmacAlias, VosError vosError) {
        return mVos.hmacSha1WithAlias(data, hmacAlias, length, vosError);
    }

    @Override
    public byte[] hmacSha256WithAlias(byte[] data, int length, int hmacAlias, VosError vosError) {
        return mVos.hmacSha256WithAlias(data, hmacAlias, length, vosError);
    }

    //aes
    @Override
    public int aesInit(byte[] key, byte[] iv, boolean clear) {
        return mVos.aesInit(key, iv, clear);
    }

    @Override
    public byte[] aesEncryptUpdate(byte[] data, int aesHandle, VosError vosError) {
        return mVos.aesEncryptUpdate(data, aesHandle, vosError);
    }

    @Override
    public byte[] aesDecryptUpdate(byte[] data, int aesHandle, VosError vosError) {
        return mVos.aesDecryptUpdate(data, aesHandle, vosError);
    }

    @Override
    public byte[] aesEncrypt(byte[] key, byte[] iv, byte[] data, int offset, int length, VosError vosError) {
        byte[] part = slice(data, offset, length);
        return mVos.aesEncrypt(key, iv, part, part == null ? 0 : part.length, USE_GIVEN_KEY, vosError);
    }

    @Override
    public byte[] aesDecrypt(byte[] key, byte[] iv, byte[] data, int offset, int length, VosError vosError) {
        byte[] part = slice(data, offset, length);
        return mVos.aesDecrypt(key, iv, part, part == null ? 0 : part.length, USE_GIVEN_KEY, vosError);
    }

    //aes-wrapped
    @Override
    public int aesInitWithAlias(int aesKeyAlias, byte[] iv, boolean clear) {
        return mVos.aesInitWithAlias(aesKeyAlias, iv, clear);
    }

    @Override
    public byte[] aesEncryptWithAlias(byte[] data, int aesKeyAlias, byte[] iv, int offset, int length, VosError vosError) {
        return mVos.aesEncryptWithAlias(slice(data, offset, length), aesKeyAlias, iv, modeFor(iv),
                VosWrapper.NO_PADDING, vosError);
    }

    @Override
    public byte[] aesDecryptWithAlias(byte[] data, int aesKeyAlias, byte[] iv, int offset, int length, VosError vosError) {
        return mVos.aesDecryptWithAlias(slice(data, offset, length), aesKeyAlias, iv, modeFor(iv),
                VosWrapper.NO_PADDING, vosError);
    }

    //rsa
    @Override
    public byte[] rsaSha1SignWithAlias(byte[] data, int keyAlias, VosError vosError) {
        return mVos.rsaSha1SignWithAlias(data, keyAlias, vosError);
    }

    @Override
    public byte[] rsaSha256SignWithAlias(byte[] data, int keyAlias, VosError vosError) {
        return mVos.rsaSha256SignWithAlias(data, keyAlias, vosError);
    }

    @Override
    public int rsaSha1VerifyWithAlias(byte[] data, byte[] signature, int keyAlias) {
        return mVos.rsaSha1VerifyWithAlias(data, signature, keyAlias);
    }

    @Override
    public int rsaSha256VerifyWithAlias(byte[] data, byte[] signature, int keyAlias) {
        return mVos.rsaSha256VerifyWithAlias(data, signature, keyAlias);
    }

    @Override
    public byte[] rsaPubKeyEncryptWithAlias(byte[] data, int keyAlias, VosError vosError) {
        return mVos.rsaPubKeyEncryptWithAlias(data, keyAlias, vosError);
    }

    @Override
    public byte[] rsaPrivKeyDecryptWithAlias(byte[] data, int keyAlias, VosError vosError) {
        return mVos.rsaPrivKeyDecryptWithAlias(data, keyAlias, vosError);
    }

    /**
     * The data from offset to its end is encrypted; pubKeyAlias is the OAEP label.
     */
    @Override
    public byte[] rsaOAEPEncryptWithAlias(byte[] data, int offset, byte[] pubKeyAlias, int keyAlias, VosError vosError) {
        return mVos.rsaOAEPEncryptWithAlias(slice(data, offset, lengthFrom(data, offset)), keyAlias,
                pubKeyAlias, VosWrapper.ENCRYPTION, vosError);
    }

    /**
     * The data from offset to its end is decrypted; privKeyAlias is the OAEP label.
     */
    @Override
    public byte[] rsaOAEPDecryptWithAlias(byte[] data, int offset, byte[] privKeyAlias, int keyAlias, VosError vosError) {
        return mVos.rsaOAEPDecryptWithAlias(slice(data, offset, lengthFrom(data, offset)), keyAlias,
                privKeyAlias, VosWrapper.DECRYPTION, vosError);
    }

    //other util
    @Override
    public byte[] sha1(byte[] data, int length, VosError vosError) {
        return mVos.sha1(data, length, vosError);
    }

    @Override
    public byte[] sha256(byte[] data, int length, VosError vosError) {
        return mVos.sha256(data, length, vosError);
    }

    @Override
    public byte[] sha1WithChunkedInputs(byte[][] data, VosError vosError) {
        return mVos.sha1WithChunkedInputs(data, vosError);
    }

    @Override
    public byte[] sha256WithChunkedInputs(byte[][] chunks, VosError vosError) {
        return mVos.sha256WithChunkedInputs(chunks, vosError);
    }

    @Override
    public byte[] des3CBCEncrypt(byte[] key, byte[] iv, byte[] data, int length, VosError vosError) {
        return mVos.des3CBCEncrypt(key, iv, slice(data, 0, length), modeFor(iv), vosError);
    }

    @Override
    public byte[] des3CBCDecrypt(byte[] key, byte[] iv, byte[] data, int length, VosError vosError) {
        return mVos.des3CBCDecrypt(key, iv, slice(data, 0, length), modeFor(iv), vosError);
    }

    @Override
    public byte[] des3CBCEncryptWithAlias(byte[] data, int length, byte[] iv, int vosAlias, VosError vosError) {
        return mVos.des3CBCEncryptWithAlias(slice(data, 0, length), vosAlias, iv, modeFor(iv), vosError);
    }

    @Override
    public byte[] des3CBCDecryptWithAlias(byte[] data, int length, byte[] iv, int vosAlias, VosError vosError) {
        return mVos.des3CBCDecryptWithAlias(slice(data, 0, length), vosAlias, iv, modeFor(iv), vosError);
    }

    /**
     * The natives take the same values in the same places under other names.
     */
    @Override
    public byte[] pbkdf2(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength, VosError vosError) {
        return mVos.pbkdf2(password, salt, iterationCount, derivedKeyLength, vosError);
    }

    @Override
    public byte[] kdfHmac(byte[] key, byte[] inputData, int outputLength, int iteration, VosError vosError) {
        return mVos.kdfHmac(key, inputData, outputLength, iteration, vosError);
    }

    @Override
    public byte[] kdfHmacWithAlias(int keyAlias, byte[] inputData, int outputLength, int iteration, VosError vosError) {
        return mVos.kdfHmacWithAlias(keyAlias, inputData, outputLength, iteration, vosError);
    }

    @Override
    public byte[] generateRandomBlock(int length, VosError vosError) {
        return mVos.generateRandomBlock(length, vosError);
    }

    private static int modeFor(byte[] iv) {
        return iv != null ? VosWrapper.CBC_MODE : VosWrapper.ECB_MODE;
    }

    private static int lengthFrom(byte[] data, int offset) {
        return data == null ? 0 : data.length - offset;
    }

    /**
     * The bytes from offset to offset + length, or data itself when that is all of it. Null stays
     * null; a range outside data throws IndexOutOfBoundsException.
     */
    private static byte[] slice(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length
                    + " outside data of " + data.length + " bytes");
        }
        if (offset == 0 && length == data.length) {
            return data;
        }
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }
}
