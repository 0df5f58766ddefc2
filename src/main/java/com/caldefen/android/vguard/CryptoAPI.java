/*
 * Declares cryptographic operations: HMAC, AES, RSA signing, verifying and encryption, SHA
 * digests, triple DES, key derivation and random bytes. Most methods return their output as a byte
 * array and take a VosError last. The alias variants take an int alias in place of the raw key
 * bytes their plain counterparts take. AES also comes in two forms: one-shot calls that take key
 * and IV, and update calls that take only an int handle of the kind aesInit returns.
 */
package com.caldefen.android.vguard;

import vkey.android.vos.VosError;

public interface CryptoAPI {

    //hmac
    byte[] hmacSha1(byte[] key, byte[] data, int length, VosError vosError);
    byte[] hmacSha256(byte[] key, byte[] data, int length, VosError vosError);

    //hmac-wrapped
    byte[] hmacSha1WithAlias(byte[] data, int length, int hmacAlias, VosError vosError);
    byte[] hmacSha256WithAlias(byte[] data, int length, int hmacAlias, VosError vosError);

    //aes
    int aesInit(byte[] key, byte[] iv, boolean clear);
    /**
     * Takes no key or IV of its own, only data and the int handle.
     */
    byte[] aesEncryptUpdate(byte[] data, int aesHandle, VosError vosError);
    byte[] aesDecryptUpdate(byte[] data, int aesHandle, VosError vosError);

    byte[] aesEncrypt(byte[] key, byte[] iv, byte[] data, int offset, int length, VosError vosError);
    byte[] aesDecrypt(byte[] key, byte[] iv, byte[] data, int offset, int length, VosError vosError);

    //aes-wrapped
    int aesInitWithAlias(int aesKeyAlias, byte[] iv, boolean clear);
    byte[] aesEncryptWithAlias(byte[] data, int aesKeyAlias, byte[] iv, int offset, int length, VosError vosError);
    byte[] aesDecryptWithAlias(byte[] data, int aesKeyAlias, byte[] iv, int offset, int length, VosError vosError);

    //rsa
    byte[] rsaSha1SignWithAlias(byte[] data, int keyAlias, VosError vosError);
    byte[] rsaSha256SignWithAlias(byte[] data, int keyAlias, VosError vosError);
    /**
     * The verify methods return an int and take no VosError, unlike the signing calls above.
     */
    int rsaSha1VerifyWithAlias(byte[] data, byte[] signature, int keyAlias);
    int rsaSha256VerifyWithAlias(byte[] data, byte[] signature, int keyAlias);
    byte[] rsaPubKeyEncryptWithAlias(byte[] data, int keyAlias, VosError vosError);
    byte[] rsaPrivKeyDecryptWithAlias(byte[] data, int keyAlias, VosError vosError);

    /**
     * Takes both a byte array and an int alias for the key, and an offset into data but no length.
     */
    byte[] rsaOAEPEncryptWithAlias(byte[] data, int offset, byte[] pubKeyAlias, int keyAlias, VosError vosError);

    byte[] rsaOAEPDecryptWithAlias(byte[] data, int offset, byte[] privKeyAlias, int keyAlias, VosError vosError);

    //other util
    byte[] sha1(byte[] data, int length, VosError vosError);
    byte[] sha256(byte[] data, int length, VosError vosError);
    /**
     * The chunked variants take the input as an array of byte arrays and no length.
     */
    byte[] sha1WithChunkedInputs(byte[][] data, VosError vosError);
    byte[] sha256WithChunkedInputs(byte[][] chunks, VosError vosError);
    byte[] des3CBCEncrypt(byte[] key, byte[] iv, byte[] data, int length, VosError vosError);
    byte[] des3CBCDecrypt(byte[] key, byte[] iv, byte[] data, int length, VosError vosError);
    byte[] des3CBCEncryptWithAlias(byte[] data, int length, byte[] iv, int vosAlias, VosError vosError);
    byte[] des3CBCDecryptWithAlias(byte[] data, int length, byte[] iv, int vosAlias, VosError vosError);
    /**
     * Unlike the kdfHmac calls below, takes a salt and an explicit derived-key length.
     */
    byte[] pbkdf2(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength, VosError vosError);
    byte[] kdfHmac(byte[] key, byte[] inputData, int outputLength, int iteration, VosError vosError);
    byte[] kdfHmacWithAlias(int keyAlias, byte[] inputData, int outputLength, int iteration, VosError vosError);
    byte[] generateRandomBlock(int length, VosError vosError);
}
