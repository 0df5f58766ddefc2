package com.caldefen.android.internal.vguard.webservice;

/**
 * Receives the answers of the threat intelligence server's cuckoo filter signature (CFS) and
 * customer exception list calls.
 */
public interface ThreatIntelligenceResponseHandler {

    void onDownloadCucKooFilterSignatureResponse(String response);

    void onDownloadCustomerExceptionListResponse(String response);

    void onUpdateCheckCFSExceptionListLResponse(String response);

    /**
     * @param message the endpoint and the status code or error message
     */
    void onCuckooFilterAPIsFailed(String message);
}
