package com.caldefen.android.vguard;

/**
 * Checked exception of V-Guard. Its message is the error code (e.g. "20051") that is broadcast to
 * the host and compared by callers.
 */
public class VGException extends Exception {

    private static final long serialVersionUID = 1L;

    public VGException(String code) {
        super(code);
    }

    /**
     * Keeps the cause's own message, so a cause thrown with a code (e.g. "20023") reaches the host
     * as that code and not as "java.lang.Exception: 20023".
     */
    public VGException(Exception cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
