package com.caldefen.android.vtap.troubleshoot;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.caldefen.android.vtap.db.VTapDBHandler;
import com.caldefen.android.vtap.utility.VTapUtility;

/**
 * Singleton class that is responsible for writing troubleshoot logs to the SQLiteDatabase.
 *
 */
public class VTapTroubleShootHandler {
    private static final String TAG = "vtapSDK.V-OS.debug:" + VTapTroubleShootHandler.class.getName();
    private static VTapTroubleShootHandler vTapTroubleShootHandlerInstance;

    private static String sdkVersion;
    private Context context;
    /**
     * Read once, when the singleton is created.
     */
    private String osVersion = Build.VERSION.RELEASE;

    /**
     * returns an instance of the troubleshoot handler object
     *
     * @param ctx context
     * @return troubleshoot instance
     */
    public static VTapTroubleShootHandler getInstance(Context ctx) {
        // The instance is created once, but every call replaces its context. Later writes use the
        // context from the most recent caller.
        if (vTapTroubleShootHandlerInstance == null) {
            vTapTroubleShootHandlerInstance = new VTapTroubleShootHandler();
        }
        vTapTroubleShootHandlerInstance.context = ctx.getApplicationContext();

        // add sdk version
        sdkVersion = "4.9.0(abf93b63)";

        return vTapTroubleShootHandlerInstance;
    }

    private VTapTroubleShootHandler() {
    }

    /**
     * Add enviromental information to the database
     *
     * @param envLog env log
     */
    public void addEnvLog(String envLog) {
        // Each call opens its own database handler and closes it before returning. No connection
        // is held between calls.
        VTapDBHandler vTapDBHandler = new VTapDBHandler(context);
        vTapDBHandler.addEnv(envLog);
        vTapDBHandler.close();
    }

    /**
     * Add trace log into database
     *
     * @param log     message
     * @param encrypt whether the log is stored encrypted
     */
    public void addTraceLog(String log, boolean encrypt) {
        // Logs not stored encrypted are also written to logcat in plain text.
        if (!encrypt) {
            Log.d(TAG, "vtapSDK.V-OS.debug:" + log);
        }
        VTapDBHandler vTapDBHandler = new VTapDBHandler(context);
        vTapDBHandler.addLog(new VTapTroubleShoot(osVersion, sdkVersion, log, VTapUtility.getCurrentTimeStamp()), encrypt);
        vTapDBHandler.close();
    }

    /**
     * prune main logs according to specified logging settings
     */
    public void pruneMainLogs() {
        VTapDBHandler vTapDBHandler = new VTapDBHandler(context);
        vTapDBHandler.pruneMainLogs();
        vTapDBHandler.close();
    }

    /**
     * prune sublogs according to specified logging setting
     */
    public void pruneSubLogs() {
        VTapDBHandler vTapDBHandler = new VTapDBHandler(context);
        vTapDBHandler.pruneSubLogs();
        vTapDBHandler.close();
    }
}
