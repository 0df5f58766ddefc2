/*
 * Holds the error codes as string constants grouped by ranges of ten: 2000x firmware, 2001x
 * profile, 2002x signature, 2003x license and trusted storage, 2004x native library, 2005x
 * emulator and permissions, 20080 memory. Because they are strings, they must be compared with
 * equals, not numerically.
 */
package com.caldefen.android.vguard;

public class VGuardErrorCodes {
    public static final String ERROR_FIRMWARE_MISSING = "20000";
    public static final String ERROR_FIRMWARE_CORRUPTED = "20001";
    public static final String ERROR_PROFILE_MISSING = "20010";
    public static final String ERROR_PROFILE_CORRUPTED = "20011";
    public static final String ERROR_PROFILE_DECRYPTION = "20012";
    public static final String ERROR_SIGNATURE_MISSING = "20020";
    public static final String ERROR_SIGNATURE_CORRUPTED = "20021";
    public static final String ERROR_SIGNATURE_DECRYPTION = "20022";
    public static final String ERROR_SIGNATURE_INVALID = "20023";
    public static final String ERROR_LICENSE_MISSING = "20030";
    public static final String ERROR_LICENSE_CORRUPTED = "20031";
    public static final String ERROR_LICENSE_SIGNER_CERT_MISMATCH = "20032";
    public static final String ERROR_LICENSE_PACKAGE_NAME_MISMATCH = "20033";
    public static final String ERROR_LICENSE_VERIFICATION = "20034";

    public static final String ERROR_NATIVE_LIBRARY_MISSING = "20040";

    public static final String ERROR_NATIVE_LIBRARY_UNSATISFIED_LINK = "20041";

    /**
     * Declaration order carries no meaning. 20051 appears here before 20035 and 20050 below, and
     * only each string value identifies a code.
     */
    public static final String ERROR_REQUIRED_PERMISSIONS_NOT_FOUND = "20051";

    /** Vos Trust Storage Failed */
    public static final String ERROR_VOS_TRUST_STORAGE_FAILED = "20035";

    /**
     * Shares the 2005x range with the permissions code above, even though it is declared apart
     * from it.
     */
    public static final String ERROR_EMULATOR_DETECTED = "20050";

    public static final String ERROR_OUT_OF_MEMORY = "20080";
}
