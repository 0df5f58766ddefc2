/*
 * Wraps AES-CBC from TomCrypt and Android Base64 behind static methods that are all synchronized
 * on the class, so calls run one at a time. newEncrypt draws a fresh 16-byte IV and prepends it to
 * the ciphertext, and newDecrypt splits that layout apart again. The "2" variants both pass a new
 * zero-filled 16-byte array as the IV and add no prefix, so data from one pair cannot be read by
 * the other.
 */
package com.caldefen.android.internal.vguard.util;

import android.util.Base64;

import com.caldefen.crypto.TomCrypt;

import java.security.SecureRandom;

public class SimpleCryptoUtil {

	private SimpleCryptoUtil() {
	}


	/**
	 * Base64-encodes the given bytes and returns the trimmed, interned string.
	 * 
	 * @see Base64#encode(byte[], int)
	 */
	public synchronized static String encodeBase64(byte[] toEncode) {
		// Flag 0 is Base64.DEFAULT, which breaks long output into lines and ends it with a
		// newline. trim removes only the outer whitespace, not interior line breaks.
		byte[] encoded = Base64.encode(toEncode, 0);

		return (new String(encoded)).trim().intern();
	}

	public synchronized static byte[] decodeBase64(byte[] str) {
		// Flag 0 is Base64.DEFAULT, which accepts the line-broken output of encodeBase64.
		return Base64.decode(str, 0);
	}

	private synchronized static byte[] generateIV() {
		PRNGFixes.apply();
		SecureRandom secRand = new SecureRandom();

		// 16 bytes, the AES block size that CBC needs for its IV.
		byte[] iv = new byte[16];

		secRand.nextBytes(iv);

		return iv;
	}

	// Output is the random IV followed by the ciphertext
	public synchronized static byte[] newEncrypt(final byte[] plainText, final byte[] encryptionKey) {
		// A null input gives an empty array instead of an exception.
		if (plainText == null || encryptionKey == null) {
			return new byte[0];
		}

		final byte[] iv = generateIV();

		final byte[] encrypted = TomCrypt.aesCBCEncrypt(plainText, encryptionKey, iv);

		final int sizeIV = iv.length;
		// The total length is 16 plus the ciphertext length, with the IV in bytes 0 to 15.
		final byte[] combined = new byte[sizeIV + encrypted.length];

		System.arraycopy(iv, 0, combined, 0, sizeIV);
		System.arraycopy(encrypted, 0, combined, sizeIV, encrypted.length);

		return combined;
	}

	// Expects the IV in the first 16 bytes of the input
	public synchronized static byte[] newDecrypt(final byte[] cipherText, final byte[] encryptionKey) {
		// A null, empty or keyless call returns an empty array.
		if (cipherText == null || cipherText.length <= 0 || encryptionKey == null) {
			return new byte[0];
		}

		byte[] iv = new byte[16];

		// The input must hold at least the 16 IV bytes. A shorter non-empty array makes this size
		// negative, and the allocation throws NegativeArraySizeException.
		byte[] cipher = new byte[cipherText.length - iv.length];

		System.arraycopy(cipherText, 0, iv, 0, iv.length);
		System.arraycopy(cipherText, iv.length, cipher, 0, cipher.length);

		byte[] decrytedText = TomCrypt.aesCBCDecrypt(cipher, encryptionKey, iv);

		return decrytedText;
	}

	public synchronized static byte[] newEncrypt2(final byte[] plainText, final byte[] encryptionKey) {
		if (plainText == null || encryptionKey == null) {
			return new byte[0];
		}

		final byte[] iv = new byte[16];

		// No IV is stored with the output, so newDecrypt2 must rebuild the same zero-filled IV.
		final byte[] encrypted = TomCrypt.aesCBCEncrypt(plainText, encryptionKey, iv);

		return encrypted;
	}

	public synchronized static byte[] newDecrypt2(final byte[] cipherText, final byte[] encryptionKey) {
		if (cipherText == null || cipherText.length <= 0 || encryptionKey == null) {
			return new byte[0];
		}

		// Zero-filled like the IV in newEncrypt2, which is the only reason decryption matches.
		byte[] iv = new byte[16];

		byte[] decrytedText = TomCrypt.aesCBCDecrypt(cipherText, encryptionKey, iv);

		return decrytedText;
	}

}
