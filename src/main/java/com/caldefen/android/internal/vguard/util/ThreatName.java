package com.caldefen.android.internal.vguard.util;

/**
 * Names of the threat intelligence threats (class 6000) on installed packages.
 */
public enum ThreatName {
    /** flagged by the cuckoo filter signature */
    CFO,
    /** flagged by the cuckoo filter, but on the customer whitelist */
    CWL,
    /** on the customer blacklist */
    CBL
}
