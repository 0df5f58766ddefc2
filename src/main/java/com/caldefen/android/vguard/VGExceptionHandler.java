package com.caldefen.android.vguard;

/**
 * Receives the exceptions of V-Guard on the main thread. The message of a {@link VGException} is
 * its error code.
 */
public interface VGExceptionHandler {

    void handleException(Exception e);
}
