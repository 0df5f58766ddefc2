/*
 * Applies a threat-response profile to the threats a scan found. It first reads the profile JSON:
 * its messages, a disable duration, and a map from threat class to policy level. It then picks the
 * largest level among the detected classes. Levels 1 and 4 show an alert. Levels 2 and 3 broadcast
 * a lock with a quit or disable message. Level 3 also stores a start time and message in secure
 * preferences, so later calls keep the app disabled until the duration has passed. Every
 * non-disabled run ends in a local status broadcast, plus either a queued dialog or, when the host
 * handles the policy, a forced quit for levels 2 and 3.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.TemplateEngine;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Responder {

    /**
     * Secure-preference key for the disable start time in milliseconds, stored as a decimal
     * string; written for level 3 and removed by respond once the disable has expired.
     */
    public static final String VGUARD_DISABLED_SCREEN_START_TIME = "vguard.disabled_screen.start_time";
    /**
     * Key for the formatted disable message, which isAppDisabled reads back to show the same text
     * again while the disable lasts.
     */
    public static final String VGUARD_DISABLED_SCREEN_MSG = "vguard.disabled_screen.msg";
    /**
     * Action and extra key that VGDialogActivity uses to report the dialog mode back.
     */
    public static final String PROFILE_THREAT_RESPONSE = "vkey.android.vguard.PROFILE_THREAT_RESPONSE";
    /**
     * Action and boolean extra key broadcast by lockVos.
     */
    public static final String LOCK_VOS = "vkey.android.vguard.LOCK_VOS";

    private static final String TAG = "ResponderImp";

    private final SecurePreferences mSecurePrefs;
    /**
     * Maps a threat class string (the profile's integer threatValue as text) to its policy level.
     * Only loadProfileValues fills it and nothing clears it, so entries from an earlier profile
     * stay until the same key is written again.
     */
    private final Map<String, Integer> mThreatResponseMap;

    private String mMsgDisable = "";
    private String mMsgQuit = "";
    private String mMsgAlert = "";
    private String mMsgBlockNetwork = "";

    /**
     * Disable duration in seconds from the profile's disableTime, 0 when absent; multiplied by
     * 1000 wherever it is compared with millisecond times.
     */
    private int mTimer;

    private final Context mCtx;
    /**
     * Level chosen by the last respond call, 0 when no detected class has a positive mapped level.
     */
    private int highestResponse = 0;

    /**
     * Non-null only while an auto quit is pending, so autoQuitApp never schedules a second one on
     * top of it.
     */
    private java.util.Timer quitTimer;

    public Responder(final Context ctx) {
        mCtx = ctx;
        mSecurePrefs = SecurePreferences.getInstance(ctx);
        mThreatResponseMap = new HashMap<>();
    }

    /**
     * Returns true when the app is disabled, either by an earlier disable that has not expired or
     * by a level 3 response now. In the first case nothing below runs, since isAppDisabled has
     * already reported it. A null profile returns false. detectedThreats must be non-null when the
     * app is not disabled, because it is iterated.
     */
    public boolean respond(final JSONObject jProfile, final List<Threat> detectedThreats) {
        Log.d(TAG, "respond");

        if (jProfile == null) {
            Log.d(TAG, "profile is null");
            return false;
        }

        // isAppDisabled also loads the profile into the message fields, mTimer and the response
        // map, so it has to run before any of them is read.
        boolean isDisabled = isAppDisabled(jProfile);
        long disabledAppTime = 0L;

        if (!isDisabled) {
            // Removing both keys ends an expired disable, so the next isAppDisabled reads a start
            // time of 0.
            mSecurePrefs.remove(VGUARD_DISABLED_SCREEN_START_TIME);
            mSecurePrefs.remove(VGUARD_DISABLED_SCREEN_MSG);

            final Map<String, List<String>> uniqueThreatClass = getUniqueThreatClasses(detectedThreats);

            Config.dbHandler.addLog(null, "Unique Threat Classes: " + uniqueThreatClass, false);

            // get the highest policy value
            highestResponse = getHighestResponse(mThreatResponseMap, uniqueThreatClass.keySet());

            Config.dbHandler.addLog(null, "Threat Response Map: " + mThreatResponseMap, false);
            Config.dbHandler.addLog(null, "HighestResponse = " + highestResponse, false);

            // Lists only classes with a positive level, each preceded by a line break tag. For
            // example, class "1" at level 2 and class "5" at level 0 give one "<br/>" followed by
            // the name of class 1.
            final StringBuffer threatClasses = new StringBuffer();
            for (String threatClass : uniqueThreatClass.keySet()) {
                Integer response = mThreatResponseMap.get(threatClass);
                if (response != null && response > 0) {
                    threatClasses.append("<br/>");
                    threatClasses.append(Threat.getThreatName(threatClass));
                }
            }

            // we set the threat classe to be shown in the dialog
            List<NameValuePair> data = new ArrayList<>();
            // Profile messages can contain the ${threats} placeholder, which TemplateEngine
            // replaces with the list above.
            data.add(new BasicNameValuePair("${threats}", threatClasses.toString()));

            Config.dbHandler.addLog(null, "Data " + data, false);

            String titleThreat = "";
            String msgThreat = "";

            // Dialog Response Handler
            VGDialogMessage message = null;
            // A level outside 1 to 4 leaves the message null and the title and text empty, but the
            // callback below still reports that level.
            if (highestResponse > 0) {
                switch (highestResponse) {
                    case 1:
                        // show alert msg
                        titleThreat = Config.titleAlert;
                        msgThreat = TemplateEngine.getInstance().format(mMsgAlert, data);

                        // Dialog mode 1 is a dismissible alert with an OK button.
                        message =   new VGDialogMessage(mCtx,
                                1,
                                Config.titleAlert,
                                msgThreat,
                                Config.btnOk);

                        break;

                    case 2:
                        // The lock broadcast goes out before the dialog is built, so it is sent
                        // even if the dialog is never shown.
                        lockVos();

                        // show quit alert msg
                        titleThreat = Config.titleQuit;
                        msgThreat = TemplateEngine.getInstance().format(mMsgQuit, data);

                        message =   new VGDialogMessage(mCtx,
                                2,
                                Config.titleQuit,
                                msgThreat,
                                Config.btnQuit);

                        break;

                    case 3:
                        lockVos();
                        // Setting isDisabled makes respond return true. The stored start time
                        // keeps isAppDisabled reporting the app as disabled for mTimer seconds:
                        // with mTimer 60 and a start time of T, it stays disabled until just after
                        // T + 60000 ms.
                        isDisabled = true;

                        disabledAppTime = System.currentTimeMillis();
                        mSecurePrefs.put(VGUARD_DISABLED_SCREEN_START_TIME, Long.toString(disabledAppTime));

                        // show disable msg alert msg
                        titleThreat = Config.titleDisable;
                        msgThreat = TemplateEngine.getInstance().format(mMsgDisable, data);
                        mSecurePrefs.put(VGUARD_DISABLED_SCREEN_MSG, msgThreat);

                        message =   new VGDialogMessage(mCtx,
                                3,
                                Config.titleDisable,
                                msgThreat,
                                Config.btnQuit);

                        break;

                    case 4:
                        // Level 4 only sets the network-block flag. It reuses alert mode 1 with
                        // the block-network message and does not lock.
                        Config.shoudlBlockNetwork = true;

                        // show alert msg
                        titleThreat = Config.titleAlert;
                        msgThreat = TemplateEngine.getInstance().format(mMsgBlockNetwork, data);

                        message =   new VGDialogMessage(mCtx,
                                1,
                                Config.titleAlert,
                                msgThreat,
                                Config.btnOk);
                        break;
                }
            }

            // Add Dialog message to queue
            if(Config.isVguardHandleThreatPolicy){
                // The message is queued even when it is null, that is, when no level applied.
                VGDialogManager.getInstance().setDialogMessage(message);
            }

            // Sent on every non-disabled run, including when no detected class matched the map.
            sendThreatCallback(detectedThreats, highestResponse, titleThreat, msgThreat, disabledAppTime);
        }

        return isDisabled;
    }

    /**
     * Schedules a single quit 5000 ms later on a background Timer thread. It broadcasts Finish,
     * cancels every scheduled job on API 21 and above, and finishes the visible activity's task,
     * or casts appCtx to Activity when no visible activity is held. Exceptions are only logged.
     * The finally block cancels and clears the timer so a later call can schedule another quit.
     */
    private void autoQuitApp(){
        if(quitTimer == null){
            quitTimer = new java.util.Timer("Quit Timer");
            quitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Config.dbHandler.addLog(Config.troubleshootingId, "run: Automatically quitting the app after 5 seconds.", false);

                    try {
                        if (Config.appCtx != null) {
                            LocalBroadcastManager.getInstance(Config.appCtx).sendBroadcast(new Intent("vkey.android.vguard.Finish"));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                JobScheduler mJobScheduler = (JobScheduler) Config.appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                mJobScheduler.cancelAll();
                            }

                            // The visible activity is held weakly and may already have been
                            // collected, hence the null check.
                            Activity visibleActivity = Config.weakVisibleActivity != null ? Config.weakVisibleActivity.get() : null;
                            if(visibleActivity != null){
                                visibleActivity.finishAffinity();
                            } else {
                                ((Activity)Config.appCtx).finishAffinity();
                            }

                        }
                    } catch (Exception e) {
                        Config.dbHandler.addLog(Config.troubleshootingId, "autoQuitApp error " + e.getMessage(), false);
                    } finally {
                        quitTimer.cancel();
                        quitTimer = null;
                    }
                }
            }, 5000);
        }
    }

    /**
     * Broadcasts the scan outcome on the local status action. disabledAppExpired is the absolute
     * millisecond time the disable ends: a start of 1000000 with mTimer 30 gives 1030000. It is 0
     * when no disable time is passed.
     */
    private void sendThreatCallback(List<Threat> detectedThreats, int highestResponse, String alertTitle, String alertMsg, long disabledAppTime) {
        long disabledAppExpired = 0;
        if (disabledAppTime > 0) {
            disabledAppExpired = disabledAppTime + mTimer * 1000L;
        }

        final ArrayList<BasicThreatInfo> sanitized = new ArrayList<>();
        // The HashSet drops threats that are equal under Threat's equals, so each one is reported
        // once.
        final Set<Threat> uniqueThreats = new HashSet<>(detectedThreats);
        if (!uniqueThreats.isEmpty()) {
            Config.dbHandler.addLog(Config.troubleshootingId, "Post v-os: scan complete(new), threats found", true);
            for (Threat t : uniqueThreats) {
                final BasicThreatInfo i = t.getBasicInfo();
                sanitized.add(i);
                DevLog.e("VGuard", i.getThreatInfo());
                DevLog.e("VGuard", i.getThreatName());
                DevLog.e("VGuard", Threat.getThreatName(i.getThreatClass()));
            }
        } else {
            Config.dbHandler.addLog(Config.troubleshootingId, "Post v-os: scan complete(new), no threats found", true);
        }

        try {
            Intent intent = new Intent("vkey.android.vguard.status");
            intent.putExtra("vkey.android.vguard.VGUARD_HANDLE_THREAT_POLICY", true);
            intent.putParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT", sanitized);
            intent.putExtra("highest_policy", highestResponse);
            intent.putExtra("alertTitle", alertTitle);
            intent.putExtra("alertMessage", alertMsg);
            intent.putExtra("disabledAppExpired", disabledAppExpired);
            LocalBroadcastManager.getInstance(Config.appCtx).sendBroadcast(intent);

            // immediately autoquit if it is not vguard handle dialog
            if(!Config.isVguardHandleThreatPolicy){
                // Without the SDK's own dialog, the host only receives the broadcast, so the quit
                // and disable levels force the app to close here.
                if(highestResponse == 2 || highestResponse == 3 )
                    autoQuitApp();
            }

            Config.dbHandler.addLog(Config.troubleshootingId, "Broadcast vkey.android.vguard.VGUARD_HANDLE_THREAT_POLICY", true);
        } catch (Exception e) {
            // A failed broadcast is only logged; respond still returns normally.
            Config.dbHandler.addLog(Config.troubleshootingId, "sendThreatCallback " + e.getMessage(), false);
        }
    }

    /**
     * msgDisable, msgQuit, msgAlert and behaviors are required. A missing one throws, leaving the
     * fields assigned before it updated and the later ones unchanged. msgBlkNetwork and
     * disableTime default to empty and 0.
     */
    private void loadProfileValues(final JSONObject jProfile) throws JSONException {
        Log.d(TAG, "loadProfileValues");

        mMsgDisable = jProfile.getString("msgDisable");
        mMsgQuit = jProfile.getString("msgQuit");
        mMsgAlert = jProfile.getString("msgAlert");
        if(jProfile.has("msgBlkNetwork")){
            mMsgBlockNetwork = jProfile.getString("msgBlkNetwork");
        } else {
            mMsgBlockNetwork = "";
        }

        if (jProfile.has("disableTime")) {
            mTimer = jProfile.getInt("disableTime");
        } else {
            mTimer = 0;
        }

        final JSONArray arrBehaviours = jProfile.getJSONArray("behaviors");

        for (int i = 0; i < arrBehaviours.length(); i++) {
            final JSONObject behaviour = arrBehaviours.getJSONObject(i);
            // Each behavior's integer threatValue is stored as a string so it can be looked up by
            // threat class strings. A repeated threatValue keeps the last policyValue.
            mThreatResponseMap.put(Integer.toString(behaviour.getInt("threatValue")), behaviour.getInt("policyValue"));
        }
    }

    /**
     * Groups package names by threat class; a class seen twice keeps both entries, duplicates
     * included. respond uses only the key set.
     */
    private Map<String, List<String>> getUniqueThreatClasses(final List<Threat> detectedThreats) {

        // we need to find the set of threat classes that we encountered in this device

        final Map<String, List<String>> uniqueThreatClass = new HashMap<>();
        for (Threat t : detectedThreats) {
            List<String> packages = uniqueThreatClass.get(t.getThreatClass());
            if (packages == null) {
                packages = new ArrayList<>();
                uniqueThreatClass.put(t.getThreatClass(), packages);
            }

            packages.add(t.getPackageName());
        }

        return uniqueThreatClass;
    }

    /**
     * Returns the largest mapped level among the given classes, or 0 when the set is empty or none
     * of its classes is in the map. For example, classes {"1","7"} with map {1=2, 3=3} give 2.
     */
    private int getHighestResponse(final Map<String, Integer> threatResponseMap, final Set<String> uniqueThreatClasses) {
        int threatClassHighestResponse = 0;
        final Iterator<String> itr =  uniqueThreatClasses.iterator();
        while (itr.hasNext()) {
            final String threatClass = itr.next();

            if (threatResponseMap.containsKey(threatClass)) {
                int threatClassResponse = threatResponseMap.get(threatClass);
                if (threatClassResponse > threatClassHighestResponse) {
                    threatClassHighestResponse = threatClassResponse;
                }
            }
        }

        return threatClassHighestResponse;
    }

    /**
     * Sends LOCK_VOS through the local broadcast manager of mCtx; levels 2 and 3 call it.
     */
    private void lockVos() {
        Intent LockVos = new Intent(LOCK_VOS);
        LockVos.putExtra(LOCK_VOS, true);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(LockVos);

        Config.dbHandler.addLog(Config.troubleshootingId, "Broadcast LOCK_VOS", true);
    }

    /**
     * Loads the profile, then treats the app as disabled while no more than mTimer seconds have
     * passed since the stored start time. A missing start time counts as 0, which makes the
     * elapsed time the full clock value. While disabled, the stored message is reported again,
     * either as a level 3 callback or as a dialog. JSON errors are only logged, so the previous
     * field values stay in use.
     */
    public boolean isAppDisabled(final JSONObject jProfile) {
        final double startTime = Utility.startWatch();

        Log.d(TAG, "isAppDisabled");
        try {
            loadProfileValues(jProfile);
        } catch (JSONException e) {
            Log.e(TAG, TAG, e);
        }

        final String s = mSecurePrefs.get(VGUARD_DISABLED_SCREEN_START_TIME);
        final long disabledScreenStartTime = Long.valueOf(s != null ? mSecurePrefs.get(VGUARD_DISABLED_SCREEN_START_TIME) : "0");

        final String disableMsg = mSecurePrefs.get(VGUARD_DISABLED_SCREEN_MSG);

        boolean result;
        // Example: start 1000000 and mTimer 60 give a limit of 60000 ms. At 1050000 the elapsed
        // 50000 is not above the limit, so the app is still disabled. At 1060001 the elapsed 60001
        // is above it, so the app is enabled again.
        if ((System.currentTimeMillis() - disabledScreenStartTime) > mTimer * 1000L) {
            Log.i(TAG, "isAppDisabled: false");
            result = false;

        } else {

            Log.e(TAG, "isAppDisabled: true");
            if(!Config.isVguardHandleThreatPolicy){
                // Passing the stored start time as disabledAppTime makes the reported expiry the
                // same as when the disable first began.
                sendThreatCallback(new ArrayList<>(), 3, Config.titleDisable, disableMsg.intern(), disabledScreenStartTime);
            } else {
                VGDialogMessage message =   new VGDialogMessage(mCtx,
                        3,
                        Config.titleDisable,
                        disableMsg.intern(),
                        Config.btnQuit);

                VGDialogManager.getInstance().setDialogMessage(message);
                VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
            }

            result = true;
        }

        Utility.stopWatch(startTime, "check app disabled duration; ");
        return result;
    }

    public int getHighestResponse() {
        return highestResponse;
    }

    public void setHighestResponse(int highestResponse) {
        this.highestResponse = highestResponse;
    }
}
