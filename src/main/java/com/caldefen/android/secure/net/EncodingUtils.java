/*
 * Converts strings to US-ASCII bytes.
 */
package com.caldefen.android.secure.net;

import java.nio.charset.StandardCharsets;

final class EncodingUtils {

    private EncodingUtils() {
    }

    static byte[] getAsciiBytes(String data) {
        // Non-ASCII characters become '?' replacement bytes.
        return data.getBytes(StandardCharsets.US_ASCII);
    }
}
