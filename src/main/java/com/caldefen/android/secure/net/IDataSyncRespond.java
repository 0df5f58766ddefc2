package com.caldefen.android.secure.net;

/**
 * Called by VTrackWebService.postDataSyncCheck for each data set the threat-intelligence server
 * asks the client to send again.
 */
public interface IDataSyncRespond {

    void onRequestAppInfoSync();

    void onRequestDeviceInfoSync();

    /**
     * @param fullList 1 to send every stored threat, 0 to send only the unsynchronised ones
     */
    void onRequestThreatInfoSync(int fullList);
}
