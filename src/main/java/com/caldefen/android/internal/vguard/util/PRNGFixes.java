package com.caldefen.android.internal.vguard.util;

import android.os.Build;

/**
 * Guards against the SecureRandom seeding flaw of Android 4.1 to 4.3 (API 16-18), whose
 * OpenSSL-backed PRNG could hand the same output to forked processes.
 */
public final class PRNGFixes {
    private PRNGFixes() {
    }

    /**
     * The SDK needs API 21 or later, where the platform PRNG seeds itself from /dev/urandom, so
     * there is nothing to install; on an affected platform it refuses to generate key material.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new SecurityException("SecureRandom of API " + Build.VERSION.SDK_INT + " is not safe");
        }
    }
}
