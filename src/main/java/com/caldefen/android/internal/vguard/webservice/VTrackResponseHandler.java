/*
 * Receives each VTrack answer body as a string, one callback per kind of answer.
 */
package com.caldefen.android.internal.vguard.webservice;

import com.caldefen.android.vguard.VGException;

/**
 * Receives the bodies of the VTrack server's answers.
 */
public interface VTrackResponseHandler {

    void onProfileResponse(String response);

    void onApplicationResponse(String response);

    void onStacktraceResponse(String response);

    void onFirmwareResponse(String response);

    /**
     * The only callback allowed to throw a VGException back to its caller.
     */
    void onSignatureResponse(String response) throws VGException;

    void onThreatReportResponse(String response);
}
