/*
 * Picks a trust manager by API level and raises the SSL mismatch alert that both trust managers
 * send their failures through. getStrictTrustManager returns ExtendedStrictTrustManager on Android
 * 7.0 (API 24) and later, and StrictTrustManager otherwise. The host-taking variant is the one
 * that turns pinning on for that host. showAlert may queue a dialog, then broadcasts the error
 * locally, logs the outcome, and always throws the exception it was given.
 */
package com.caldefen.android.secure.net.trustmanager;

import android.content.Intent;
import android.os.Build;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGDialogMessage;

import java.security.cert.CertificateException;

import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class StrictTrustManagerProvider {

    private static final String TAG = "com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider";

    private StrictTrustManagerProvider() {}

    public static X509TrustManager getStrictTrustManager() {
        // VERSION_CODES.N is API level 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "Version is >= 7. Returning Extended X509 Trust Manager");
            return new ExtendedStrictTrustManager();
        }
        Log.d(TAG,"Version is < 7. Returning X509 Trust Manager");
        return new StrictTrustManager();
    }

    /**
     * The argument is passed on as one host name and used as a single lookup key.
     */
    public static X509TrustManager getStrictTrustManager(String hosts) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "Version is >= 7. Returning Extended X509 Trust Manager");
            return new ExtendedStrictTrustManager(hosts);
        }
        Log.d(TAG,"Version is < 7. Returning X509 Trust Manager");
        return new StrictTrustManager(hosts);
    }

    /** Shows the SSL mismatch dialog, broadcasts the error and rethrows the given exception. */
    public static void showAlert(CertificateException exception) throws CertificateException {

        // The bypass flag suppresses only the dialog; the broadcast and the throw still happen.
        if(!Config.isSslLAlertBypass) {
            VGDialogMessage dialogMessage =
                    new VGDialogMessage(Config.appCtx, 1, Config.titleSslMismatch, Config.msgProtectedSSLMismatch, Config.btnOk);
            VGDialogManager.getInstance().setDialogMessage(dialogMessage);
            VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
        }
        try {
            JSONObject jo = new JSONObject();

            // The local broadcast carries an error flag plus a JSON string with alertTitle and
            // alertMessage taken from Config.
            Intent intent = new Intent("vkey.android.vguard.status");
            intent.putExtra("vkey.android.vguard.VGUARD_SSL_ERROR_DETECTED", true);
            jo.put("alertTitle", Config.titleSslMismatch);
            jo.put("alertMessage", Config.msgProtectedSSLMismatch);
            intent.putExtra("vkey.android.vguard.message", jo.toString());
            LocalBroadcastManager.getInstance(Config.appCtx).sendBroadcast(intent);
            // Records the sent broadcast's action in the troubleshooting log, marked true.
            Config.dbHandler.addLog(Config.troubleshootingId, "Broadcast " + intent.getAction(), true);
        } catch (Exception ex) {
            // Any failure while building or sending the broadcast is logged as false and
            // swallowed, so the throw below still runs.
            Config.dbHandler.addLog(Config.troubleshootingId, "showAlert " + ex.getMessage(), false);
        }

        // Reached on every call, so callers of showAlert always fail with the original exception.
        throw  exception;
    }
}
