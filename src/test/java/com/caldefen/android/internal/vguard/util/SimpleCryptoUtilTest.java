/*
 * Checks the two ciphers of SimpleCryptoUtil with a 32-byte key. newEncrypt/newDecrypt put a fresh
 * IV in front of the cipher text and survive a Base64 round trip. newEncrypt2/newDecrypt2 are
 * deterministic, and they raise IllegalArgumentException when decrypting with a wrong key or a
 * truncated buffer.
 */
package com.caldefen.android.internal.vguard.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleCryptoUtilTest {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTHER_KEY = "fedcba9876543210fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
    /**
     * 30 bytes, so PKCS#7 padding fills it to 32, two 16-byte blocks; with the 16-byte IV that
     * gives the 48 checked below.
     */
    private static final byte[] PLAIN = "customer data, 30 bytes long!!".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void randomIvRoundTripThroughTomCrypt() {
        byte[] sealed = SimpleCryptoUtil.newEncrypt(PLAIN, KEY);
        assertEquals(16 + 32, sealed.length); // IV, then PKCS#7-padded blocks
        // Two encryptions of the same input differ, which shows a new IV is drawn on each call.
        assertFalse(Arrays.equals(sealed, SimpleCryptoUtil.newEncrypt(PLAIN, KEY)));
        // through Base64 as the log database and the secure preferences store it
        byte[] stored = SimpleCryptoUtil.decodeBase64(SimpleCryptoUtil.encodeBase64(sealed).getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(PLAIN, SimpleCryptoUtil.newDecrypt(stored, KEY));
        assertEquals(0, SimpleCryptoUtil.newEncrypt(PLAIN, null).length); // no customer key yet
    }

    @Test
    public void zeroIvRoundTripAndBadPaddingIsAnError() {
        byte[] sealed = SimpleCryptoUtil.newEncrypt2(PLAIN, KEY);
        // The same input and key give the same bytes each time, so no random IV is mixed in.
        assertArrayEquals(sealed, SimpleCryptoUtil.newEncrypt2(PLAIN, KEY));
        assertArrayEquals(PLAIN, SimpleCryptoUtil.newDecrypt2(sealed, KEY));
        // A wrong key must not quietly yield some other plaintext; it must raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SimpleCryptoUtil.newDecrypt2(sealed, OTHER_KEY));
        // One byte short, the input no longer ends on a cipher block boundary, and this must raise
        // the same error.
        assertThrows(IllegalArgumentException.class,
                () -> SimpleCryptoUtil.newDecrypt2(Arrays.copyOf(sealed, sealed.length - 1), KEY));
    }
}
