package com.caldefen.android.vguard;

/**
 * The files V-Guard updates over the air. Each has its own update-check timer.
 */
public enum OTAUpdateCheck {
    FIRMWARE,
    SIGNATURE,
    PROFILE
}
