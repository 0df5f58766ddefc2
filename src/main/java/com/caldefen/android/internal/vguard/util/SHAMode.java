/*
 * Maps two hash choices to their standard Java algorithm names, which toString returns in a form
 * MessageDigest.getInstance accepts.
 */
package com.caldefen.android.internal.vguard.util;

public enum SHAMode {

    SHA1("SHA-1"),

    SHA256("SHA-256");

    private final String currentMode;

    private SHAMode(String currentMode) {
        this.currentMode = currentMode;
    }

    @Override
    public String toString() {
        return this.currentMode;
    }
}
