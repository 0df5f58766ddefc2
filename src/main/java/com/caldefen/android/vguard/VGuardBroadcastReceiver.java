/*
 * Listens for broadcast intents and acts on only one of them: when the action equals
 * ACTION_FINISH, the activity given at construction is sent to the back of its task and then
 * finished. Every other action is ignored. The other public constants are action names and extra
 * keys that other code can use when sending or filtering broadcasts. This class reads none of them
 * besides ACTION_FINISH.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VGuardBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "VGuardBroadcastReceiver";

    /**
     * Set once by the constructor and kept for the receiver's lifetime. If it is null, the finish
     * action does nothing.
     */
    private Activity mActivity;

    public static final String ACTION_SIGNATURE = "vkey.android.vguard.SIGNATURE";
    public static final String IS_ENCRYPT = "vkey.android.vguard.IS_ENCRYPT";
    public static final String ACTION_SIGNATURE_RESULT = "vkey.android.vguard.SIGNATURE_RESULT";
    public static final String ACTION_FINISH = "vkey.android.vguard.Finish";
    public static final String VGUARD_DISABLED_APP_EXPIRED = "disabledAppExpired";

    public static final String VGUARD_MESSAGE = "vkey.android.vguard.message";
    public static final String VGUARD_ALERT_TITLE = "alertTitle";
    public static final String VGUARD_ALERT_MESSAGE = "alertMessage";

    public static final String VGUARD_STATUS = "vkey.android.vguard.status";

    public static final String VGUARD_HANDLE_THREAT_POLICY = "vkey.android.vguard.VGUARD_HANDLE_THREAT_POLICY";

    public static final String VGUARD_STOP_OVERLAY_SERVICE = "vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE";

    public static final String VGUARD_OVERLAY_DETECTED = "vkey.android.vguard.VGUARD_OVERLAY_DETECTED";

    public static final String VGUARD_OVERLAY_DETECTED_DISABLE = "vkey.android.vguard.VGUARD_OVERLAY_DETECTED_DISABLE";
    public static final String VGUARD_SSL_ERROR_DETECTED = "vkey.android.vguard.VGUARD_SSL_ERROR_DETECTED";

    public static final String VGUARD_HIGHEST_THREAT_POLICY = "highest_policy";

    public static final String VGUARD_VIRTUAL_SPACE_DETECTED = "vkey.android.vguard.VGUARD_VIRTUAL_SPACE_DETECTED";

    public static final String VGUARD_SEND_TROUBLESHOOTING_LOGS = "vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS";

    public static final String VGUARD_INIT_STATUS = "vkey.android.vguard.init_status";

    public static final String SCAN_COMPLETE_RESULT = "vkey.android.vguard.SCAN_COMPLETE_RESULT";
    public static final String APP_CHECK_COMPLETE = "vkey.android.vguard.APP_CHECK_COMPLETE";
    public static final String ACTION_SCAN_COMPLETE = "vkey.android.vguard.SCAN_COMPLETE";
    public static final String VOS_READY = "vkey.android.vguard.VOS_READY";

    /**
     * Constructor of VGuardBroadcastReceiver
     * @param activity The activity that is moved to the back and finished on {@link #ACTION_FINISH}.
     */
    public VGuardBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling equals on the constant rather than on the action means an intent with a null
        // action gives false instead of throwing.
        if (ACTION_FINISH.equals(intent.getAction())) {
            if(mActivity != null)
            {
                // Passing true moves the whole task back even when this activity is not the task's
                // root. Finish then removes the activity itself, in that order.
                mActivity.moveTaskToBack(true);
                mActivity.finish();
            }
        }
    }
}
