/*
 * Callback that receives two integer results when an asynchronous task finishes.
 */
package vkey.android.cordova;

public interface AsyncResponse {
    void processFinish(int output, int initSDK);
}
