/*
 * Sets up and drives a protected runtime and its trusted applications (TAs) for OTP and PKI tokens
 * on behalf of the host app. setupVTap clears the flags, reads the server URLs and creates the
 * VGuard instance, and registers a local broadcast receiver that waits for both the profile-loaded
 * and VOS-ready broadcasts. Once both arrive, the receiver sets the trusted time server, loads the
 * default tokens through setupVTapTA and broadcasts a setup status; if VGuard fails first,
 * handleException broadcasts a status instead. The token, PIN and PKI methods each borrow a VM
 * handle from LoadTaWrapper, pick the OTP or PKI TA through getTokenType, release the handle and
 * turn TA codes into SDK codes. Token lists, default tokens, certificate ids and provisioning
 * flags are kept in SecurePreferences, and the hosting activity must forward onResume, onPause and
 * onDestroy.
 */
package com.caldefen.android.vtap.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.vguard.ActivityLifecycleHook;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGExceptionHandler;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vguard.VGuardLifecycleHook;
import com.caldefen.android.vtap.PNSType;
import com.caldefen.android.vtap.VTapInterface;
import com.caldefen.android.vtap.VTapManager;
import com.caldefen.android.vtap.net.VTapServerRequestHandler;
import com.caldefen.android.vtap.pki.DistinguishedName;
import com.caldefen.android.vtap.pki.PKIRegistrationTracker;
import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;
import com.caldefen.android.vtap.troubleshoot.VosLogger;
import com.caldefen.android.vtap.utility.VTapConstants;
import com.caldefen.android.vtap.utility.VTapUtility;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import vkey.android.pki.pkiTAInterface;
import vkey.android.vos.VosError;
import vkey.android.vos.VosWrapper;
import vkey.android.vtap.LoadTaWrapper;
import vkey.android.vtap.vtapTAInterface;

/**
 * Implements VGExceptionHandler because setupVGuard registers this object with VGuard, so VGuard
 * failures arrive in handleException and become a setup status broadcast.
 */
public class ConfigurationManager implements VGExceptionHandler {

    /**
     * Tag for Android Log calls; CLASS_NAME below is the first column of every VosLogger entry and
     * is passed with its trailing spaces exactly as written.
     */
    private static final String TAG = "vtapSDK.V-OS.debug:" + ConfigurationManager.class.getName();
    private static final String CLASS_NAME = "ConfigurationManager    ";

    /**
     * Singleton created lazily by the first getInstance call; the static field keeps it, and the
     * same object serves every later caller.
     */
    private static ConfigurationManager configManagerInstance;
    /**
     * Shared logger, refreshed on every getInstance call so it follows the most recent context.
     */
    private static VosLogger mVosLogger = null;
    /**
     * Broadcast sent when the runtime is ready; together with PROFILE_LOADED_ACTION it gates the
     * completion of setup in the receiver.
     */
    private static final String VOS_READY_ACTION = "vkey.android.vguard.VOS_READY";
    private static final String PROFILE_LOADED_ACTION = "vkey.android.vguard.PROFILE_LOADED";
    /**
     * Action and int extra key that respondToCaller uses to deliver the final setup status code to
     * whoever listens locally.
     */
    private static final String VTAP_SETUP_ACTION = "vkey.android.vtap.VTAP_SETUP";
    private static final String VTAP_SETUP_STATUS = "vkey.android.vtap.VTAP_SETUP_STATUS";
    /**
     * Key of the long extra read from the VOS-ready broadcast; a negative value is handled as a
     * runtime failure.
     */
    private static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";

    /**
     * Replaced on each getInstance call, so every later TA, preference and log call uses the
     * context passed most recently.
     */
    private Context context;
    /**
     * Null until setupVGuard's factory call succeeds; every public method that uses it checks for
     * null first.
     */
    private VGuard vGuardMgr;
    private VGuardLifecycleHook hook;
    /**
     * Set when a troubleshooting-log broadcast arrives and cleared the next time setup completes,
     * which is when logs may be sent in the background.
     */
    private boolean hasCrashed = false;
    /**
     * Both readiness flags must be true before the receiver finishes setup; reset() clears them
     * for a new cycle.
     */
    private boolean vGuardProfileLoadedStatus = false;
    private boolean vGuardVosReadyStatus = false;
    /**
     * True only after a VOS-ready broadcast with return code -8; it picks 40207 rather than 40203
     * as the failure status.
     */
    private boolean trustStorageError = false;
    /**
     * vGuardStatus is set when setup completes and vTapTAStatus follows TA load and unload;
     * onDestroy unloads tokens only when both are true. reset() clears neither.
     */
    private boolean vGuardStatus;
    private boolean vTapTAStatus;
    /**
     * ISO and VA tags handed to the TA loader; loadToken and unloadToken overwrite both with the
     * token type's value, and loadTA and unLoadTA reuse whatever value was set last.
     */
    private int taIsoTag = 2;
    private int taVaTag = 2;
    /**
     * Guarantees at most one respondToCaller per setup cycle: each branch that responds first
     * checks this flag and then sets it.
     */
    private boolean setupVTapDone = false;
    /**
     * Start timestamps used only to log elapsed milliseconds for setup and for VGuard.
     */
    private long vtapStartTime;
    private long vguardStartTime;
    private LocalBroadcastManager localBroadcastMgr;
    private String vtapServerUrl;
    private String threatIntelUrl;

    /**
     * Checked when setup completes after a crash; when false, the crash flag is still cleared but
     * no logs are sent.
     */
    public boolean allowAutoSendingTroubleshootingLog = true; // default to allow autosending

    private ConfigurationManager() {
    }

    /**
     * Lazily creates the singleton, then rebinds context and logger on every call. For example, if
     * activity A calls first and activity B calls later, all later lifecycle, TA and preference
     * work uses B's context.
     */
    public static ConfigurationManager getInstance(Context c) {
        if (configManagerInstance == null) {
            configManagerInstance = new ConfigurationManager();
            Log.d(TAG, "<<<<<<<< Creating New Configuration Manager >>>>>>>>>" + configManagerInstance);
        }

        configManagerInstance.context = c;
        mVosLogger = VosLogger.getInstance(c);

        return configManagerInstance;
    }

    /**
     * Returns null before setupVGuard has created VGuard, or when that creation threw.
     */
    public VGuard getvGuardMgr() {
        return vGuardMgr;
    }

    /**
     * Please ensure onResume, onPause and onDestroy are called also at your matching activity position
     */
    public void onResume() {
        // Records a trace line, then forwards to VGuard with the lifecycle hook built in
        // setupVGuard; before setup nothing is forwarded.
        VTapTroubleShootHandler.getInstance(context).addTraceLog("lifecycle : onResume", false);
        mVosLogger.addLogInfo(CLASS_NAME, "Lifecycle", "onResume", true);
        if (null != vGuardMgr) {
            vGuardMgr.onResume(hook);
        }
    }

    /**
     * Same as onResume but forwards the pause event; does nothing to VGuard while it is still
     * null.
     */
    public void onPause() {
        VTapTroubleShootHandler.getInstance(context).addTraceLog("lifecycle : onPause", false);
        mVosLogger.addLogInfo(CLASS_NAME, "Lifecycle", "onPause", true);
        if (null != vGuardMgr) {
            vGuardMgr.onPause(hook);
        }
    }

    /**
     * Teardown order matters: tokens are unloaded while the TA is still reachable, then the
     * receiver is unregistered, then VGuard is destroyed and the flags reset, so a later setupVTap
     * starts from a clean cycle.
     */
    public void onDestroy() {
        VTapTroubleShootHandler.getInstance(context).addTraceLog("lifecycle : onDestroy", false);
        mVosLogger.addLogInfo(CLASS_NAME, "Lifecycle", "onDestroy", true);
        // Token unloading is skipped unless provisioning is done and both setup and TA status are
        // true, so a failed or partial setup does not touch the TA here.
        if (isProvisioningDone() && vGuardStatus && vTapTAStatus) {
            String otpToken = getTokenSerial();
            if (otpToken != null && !otpToken.isEmpty()) {
                // unloadToken returns 1 when its final TA unload succeeds; a result of zero or
                // below falls back to unLoadTA with the current tags as a second attempt.
                int result = unloadToken(otpToken);
                if (result <= 0) {
                    unLoadTA();
                }
            }
            // The PKI token is unloaded separately because the OTP and PKI TAs each report their
            // own loaded serial.
            String pkiToken = getPKITokenSerial();
            if (pkiToken != null && !pkiToken.isEmpty()) {
                unloadToken(pkiToken);
            }
        }
        // localBroadcastMgr is set only in setupVGuard, so without a prior setup there is no
        // receiver to unregister.
        if (localBroadcastMgr != null) {
            localBroadcastMgr.unregisterReceiver(vguardBroadcastReceiver);
            VTapTroubleShootHandler.getInstance(context).addTraceLog("onDestroy : Unregistering Broadcast Receiver", false);
            mVosLogger.addLogInfo(CLASS_NAME, "Lifecycle", "onDestroy - Unregistering Broadcast Receiver", true);
        }
        if (vGuardMgr != null) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog("onDestroy : Destroying VGuardMgr", false);
            mVosLogger.addLogInfo(CLASS_NAME, "Lifecycle", "onDestroy - Destroying VGuardMgr", true);
            VTapTroubleShootHandler.getInstance(context).addTraceLog("---VTAP MAIN LOG END---", false);
            // VGuard is destroyed before reset() so that no flag is cleared while it can still
            // deliver events for this cycle.
            vGuardMgr.destroy();

            //reset all flags
            reset();
        }
    }

    /**
     * Setup VTap. It will setup vGuard, setup TA and establish trusted time to VTAP server.
     */
    public void setupVTap() {
        // Starts an asynchronous setup; the outcome is not returned but broadcast later through
        // respondToCaller. A manufacturer, model and product string is logged first for
        // troubleshooting.
        String deviceName = Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT;
        VTapTroubleShootHandler.getInstance(context).addEnvLog(deviceName);
        // Older sub-logs are pruned before the new sub-log start marker is written, so each setup
        // begins a fresh sub-log section.
        VTapTroubleShootHandler.getInstance(context).pruneSubLogs();
        // Builds the flavor label from a constant string, so the trace always records DEBUG.
        VTapTroubleShootHandler.getInstance(context).addTraceLog("Product Flavor: " + "debug".toUpperCase(), false);
        VTapTroubleShootHandler.getInstance(context).addTraceLog("---VTAP SUB LOG START---", false);
        VTapTroubleShootHandler.getInstance(context).addTraceLog("setupVTap", false);
        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "setupVTap - Product Flavor: " + "debug".toUpperCase(), true);

        vtapStartTime = System.currentTimeMillis();

        // Clears the flags before any broadcast can arrive, so values left from an earlier cycle
        // cannot make the receiver skip or finish early.
        reset();
        // The trusted time URL is the configured server with /time appended; for a server value S
        // the receiver later sets S + "/time".
        vtapServerUrl = VTapManager.getInstance(context).getVtapServer() + "/time";
        threatIntelUrl = VTapManager.getInstance(context).getThreatIntelligenceUrl();
        // set up VGuard
        setupVGuard();
    }

    /**
     * Clears only the per-cycle flags; vGuardStatus, vTapTAStatus and hasCrashed survive a reset.
     */
    private void reset() {
        //reset all flags
        setupVTapDone = false;
        vGuardProfileLoadedStatus = false;
        vGuardVosReadyStatus = false;
        trustStorageError = false;
    }

    /**
     * Responds back to caller on complete on setting up VTap
     *
     * @param vTapStatus setup status code
     */
    private void respondToCaller(int vTapStatus) {
        // Every setup outcome, whether success, runtime failure or exception, passes through here
        // and reaches listeners as one VTAP_SETUP_ACTION broadcast carrying the int status.
        VTapTroubleShootHandler.getInstance(context).addTraceLog("vTapStatus: " + vTapStatus, false);
        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "respondToCaller - vTapStatus: " + vTapStatus, true);
        Intent vTapIntent = new Intent(VTAP_SETUP_ACTION);
        vTapIntent.putExtra(VTAP_SETUP_STATUS, vTapStatus);
        LocalBroadcastManager vtapBroadcastMgr = LocalBroadcastManager.getInstance(context);
        vtapBroadcastMgr.sendBroadcast(vTapIntent);
    }

    /**
     * The receiver is registered before VGuard is created, so broadcasts fired while VGuard
     * initializes are not missed.
     */
    private void setupVGuard() {

        Log.d(TAG, "<<<<<<<< Setting up VGuard >>>>>>>>>" + this);
        vguardStartTime = System.currentTimeMillis();

        // Setup Local Broadcast Receiver
        localBroadcastMgr = LocalBroadcastManager.getInstance(context);
        // One receiver instance is registered under four separate filters: profile loaded, VOS
        // ready, scan complete and troubleshooting logs.
        localBroadcastMgr.registerReceiver(vguardBroadcastReceiver, new IntentFilter(PROFILE_LOADED_ACTION));


        localBroadcastMgr.registerReceiver(vguardBroadcastReceiver, new IntentFilter(VOS_READY_ACTION));
        localBroadcastMgr.registerReceiver(vguardBroadcastReceiver, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
        localBroadcastMgr.registerReceiver(vguardBroadcastReceiver, new IntentFilter("vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS"));

        // Proceed to initialize VGuard
        try {
            // Any exception from the factory or the setters below is passed to handleException,
            // which uses the exception message as a VGuard error code.
            VGuardFactory vGuardFactory = new VGuardFactory();
            vGuardMgr = vGuardFactory.getVGuard(context);

            // The threat intelligence URL is applied only when one was read in setupVTap.
            if (threatIntelUrl != null) {
                vGuardMgr.setThreatIntelligenceServerURL(threatIntelUrl);
            }

            // Registering this object means later VGuard failures also reach handleException, not
            // only those thrown from this try block.
            vGuardMgr.setVGExceptionHandler(this);
            Log.d(TAG, "Getting VGuard:" + vGuardMgr);
            // The hook wraps this VGuard instance and is passed to every onResume and onPause
            // forward.
            hook = new ActivityLifecycleHook(vGuardMgr);
        } catch (Exception e) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** Exception : SetupVGuard:" + e.getMessage(), false);
            mVosLogger.addLogError(CLASS_NAME, "Init     ", "setupVGuard - *** Exception: " + e.getMessage(), true);
            handleException(e);
        }
    }

    /**
     * Forwards the stack trace setting to VGuard; a call made before setup is ignored.
     */
    public void setAllowSendStacktraceLog(boolean is) {
        if (null != vGuardMgr) {
            vGuardMgr.setAllowSendStacktraceLog(is);
        }
    }

    /**
     * This calls vTap to clear VOS and other resources.
     *
     * @return True if VOS and other resources are successfully cleared.
     */
    public boolean clearVOSTrustedStorage() {
        // Returns false when VGuard was never created, without attempting any clearing.
        if (vGuardMgr != null) {
            return vGuardMgr.clearVOSTrustedStorage();
        } else {
            return false;
        }
    }

    /**
     * Each received broadcast updates the flags, and one shared check at the end decides whether
     * setup can finish. The order in which profile-loaded and VOS-ready arrive does not matter:
     * whichever comes second triggers completion.
     */
    private VGuardBroadcastReceiver vguardBroadcastReceiver = new VGuardBroadcastReceiver((Activity) context) {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Base receiver handling runs before any of this class's flags change.
            super.onReceive(context, intent);
            VTapTroubleShootHandler.getInstance(context).addTraceLog("onReceive intent Action :" + intent.getAction(), false);
            mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "onReceive intent Action: " + intent.getAction(), true);

            if (PROFILE_LOADED_ACTION.equals(intent.getAction())) {
                // Profile loaded successfully
                vGuardProfileLoadedStatus = true;
            }

            Log.d(TAG, "hascrash:" + hasCrashed);
            // A troubleshooting-log broadcast only marks the crash; the logs are sent later, once
            // setup completes with auto-sending allowed.
            if ("vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS".equals(intent.getAction())) {
                Log.d(TAG, "haVGUARD_SEND_TROUBLESHOOTING_LOGS set hascrash: true");
                hasCrashed = true;
            }

            if (VOS_READY_ACTION.equals(intent.getAction())) {
                // A missing extra reads as 0, which counts as ready because only negative codes
                // take the failure branch.
                long firmwareReturnCode = intent.getLongExtra(VOS_FIRMWARE_RETURN_CODE_KEY, 0);

                mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "vguardBroadcastReceiver - firmwareReturnCode: " + firmwareReturnCode, true);

                // Any negative code ends setup early without trusted time or TA loading;
                // vGuardVosReadyStatus stays false, so the shared completion check below cannot
                // pass in this cycle.
                if (firmwareReturnCode < 0) {

                    if (firmwareReturnCode == -8) {
                        trustStorageError = true;
                    } else {
                        trustStorageError = false;
                    }

                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vguardBroadcastReceiver : firmwareReturnCode : " + firmwareReturnCode, false);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("Trust Storage Error: " + trustStorageError , false);

                    // Only the first failure is reported; the flag also stops a later
                    // profile-loaded broadcast from triggering a second response.
                    if (!setupVTapDone) {
                        setupVTapDone = true;
                        //Do not proceed to establish trusted time

                        if (trustStorageError) {
                            respondToCaller(40207);
                        } else {
                            respondToCaller(40203);
                        }
                    }
                } else {
                    // VOS Ready

                    // set vGuardVosReadyStatus only when the firmwareReturnCode is not error
                    vGuardVosReadyStatus = true;

                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vguardBroadcastReceiver : firmwareReturnCode : " + firmwareReturnCode, true);
                }
            }

            // Completion needs both readiness flags and no earlier response. Example:
            // profile-loaded arrives first and the check fails; VOS-ready with code 0 arrives
            // next, sets the second flag and the check passes.
            if (!setupVTapDone && vGuardProfileLoadedStatus && vGuardVosReadyStatus) {
                setupVTapDone = true;
                vGuardStatus = true;

                // The returned preferences instance is not kept; the call is made only once the
                // runtime has been reported ready.
                SecurePreferences.getInstance(context);

                VTapTroubleShootHandler.getInstance(context).addTraceLog("vguardBroadcastReceiver : VGuard Setup Success", true);
                mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "vguardBroadcastReceiver - VGuard Setup Success", true);

                // display  VGuard Total time Taken
                Log.d(TAG, "@@@@@     VGuard Total Time Taken: " + (System.currentTimeMillis() - vguardStartTime) + " milliseconds");

                long setTrustedTimeStartTime = System.currentTimeMillis();
                // Stays false when the time URL is null or empty, which leads to status 40205
                // further down if the TA loaded.
                boolean vTapSetTrustedTimeServerUrlStatus = false;

                if (vtapServerUrl != null && !vtapServerUrl.isEmpty()) {
                    int setTrustedTimeServerUrlResult = VosWrapper.getInstance(context).setTrustedTimeServerUrl(vtapServerUrl);
                    // The trusted time value is only written to the logs; success depends on
                    // setTrustedTimeServerUrl's result alone.
                    int trustedtTime = VosWrapper.getInstance(context).getTrustedTime();
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("setTrustedTimeServerUrl : " + setTrustedTimeServerUrlResult + " trustedtTime:" + trustedtTime, false);
                    // An untrusted device time is also treated as success
                    if (setTrustedTimeServerUrlResult >= 0 || setTrustedTimeServerUrlResult == -1109) {
                        vTapSetTrustedTimeServerUrlStatus = true;
                    }

                    mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "setTrustedTimeServerUrl: " + setTrustedTimeServerUrlResult + " trustedtTime: " + trustedtTime, true);

                    // Display Set Trusted Time Server Url Time Taken
                    Log.d(TAG, "@@@@@     SetTrustedTimeServerUrl Total Time Taken: " + (System.currentTimeMillis() - setTrustedTimeStartTime) + " milliseconds");
                }

                // setup VTap TA
                vTapTAStatus = setupVTapTA();

                // determine setup status
                final int vTapStatus;
                // The first failing check in this order decides the status. Example: TA loaded but
                // the time call failed gives 40205; if both the TA and the time call failed, the
                // TA is checked first and 40204 is sent.
                if (vGuardStatus && vTapTAStatus && vTapSetTrustedTimeServerUrlStatus) {
                    vTapStatus = 40200;
                } else if (!vGuardVosReadyStatus) {
                    if (trustStorageError) {
                        vTapStatus = 40207;
                    } else {
                        vTapStatus = 40203;
                    }
                } else if (!vGuardStatus) {
                    vTapStatus = 40202;
                } else if (!vTapTAStatus) {
                    vTapStatus = 40204;
                }
                else if (!vTapSetTrustedTimeServerUrlStatus) {
                    vTapStatus = 40205;
                } else {
                    vTapStatus = 0;
                }

                // send troubleshooting logs after a crash
                if (hasCrashed) {
                    hasCrashed = false;
                    if(allowAutoSendingTroubleshootingLog) {
                        Log.d(TAG, "sendTroubleshootingLogs when app crashed");
                        Runnable myRunable = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "sendTroubleshootingLogs when app crashed run in background");
                                VTapServerRequestHandler vTapServerRequestHandler = new VTapServerRequestHandler(context);
                                vTapServerRequestHandler.sendTroubleshootingLogs();
                            }
                        };


                        // The upload runs on its own thread, so respondToCaller below is not held
                        // back by it.
                        Thread mythread = new Thread(myRunable);
                        mythread.start();
                    }
                }

                // display  setupVTap Total Time Taken
                Log.d(TAG, "@@@@@     SetupVTap Total Time Taken:" + (System.currentTimeMillis() - vtapStartTime) + " milliseconds");
                // The status is broadcast after any upload thread has started, which is the last
                // step of a successful cycle.
                respondToCaller(vTapStatus);
            }
        }
    };

    /**
     * Maps the VGuard error code carried in the exception message to a setup status: 20035 gives
     * 40207; 20000, 20001 and 20030 to 20034 give 40203; 20051 gives 40206; any other message,
     * including null, gives 40202. Nothing is sent if this cycle has already responded.
     */
    @Override
    public void handleException(Exception e) {

        String sVGuardErrorCode = e.getMessage();

        VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** VGuard Exception : " + sVGuardErrorCode, false);
        mVosLogger.addLogError(CLASS_NAME, "Misc     ", "handleException - *** VGuard Exception: " + sVGuardErrorCode, true);

        if (!setupVTapDone) {
            setupVTapDone = true;
            if ("20035".equalsIgnoreCase(sVGuardErrorCode)) {

                respondToCaller(40207);

            } else if ("20000".equalsIgnoreCase(sVGuardErrorCode)
                    || "20001".equalsIgnoreCase(sVGuardErrorCode)
                    || "20030".equalsIgnoreCase(sVGuardErrorCode)
                    || "20031".equalsIgnoreCase(sVGuardErrorCode)
                    || "20032".equalsIgnoreCase(sVGuardErrorCode)
                    || "20033".equalsIgnoreCase(sVGuardErrorCode)
                    || "20034".equalsIgnoreCase(sVGuardErrorCode)) {
                respondToCaller(40203);

            } else if ("20051".equalsIgnoreCase(sVGuardErrorCode)) {
                respondToCaller(40206);
            } else {
                respondToCaller(40202);
            }
        }
    }

    /**
     * Set up VTap TA. Once provisioning is done, the default OTP and PKI tokens are loaded.
     *
     * @return success or not
     */
    private boolean setupVTapTA() {
        // Without provisioning nothing needs loading and the result is true. Otherwise a legacy TA
        // file is migrated first, then the default OTP and PKI tokens are loaded; a missing
        // default counts as success. Example: OTP default loads with 1 and no PKI default is
        // stored, so the result is true.
        boolean result = false;
        // Display VTap TA Setup Time Taken
        long taStartTime = System.currentTimeMillis();

        if (isProvisioningDone()) {
            // Check if Old TA is present and move files into folderize structure
            File taFile = new File(context.getFilesDir(), "/vtapta.bin");
            if (taFile.exists()) {
                moveTokenFilesToTsFolder();
            }

            String otpTokenSerial = getDefaultOTPToken();

            VTapTroubleShootHandler.getInstance(context).addTraceLog("setupVTapTA: getDefaultOTPToken(): " + otpTokenSerial, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "setupVTapTA - getDefaultOTPToken: " + otpTokenSerial, true);

            boolean bLoadOTPTokenResult = false;
            if (otpTokenSerial != null) {
                int loadOTPTokenResult = loadToken(otpTokenSerial);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("setupVTapTA: loadOTPTokenResult= " + loadOTPTokenResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "setupVTapTA - loadOTPTokenResult: " + loadOTPTokenResult, true);

                // loadToken returns 1 on success, including when the token was already loaded, so
                // only a positive value counts here.
                if (loadOTPTokenResult > 0) {
                    bLoadOTPTokenResult = true;
                }
            } else {
                bLoadOTPTokenResult = true;
            }

            String pkiTokenSerial = getDefaultPKIToken();

            VTapTroubleShootHandler.getInstance(context).addTraceLog("setupVTapTA: getDefaultPKIToken(): " + pkiTokenSerial, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "setupVTapTA - getDefaultPKIToken: " + pkiTokenSerial, true);
            boolean bLoadPKITokenResult = false;
            if (pkiTokenSerial != null) {
                int loadPKITokenResult = loadToken(pkiTokenSerial);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("setupVTapTA: loadPKITokenResult= " + loadPKITokenResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "setupVTapTA - loadPKITokenResult: " + loadPKITokenResult, true);

                if (loadPKITokenResult > 0) {
                    bLoadPKITokenResult = true;
                }
            } else {
                bLoadPKITokenResult = true;
            }

            if(bLoadOTPTokenResult && bLoadPKITokenResult) {
                result = true;
            }

        } else {
            result = true;
        }

        Log.d(TAG, "@@@@@     Load TA Total Time Taken: " + (System.currentTimeMillis() - taStartTime) + " milliseconds");
        VTapTroubleShootHandler.getInstance(context).addTraceLog("setupVTapTA :" + result, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "setupVTapTA: " + result, true);
        return result;
    }

    /**
     * The old TA is loaded so its serial can be read, then unloaded before its files move into
     * files/<serial>/. Finally the serial is recorded in the token list and as the default OTP
     * token, which lets setupVTapTA load it from the new folder right afterwards.
     */
    private void moveTokenFilesToTsFolder() {
        // Check if Old TA is present
        File taFile = new File(context.getFilesDir(), "/vtapta.bin");
        if (taFile.exists()) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog("setupVTapTA: Old TA found. Load TA from files dir", true);

            // Uses the current taIsoTag and taVaTag, which hold 2 unless a loadToken or
            // unloadToken has already changed them.
            boolean taResult = loadTA();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("moveTokenFilesToTsFolder() taResult: " + taResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "moveTokenFilesToTsFolder - loadTA Result: " + taResult, true);

            if (taResult) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("moveTokenFilesToTsFolder() inside", true);
                String oldTokenSerial = getTokenSerial();
                unLoadTA();
                // When no serial can be read, nothing is moved and the old file stays, so the next
                // setup attempts this migration again.
                if (oldTokenSerial != null && !oldTokenSerial.equalsIgnoreCase("")) {

                    // Move files one by one
                    String outputPath = context.getFilesDir() + "/" + oldTokenSerial + "/";
                    boolean moveFileResult = VTapUtility.moveFile(context.getFilesDir() + "/", "vtapta.bin", outputPath);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("Moved file to " + outputPath + " ,moveFileResult:" + moveFileResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "moveTokenFilesToTsFolder - Moved file to " + outputPath + " ,moveFileResult: " + moveFileResult, true);

                    // Move ss_vtap
                    File ssFile = new File(context.getFilesDir(), "ss_vtap");
                    if (ssFile.exists()) {
                        moveFileResult = VTapUtility.moveFile(context.getFilesDir() + "/", "ss_vtap", outputPath);
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Moved file to " + outputPath + " ,moveFileResult:" + moveFileResult, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "moveTokenFilesToTsFolder - Moved file to " + outputPath + " ,moveFileResult: " + moveFileResult, true);
                    }

                    // Move _vos_tsk.enc
                    File keystoreFile = new File(context.getFilesDir(), "_vos_tsk.enc");
                    if (keystoreFile.exists()) {
                        moveFileResult = VTapUtility.moveFile(context.getFilesDir() + "/", "_vos_tsk.enc", outputPath);
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Moved file to " + outputPath + " ,moveFileResult:" + moveFileResult, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "moveTokenFilesToTsFolder - Moved file to " + outputPath + " ,moveFileResult: " + moveFileResult, true);
                    }

                    // Copy IRK
                    File irkFile = new File(context.getFilesDir(), "IRK.enc");
                    if (irkFile.exists()) {
                        // Unlike the three moves above, this call passes false as a fourth
                        // argument and its outcome is logged as a copy.
                        moveFileResult = VTapUtility.moveFile(context.getFilesDir() + "/", "IRK.enc", outputPath, false);
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Copy file to " + outputPath + " ,moveFileResult:" + moveFileResult, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "moveTokenFilesToTsFolder - Copy file to " + outputPath + " ,moveFileResult: " + moveFileResult, true);
                    }

                    // Add old tokenSerial in
                    addTokenToPref(oldTokenSerial);
                    setDefaultOTPToken(oldTokenSerial);
                }
            }
        }
    }


    /**
     * Appends the serial to a comma-separated list with no duplicate check and always returns
     * true. Example: an empty store plus A gives A; adding B gives A,B; adding A again gives
     * A,B,A.
     */
    public boolean addTokenToPref(String tokenSerial) {
        SecurePreferences vtap_settings = new SecurePreferences(context);
        String tokens = vtap_settings.get("tokens");

        String tokenList;
        if (tokens == null) {
            tokenList = tokenSerial;
        } else {
            tokenList = tokens + "," + tokenSerial;
        }

        VTapTroubleShootHandler.getInstance(context).addTraceLog("addTokenToPref : new tokens: " + tokenList, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "addTokenToPref - new tokens: " + tokenList, true);
        vtap_settings.put("tokens", tokenList);

        return true;
    }

    /**
     * Check provisioning status
     *
     * @return isProvisioningDone
     */
    public boolean isProvisioningDone() {
        // Any stored token list means provisioned. Without one, PROVISIONING_STATUS in secure
        // preferences is parsed, where a missing value parses as false. If that is false, the
        // older plain VTAP_SETTINGS preferences are read, and a true value there is copied into
        // secure preferences so later calls skip the legacy read.
        SecurePreferences vtap_settings = new SecurePreferences(context);
        boolean provisioningStatus;
        boolean isUpgrading30to34 = vtap_settings.get("tokens") == null ? true : false;
        if(isUpgrading30to34){
            String sProvisioningStatus = vtap_settings.get("PROVISIONING_STATUS");
            provisioningStatus = Boolean.parseBoolean(sProvisioningStatus);
            if(!provisioningStatus) {

                // To support 3.x
                SharedPreferences old_vtap_settings = context.getSharedPreferences("VTAP_SETTINGS", Context.MODE_PRIVATE);
                provisioningStatus = old_vtap_settings.getBoolean("PROVISIONING_STATUS", false);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("3.x isProvisioningDone :" + provisioningStatus, false);

                // If it is set as true in 3.x, need to store into our new SecurePreferences
                if(provisioningStatus) {
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("Store 3.x isProvisioningDone : true in SecurePreferences.", false);
                    vtap_settings.put("PROVISIONING_STATUS", String.valueOf(true));
                }
            }
        } else {
            // tokens already stored
            provisioningStatus = true;
        }


        VTapTroubleShootHandler.getInstance(context).addTraceLog("isProvisioningDone :" + provisioningStatus, false);

        return provisioningStatus;
    }

    /**
     * This method checks if the given token serial is a PKI or OTP token.
     *
     * @param tokenSerial
     * @return PKI, OTP, or UNKNOWN_TOKEN
     */
    public VTapInterface.TokenType getTokenType(String tokenSerial) {

        // The OTP check runs first, so a serial that both checks accept is reported as OTP.
        final ProvisioningManager provisioningManager = new ProvisioningManager(context);

        if (provisioningManager.isValidOTPToken(tokenSerial)) {
            return VTapInterface.TokenType.OTP;
        } else if (provisioningManager.isValidPKIToken(tokenSerial)) {
            return VTapInterface.TokenType.PKI;
        } else {
            return VTapInterface.TokenType.UNKNOWN_TOKEN;
        }
    }

    /**
     * Loads the TA from the legacy path files/vtapta.bin, using the bare file name when that file
     * is absent. It succeeds only when the loader returns a positive value and initializeTA
     * succeeds, which also marks the TA as loaded.
     */
    boolean loadTA() {
        VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadTA()", true);

        String taFilePath;
        File taFile = new File(context.getFilesDir(), "/vtapta.bin");

        taFilePath = taFile.getAbsolutePath();
        if (!taFile.exists()) {

            // fall back to the bare file name
            taFilePath = "vtapta.bin";
        }

        int loadTAResult = 0;

        // Every TA call here follows the same pattern: get a handle, use it, release it. A zero
        // handle is never released and counts as failure, so loadTAResult stays 0.
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {
            loadTAResult = LoadTaWrapper.getInstance().loadTA(vmHandle, taFilePath,
                    taIsoTag, taVaTag);
            LoadTaWrapper.getInstance().releaseVmHandle();

            VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadTA() Load TA Result : " + loadTAResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "LoadTA - Result : " + loadTAResult, true);
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** loadTA : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "loadTA - *** Invalid vmHandle: " + vmHandle, true);
        }

        // A positive loader result alone is not enough; the TA must also initialize before
        // vTapTAStatus becomes true.
        if (loadTAResult > 0) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadTA() inside", true);
            if (initializeTA()) {
                vTapTAStatus = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Uninitializes the TA first whatever that returns, then unloads it with the current tags.
     * Without a handle the result stays -1 and false is returned; on success the TA status flag is
     * cleared.
     */
    boolean unLoadTA() {

        int unLoadTAResult = -1;

        unInitializeTA();
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();

        if (vmHandle != 0) {
            unLoadTAResult = LoadTaWrapper.getInstance().unLoadTA(vmHandle, taIsoTag,
                    taVaTag);
            LoadTaWrapper.getInstance().releaseVmHandle();

            VTapTroubleShootHandler.getInstance(context).addTraceLog("unLoadTA : " + unLoadTAResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "unLoadTA - Result : " + unLoadTAResult, true);
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** unLoadTA : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "unLoadTA - *** Invalid vmHandle: " + vmHandle, true);
        }

        if (unLoadTAResult >= 0) {
            vTapTAStatus = false;
            return true;
        }

        return false;
    }

    /**
     * Method that initialize vtapTA
     *
     * @return true if success
     */
    private boolean initializeTA() {
        // A non-negative initialize result is success; -30304 and -502 only get their own trace
        // text and still return false.
        VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager initializeTA()", true);

        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {
            int initializeResult = vtapTAInterface.getInstance(context).initialize(vmHandle);
            LoadTaWrapper.getInstance().releaseVmHandle();

            VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager initializeTA() initializeTA : " + initializeResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "initializeTA : " + initializeResult, true);

            if (initializeResult >= 0) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager initializeTA return true", true);
                return true;
            } else if (initializeResult == -30304) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("Initialize VTap TA Result: VTAP_TA_INTEGRITY_CHECK_FAILED : " + initializeResult, true);
            } else if (initializeResult == -502) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("Initialize VTap TA Result: VTAP_VOS_MODULE_INTEGRITY_TEST_FAILED : " + initializeResult, true);
            } else {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("Initialize VTap TA Failed: " + initializeResult, true);
            }
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** initializeTA : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "initializeTA - *** Invalid vmHandle: " + vmHandle, true);
        }
        return false;
    }

    /**
     * Mirrors initializeTA: a non-negative uninitialize result is success, and a zero handle
     * leaves -1 and returns false.
     */
    private boolean unInitializeTA() {
        VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager unInitializeTA()", true);

        int unInitializeResult = -1;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();

        if (vmHandle != 0) {
            unInitializeResult = vtapTAInterface.getInstance(context).uninitialize(vmHandle);
            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("unInitializeTA : " + unInitializeResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "unInitializeTA: " + unInitializeResult, true);
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** unInitializeTA : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "unInitializeTA - *** Invalid vmHandle: " + vmHandle, true);
        }

        if (unInitializeResult >= 0) {
            return true;
        }

        return false;
    }

    public String getFirmwareVersion(String tokenSerial) {
        // Returns an empty version when the handle is zero or the serial is of neither type; the
        // handle is released after either TA branch.
        String firmwareVersion = "";
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {

            VTapInterface.TokenType tokenType = getTokenType(tokenSerial);
            if (tokenType == VTapInterface.TokenType.OTP) {
                firmwareVersion = vtapTAInterface.getInstance(context).getVersion(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA getFirmwareVersion : " + firmwareVersion, true);
                mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "getFirmwareVersion - OTP: " + firmwareVersion, true);
            } else if (tokenType == VTapInterface.TokenType.PKI) {
                //PKI
                firmwareVersion = pkiTAInterface.getInstance(context).pkiGetVersion(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA getFirmwareVersion : " + firmwareVersion, true);
                mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "getFirmwareVersion - PKI: " + firmwareVersion, true);
            }
            LoadTaWrapper.getInstance().releaseVmHandle();
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** getFirmwareVersion : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "getFirmwareVersion - Invalid vmHandle: " + vmHandle, true);
        }

        return firmwareVersion;
    }

    public String getTokenSerial() {
        // Reads the serial of the token currently held by the OTP TA; loadToken compares against
        // it to skip reloading. A zero handle returns an empty serial.
        String tokenSerial = "";
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {
            tokenSerial = vtapTAInterface.getInstance(context).getTokenSerial(vmHandle);
            VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA getTokenSerial : " + tokenSerial, true);
            LoadTaWrapper.getInstance().releaseVmHandle();
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** getTokenSerial : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "getTokenSerial - Invalid vmHandle: " + vmHandle, true);
        }
        return tokenSerial;
    }

    public String getPKITokenSerial() {
        String tokenSerial = "";
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();

        if (vmHandle != 0) {
            // The PKI TA writes the serial into an 11-byte buffer, which VTapUtility.trim shortens
            // before the bytes become a string.
            byte[] bTokenSerial = new byte[11];
            pkiTAInterface.getInstance(context).pkiGetTokenSerial(vmHandle, bTokenSerial);
            tokenSerial = new String(VTapUtility.trim(bTokenSerial));
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA getTokenSerial : " + tokenSerial, true);
            LoadTaWrapper.getInstance().releaseVmHandle();
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** getTokenSerial : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "getPKITokenSerial", "*** Invalid vmHandle: " + vmHandle, true);
        }

        return tokenSerial;
    }

    public String getTroubleShootingId() {
        // Returns an empty id until VGuard has been created.
        String troubleShootingId = "";
        if (vGuardMgr != null) {
            troubleShootingId = vGuardMgr.getTroubleshootingId();

            VTapTroubleShootHandler.getInstance(context).addTraceLog("getTroubleShootingId : " + troubleShootingId, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "getTroubleShootingId: " + troubleShootingId, true);
        }

        return troubleShootingId;

    }

    /**
     * Users will send PIN number and the method will correspondingly store it if the parameters are valid.
     *
     * @param pin numeric value
     * @return return success or error
     */
    public int createPin(String pin, String tokenSerial) {
        // Accepts only exactly six characters that are all digits, otherwise 41011: 123456 passes,
        // 12345a fails. TA codes map as OK to 40700, -30403 to 40702, -30303 to 40802 and -30301
        // or -30402 to 40701; other codes are returned raw. With a zero handle the initial 40701
        // is returned.
        int storeUserPinResult = 40701;

        int length = pin.length();
        if (length == 6 && pin.matches("[0-9]+")) {

            long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
            if (vmHandle != 0) {

                VTapInterface.TokenType tokenType = getTokenType(tokenSerial);

                // For a serial of neither type no TA is called, and the initial 40701 is what the
                // result mapping below sees.
                if (tokenType == VTapInterface.TokenType.OTP) {
                    storeUserPinResult = vtapTAInterface.getInstance(context).storeUserPin(
                            vmHandle, pin);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA createPin : " + storeUserPinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "createPin - otpTA: " + storeUserPinResult, true);
                } else if (tokenType == VTapInterface.TokenType.PKI) {
                    storeUserPinResult = pkiTAInterface.getInstance(context).pkiStoreTokenPin(vmHandle, pin);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA createPin : " + storeUserPinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "createPin - pkiTA: " + storeUserPinResult, true);
                }

                // Result Code Checking
                if (storeUserPinResult == VTapConstants.VTAP_TA_FUNC_OK) {
                    storeUserPinResult = 40700;
                } else if (storeUserPinResult == -30403) {
                    storeUserPinResult = 40702;
                } else if (storeUserPinResult == -30303) {
                    storeUserPinResult = 40802;
                } else if (storeUserPinResult == -30301 || storeUserPinResult == -30402) {
                    storeUserPinResult = 40701;
                }


                // The handle is released only after the result mapping, and only in this non-zero
                // branch.
                LoadTaWrapper.getInstance().releaseVmHandle();
                VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA storeUserPinResult : " + storeUserPinResult, true);
            } else {
                VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** createPin : Invalid vmHandle: " + vmHandle, true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "createPin - *** Invalid vmHandle: " + vmHandle, true);
            }
        } else {
            storeUserPinResult = 41011;
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** createPin : Invalid input", true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "createPin - *** Invalid input", true);
        }

        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "createPin - pkiTA storeUserPinResult: " + storeUserPinResult, true);
        return storeUserPinResult;
    }


    /**
     * Allow verifying PIN algorithm for local and remote cases
     */
    public int checkPin(String pin, boolean rememberPin, String tokenSerial) {
        // Same six-digit rule as createPin, with 41011 for bad input. The rememberPin flag goes
        // straight to the TA. OK maps to 40800; -30301, -30402 and -30401 map to 40801; -30303
        // maps to 40802, the same code createPin uses for it.
        int checkPinResult = 40801;

        int length = pin.length();
        if (length == 6 && pin.matches("[0-9]+")) {

            long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
            if (vmHandle != 0) {

                VTapInterface.TokenType tokenType = getTokenType(tokenSerial);
                if (tokenType == VTapInterface.TokenType.OTP) {

                    checkPinResult = vtapTAInterface.getInstance(context).checkPin(vmHandle, pin, rememberPin);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA checkPin : " + checkPinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkPin - OTP: " + checkPinResult, true);
                } else if (tokenType == VTapInterface.TokenType.PKI) {

                    checkPinResult = pkiTAInterface.getInstance(context).pkiCheckTokenPin(vmHandle, pin, rememberPin);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA checkPin : " + checkPinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkPin - PKI: " + checkPinResult, true);
                }

                // Codes not listed here reach the caller unchanged, so callers can see raw
                // negative TA codes.
                if (checkPinResult == VTapConstants.VTAP_TA_FUNC_OK) {
                    checkPinResult = 40800;
                } else if (checkPinResult == -30301 || checkPinResult == -30402 || checkPinResult == -30401) {
                    checkPinResult = 40801;
                } else if (checkPinResult == -30303) {
                    checkPinResult = 40802;
                }

                VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** checkPin : checkPinResult: " + checkPinResult, true);
                LoadTaWrapper.getInstance().releaseVmHandle();

            } else {
                VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** checkPin : Invalid vmHandle: " + vmHandle, true);
                mVosLogger.addLogError(CLASS_NAME, "Misc     ", "checkPin - *** Invalid vmHandle: " + vmHandle, true);
            }
        } else {
            checkPinResult = 41011;
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** checkPin : Invalid input", true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "checkPin - *** Invalid input", true);
        }

        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkPin - CheckPinResult: " + checkPinResult, false);

        return checkPinResult;
    }

    //region check token PIN with Seed validation

    /**
     * Allow verifying PIN algorithm for local and remote cases with Seed Validation
     */
    public int checkPin(String pin, boolean rememberPin, String tokenSerial, int seedNumber) {

        // Differs from the three-argument checkPin only for OTP tokens, which call checkPinSeed
        // with seedNumber; a PKI token ignores seedNumber and uses the same check and result
        // mapping.
        Log.v(TAG, "######## checkTokenPIN SEED inside");

        int checkPinResult = 40801;

        int length = pin.length();
        if (length == 6 && pin.matches("[0-9]+")) {

            long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
            if (vmHandle != 0) {

                VTapInterface.TokenType tokenType = getTokenType(tokenSerial);
                if (tokenType == VTapInterface.TokenType.OTP) {
                    Log.v(TAG, "######## checkPin checkTokenPIN SEED inside");

                    checkPinResult = vtapTAInterface.getInstance(context).checkPinSeed(vmHandle, pin, rememberPin, seedNumber);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA checkPin : " + checkPinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkPin - OTP: " + checkPinResult, true);
                } else if (tokenType == VTapInterface.TokenType.PKI) {

                    checkPinResult = pkiTAInterface.getInstance(context).pkiCheckTokenPin(vmHandle, pin, rememberPin);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA checkPin : " + checkPinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkPin - PKI: " + checkPinResult, true);
                }

                if (checkPinResult == VTapConstants.VTAP_TA_FUNC_OK) {
                    checkPinResult = 40800;
                } else if (checkPinResult == -30301 || checkPinResult == -30402 || checkPinResult == -30401) {
                    checkPinResult = 40801;
                } else if (checkPinResult == -30303) {
                    checkPinResult = 40802;
                }

                LoadTaWrapper.getInstance().releaseVmHandle();
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** checkPin : checkPinResult" + checkPinResult, true);

            } else {
                VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** checkPin : Invalid vmHandle: " + vmHandle, true);
                mVosLogger.addLogError(CLASS_NAME, "Misc     ", "checkPin - Invalid vmHandle: " + vmHandle, true);
            }
        } else {
            checkPinResult = 41011;
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** checkPin : Invalid input", true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "checkPin - Invalid input", true);
        }
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "checkPin - Result: " + checkPinResult, true);

        return checkPinResult;
    }

    //endregion

    //region get remember PIN marker

    public boolean getRememberPinMarker(String tokenSerial) {

        // Returns true only for a positive TA result; a zero handle, a serial of neither type, or
        // a zero or negative result all give false.
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {

            VTapInterface.TokenType tokenType = getTokenType(tokenSerial);
            int isPinRememberedResult = 0;

            if (tokenType == VTapInterface.TokenType.OTP) {
                isPinRememberedResult = vtapTAInterface.getInstance(context).isPinRemembered(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA getRememberPinMarker : " + isPinRememberedResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "getRememberPinMarker - OTP isPinRememberedResult: " + isPinRememberedResult, false);

            } else if (tokenType == VTapInterface.TokenType.PKI) {
                isPinRememberedResult = pkiTAInterface.getInstance(context).pkiIsTokenPinRemembered(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA getRememberPinMarker : " + isPinRememberedResult, true);
                mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "getRememberPinMarker - PKI isPinRememberedResult: " + isPinRememberedResult, false);
            }

            LoadTaWrapper.getInstance().releaseVmHandle();

            if (isPinRememberedResult > 0) {
                return true;
            }

        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** getRememberPinMarker : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "getRememberPinMarker - Invalid vmHandle: " + vmHandle, true);
        }
        return false;
    }

    //endregion

    //region change user PIN

    /**
     * Users will send old PIN and new PIN and the method will correspondingly change it if the parameters are valid.
     *
     * @param oldPin old PIN
     * @param newPin new PIN
     * @return result
     */
    public int changePin(String oldPin, String newPin, String tokenSerial) {

        // Both PINs must be six digits and must differ, otherwise 41011: changing 111111 to 111111
        // is rejected before the TA is called. TA codes map as OK to 40900, -30401 to 40902,
        // -30303 to 40802 and -30301 or -30402 to 40901.
        int changePinResult = 40901;

        int oldPinLength = oldPin.length();
        int newPinLength = newPin.length();
        if (oldPinLength == 6 && newPinLength == 6 && !oldPin.equals(newPin) && oldPin.matches("[0-9]+") && newPin.matches("[0-9]+")) {
            long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
            if (vmHandle != 0) {

                VTapInterface.TokenType tokenType = getTokenType(tokenSerial);
                if (tokenType == VTapInterface.TokenType.OTP) {

                    changePinResult = vtapTAInterface.getInstance(context).changePin(vmHandle, oldPin, newPin);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA changePin : " + changePinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "changePin - OTP: " + changePinResult, true);

                } else if (tokenType == VTapInterface.TokenType.PKI) {

                    changePinResult = pkiTAInterface.getInstance(context).pkiChangeTokenPin(vmHandle, oldPin, newPin);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA changePin : " + changePinResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "changePin - PKI: " + changePinResult, true);
                }

                if (changePinResult == VTapConstants.VTAP_TA_FUNC_OK) {
                    changePinResult = 40900;

                } else if (changePinResult == -30401) {
                    changePinResult = 40902;

                } else if (changePinResult == -30303) {
                    changePinResult = 40802;

                } else if (changePinResult == -30301 || changePinResult == -30402) {
                    changePinResult = 40901;
                }

                LoadTaWrapper.getInstance().releaseVmHandle();
                VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** changePin : changePinResult: " + changePinResult, true);

            } else {
                VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** changePin : Invalid vmHandle: " + vmHandle, true);
                mVosLogger.addLogError(CLASS_NAME, "Misc     ", "changePin - Invalid vmHandle: " + vmHandle, true);
            }
        } else {
            changePinResult = 41011;
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** changePin : Invalid Input", true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "changePin - Invalid Input", true);
        }
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "changePin - Result: " + changePinResult, false);

        return changePinResult;
    }

    //endregion

    //region check is token PIN registered

    /**
     * Check if User PIN exists.
     *
     * @return true if registered
     */

    public boolean isTokenPinRegistered(String tokenSerial) {

        // Only a TA result of exactly 1 counts as registered; a result of 2 gives false, unlike
        // getRememberPinMarker, which accepts any positive value.
        boolean bIsTokenPinRegistered = false;

        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {
            int isTokenPinRegisteredResult = 0;

            VTapInterface.TokenType tokenType = getTokenType(tokenSerial);
            if (tokenType == VTapInterface.TokenType.OTP) {
                isTokenPinRegisteredResult = vtapTAInterface.getInstance(context).isUserPinRegistered(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA isTokenPinRegistered : " + isTokenPinRegisteredResult, true);

            } else if (tokenType == VTapInterface.TokenType.PKI) {
                isTokenPinRegisteredResult = pkiTAInterface.getInstance(context).pkiIsTokenPinRegistered(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA isTokenPinRegistered : " + isTokenPinRegisteredResult, true);
            }

            LoadTaWrapper.getInstance().releaseVmHandle();

            if (isTokenPinRegisteredResult == 1) { // success indicate true if it is 1
                bIsTokenPinRegistered = true;
            }
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA bIsTokenPinRegistered : " + bIsTokenPinRegistered, true);
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** isTokenPinRegistered : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "isTokenPinRegistered - Invalid vmHandle: " + vmHandle, true);
        }
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "isTokenPinRegistered - pkcTA bIsTokenPinRegistered : " + bIsTokenPinRegistered, true);
        return bIsTokenPinRegistered;
    }

    //endregion

    public void setDefaultOTPToken(String tokenSerial) {
        // Overwrites the stored default; setupVTapTA loads this serial on the next setup once
        // provisioning is done.
        SecurePreferences vtap_settings = new SecurePreferences(context);
        vtap_settings.put("defaultOTPToken", tokenSerial);
    }

    public String getDefaultOTPToken() {
        // setupVTapTA treats a null result as no default OTP token and counts it as success.
        SecurePreferences vtap_settings = new SecurePreferences(context);
        String token = vtap_settings.get("defaultOTPToken");
        VTapTroubleShootHandler.getInstance(context).addTraceLog("getDefaultOTPToken: " + token, true);
        mVosLogger.addLogInfo(CLASS_NAME, "OTP Flow ", "getDefaultOTPToken: " + token, true);
        return token;
    }

    public void setDefaultPKIToken(String tokenSerial) {
        SecurePreferences vtap_settings = new SecurePreferences(context);
        vtap_settings.put("defaultPKIToken", tokenSerial);
    }

    /**
     * Read by setupVTapTA at every setup; loadToken writes it after each successful PKI load.
     */
    public String getDefaultPKIToken() {
        SecurePreferences vtap_settings = new SecurePreferences(context);
        String token = vtap_settings.get("defaultPKIToken");
        VTapTroubleShootHandler.getInstance(context).addTraceLog("getDefaultPKIToken: " + token, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "getDefaultPKIToken: " + token, true);
        return token;
    }


    /**
     * This method will load token for the provided token serial.
     *
     * @param tokenSerial
     * @return 1 on success, otherwise the failing result code
     */
    public int loadToken(String tokenSerial) {

        // Returns 1 immediately when the requested serial is the one the matching TA already
        // holds. Otherwise the TA is loaded from files/<serial>/vtapta.bin, the token is loaded
        // into it, and on success the serial becomes that type's default and 1 is returned; on
        // failure the raw code is returned.
        VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadToken()", true);

        VTapInterface.TokenType tokenType = getTokenType(tokenSerial);
        String existingToken = null;
        if (tokenType == VTapInterface.TokenType.PKI) {
            existingToken = getPKITokenSerial();
        } else if (tokenType == VTapInterface.TokenType.OTP) {
            existingToken = getTokenSerial();
        }

        VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadToken() existingToken: " + existingToken, true);

        // Example: getTokenSerial returns X and X is requested, so 1 is returned without touching
        // the TA or the tags.
        if (tokenSerial.equals(existingToken)) {
            VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadToken() return 1", true);
            mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - token already loaded", true);
            return 1;
        }

        int result = 0;

        // Each token has its own folder under the files directory, matching the layout
        // moveTokenFilesToTsFolder creates.
        File taFile = new File(context.getFilesDir() + "/" + tokenSerial, "/vtapta.bin");

        String taFilePath = taFile.getAbsolutePath();

        VTapTroubleShootHandler.getInstance(context).addTraceLog("taFilePath: " + taFilePath, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - TA File Path: " + taFilePath, true);

        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();


        if (vmHandle != 0) {
            // Set ISO and VA
            int taId = tokenType.getValue();
            taIsoTag = taId;
            taVaTag = taId;

            VTapTroubleShootHandler.getInstance(context).addTraceLog("Loading TA taIsoTag : " + taIsoTag + " taVaTag : " + taVaTag, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - taIsoTag: " + taIsoTag + " taVaTag: " + taVaTag, true);

            result = LoadTaWrapper.getInstance().loadTA(vmHandle, taFilePath, taIsoTag, taVaTag);
            VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadToken Load TA result : " + result, true);

            // TA entry already exists: unload it and load again
            if (result == -10105) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadToken VM_ERR_ISO_ENTRY_ALREADY_EXIST",true);
                mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - Token already exist: " + result, true);
                // The result of this unload is only logged; the reload's result replaces the
                // earlier -10105.
                if (!tokenSerial.equals(existingToken)) {
                    int unLoadTAResult = LoadTaWrapper.getInstance().unLoadTA(vmHandle, taIsoTag, taVaTag);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("unLoadTA : " + unLoadTAResult, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - unLoadTA : " + unLoadTAResult, true);
                    result = LoadTaWrapper.getInstance().loadTA(vmHandle, taFilePath, taIsoTag, taVaTag);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("Load TA result : " + result, true);
                }
            }
            mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - Load TA result : " + result, true);

            // Load token
            if (result > 0) {

                if (tokenType == VTapInterface.TokenType.OTP) {

                    result = vtapTAInterface.getInstance(context).loadToken(vmHandle, tokenSerial);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA loadToken result: " + result, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - OTP TA API loadToken result: " + result, true);

                    // Additional OTP TA loading
                    if (result == -999) {

                        VosError vosError = new VosError();
                        VosWrapper.getInstance(context).setVADefaultPath(taVaTag,
                                context.getFilesDir() + "/" + tokenSerial + "/", vosError);

                        result = vosError.getErrorCode();
                        VTapTroubleShootHandler.getInstance(context).addTraceLog(
                                "setVADefaultPath result: " + result, true);

                        if (result == 0) {
                            // Initialize TA
                            boolean initializeTAResult = this.initializeTA();

                            if (initializeTAResult) {
                                // Success
                                result = 1;
                            } else {
                                // Failure
                                result = -1;
                            }
                        }
                    }

                } else if (tokenType == VTapInterface.TokenType.PKI) {

                    // set the VA tag in the PKI TA before loading the token
                    int result1 = pkiTAInterface.getInstance(context).pkiSetVATag(vmHandle, taVaTag);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA setVATag result: " + result1, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - pkcTA setVATag result: " + result1, true);

                    result = pkiTAInterface.getInstance(context).pkiLoadToken(vmHandle, tokenSerial);
                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA loadToken result: " + result, true);
                    mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - PKI TA API loadToken result: " + result, true);
                }

                VTapTroubleShootHandler.getInstance(context).addTraceLog("ConfigurationManager loadToken/pkiLoadToken result: " + result, true);

                // Any non-negative token result is success and becomes 1, and the serial is stored
                // as that type's default so the next setup loads it.
                if (result >= 0) {

                    if (tokenType == VTapInterface.TokenType.OTP) {
                        setDefaultOTPToken(tokenSerial);
                    } else if (tokenType == VTapInterface.TokenType.PKI) {
                        setDefaultPKIToken(tokenSerial);
                    }

                    vTapTAStatus = true;

                    result = 1;
                } else {
                    // Failures keep their raw code, so callers see -502, -30304 or whatever the TA
                    // returned.
                    if (result == -502) {
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("loadToken Result: VTAP_VOS_MODULE_INTEGRITY_TEST_FAILED : " + result, true);
                    } else if (result == -30304) {
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("loadToken Result: VTAP_TA_INTEGRITY_CHECK_FAILED : " + result, true);
                    } else {
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("loadToken Failed: " + result, true);
                    }
                }
            }
            // Released once for the whole load sequence; the zero-handle branch returns 0 without
            // releasing anything.
            LoadTaWrapper.getInstance().releaseVmHandle();

        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** loadToken : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Provision", "loadToken - *** Invalid vmHandle: " + vmHandle, true);
        }

        mVosLogger.addLogInfo(CLASS_NAME, "Provision", "loadToken - Result:  " + result, true);
        return result;
    }

    public int unloadToken(String tokenSerial) {

        // Tags are set from the token type, then the token is unloaded from its TA and the TA is
        // unloaded from the loader. The loader's result replaces the token-level result, and 1 is
        // returned when it is non-negative; without a handle 0 is returned.
        VTapInterface.TokenType tokenType = getTokenType(tokenSerial);

        int result = 0;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();

        if (vmHandle != 0) {
            // Set ISO and VA
            int taId = tokenType.getValue();
            taIsoTag = taId;
            taVaTag = taId;

            VTapTroubleShootHandler.getInstance(context).addTraceLog("UnLoading TA taIsoTag : " + taIsoTag + " taVaTag : " + taVaTag, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "unloadToken - UnLoading TA taIsoTag: " + taIsoTag + " taVaTag: " + taVaTag, true);

            if (tokenType == VTapInterface.TokenType.OTP) {

                result = vtapTAInterface.getInstance(context).unloadToken(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("vtapTA unloadToken result: " + result, true);


                // Additional OTP TA unLoading
                if (result == -999) {

                    VosError vosError = new VosError();
                    VosWrapper.getInstance(context).setVADefaultPath(taVaTag,
                            context.getFilesDir() + "/" + tokenSerial + "/", vosError);

                    result = vosError.getErrorCode();
                    VTapTroubleShootHandler.getInstance(context).addTraceLog(
                            "setVADefaultPath result: " + result, true);

                    if (result == 0) {
                        // Uninitialize TA
                        boolean uninitializeTAResult = this.unInitializeTA();

                        if (uninitializeTAResult) {
                            // Success
                            result = 1;
                        }
                    }
                }

                mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "unloadToken - OTP result: " + result, true);
            } else if (tokenType == VTapInterface.TokenType.PKI) {

                result = pkiTAInterface.getInstance(context).pkiUnloadToken(vmHandle);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcTA unloadToken result: " + result, true);
                mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "unloadToken - PKI result: " + result, true);
            }

            // UnLoad TA
            result = LoadTaWrapper.getInstance().unLoadTA(vmHandle, taIsoTag, taVaTag);
            VTapTroubleShootHandler.getInstance(context).addTraceLog("unLoadTA result: " + result, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "unLoadTA - Result: " + result, true);

            if (result >= 0) {
                vTapTAStatus = false;
                result = 1;
            }
            LoadTaWrapper.getInstance().releaseVmHandle();
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** unLoadTA : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "unLoadTA - Invalid vmHandle: " + vmHandle, true);
        }

        return result;
    }


    public int  pushNotificationRegister(String userId, String deviceId, String pkiTokenSerial, String pushToken,PNSType pnsType ) {

        // The request handler takes pushToken before pkiTokenSerial, the reverse of this method's
        // parameter order. Only a 41014 response records the ids, and the user id and device id
        // are each recorded only when non-null.
        int pushNotificationRegisterResultCode = new VTapServerRequestHandler(context).pushNotificationRegister(userId, deviceId,pushToken,pkiTokenSerial,pnsType);
        if(pushNotificationRegisterResultCode == 41014 && userId != null) {
            PKIRegistrationTracker registrationTracker = new PKIRegistrationTracker(context);
            registrationTracker.registerUserId(userId);
        }
        if(pushNotificationRegisterResultCode == 41014 && deviceId != null) {
            PKIRegistrationTracker registrationTracker = new PKIRegistrationTracker(context);
            registrationTracker.registerDeviceId(deviceId);
        }
        return pushNotificationRegisterResultCode;

    }

    /**
     * Generates a CSR in the PKI TA and sends it to the server.
     *
     * @return result code
     */
    public int pkiGenerateCsr(int functionId, String userId, String deviceId, String pkiTokenSerial, DistinguishedName distinguishedName, String pin, boolean rememberPin) {
        // Asks the PKI TA for a CSR and sends its parts to the server, returning the server's
        // code. It returns 41010 when the TA code is a time failure and 41101 for other failures
        // or a zero handle.
        int result = 41101;

        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        byte[] bEccResponse = new byte[2048];

        if (vmHandle != 0) {

            String sDn;
            // The subject value is the user id when present, otherwise the device id, otherwise
            // the token serial.
            if (userId != null && !userId.isEmpty()) {
                sDn = distinguishedName.toString(userId);
            } else if (deviceId != null && !deviceId.isEmpty()) {
                sDn = distinguishedName.toString(deviceId);
            } else { //if both are blank
                sDn = distinguishedName.toString(pkiTokenSerial);
            }

            VTapTroubleShootHandler.getInstance(context).addTraceLog("DistinguishedName : " + sDn, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiGenerateCsr - DistinguishedName: " + sDn, true);

            // The DN's character count is passed as its length, and the 2048-byte buffer bounds
            // the whole response.
            int generateEccCsrResult = pkiTAInterface.getInstance(context).pkiGenerateEccCsr(
                    vmHandle, functionId, sDn, sDn.length(), pin, rememberPin, bEccResponse, bEccResponse.length);

            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("generateEccCsrResult : " + generateEccCsrResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiGenerateCsr - generateEccCsrResult : " + generateEccCsrResult, true);

            Log.v(TAG, "######## generateEccCsrResult: " + generateEccCsrResult);
            final String csr = new String(VTapUtility.trim(bEccResponse));

            VTapTroubleShootHandler.getInstance(context).addTraceLog("csr : " + csr + "\n" + " csr length:" + csr.length(), true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiGenerateCsr - csr length: " + csr.length(), true);

            if (generateEccCsrResult == VTapConstants.VTAP_TA_FUNC_OK) {

                // The trimmed string of the whole buffer is used only to make sure the TA wrote
                // something; the parsing below works on the raw bytes.
                if (!csr.isEmpty()) {

                    if (bEccResponse.length > 0) {

                        final int csrLenLength = 4;
                        final int signLenLength = 4;
                        final int certLenLength = 4;

                        // Store start and end index for all items
                        int startIndexOfCsrLen = 0;
                        int endIndexOfCsrLen = csrLenLength;

                        // The response is three length-prefixed fields: a 4-byte little-endian CSR
                        // length, the CSR, a 4-byte signature length, the signature, a 4-byte
                        // certificate length, and the certificate. Example: a CSR length of 16
                        // puts the CSR at bytes 4 to 19 and the signature length at 20 to 23.
                        byte[] bCsrLength = Arrays.copyOfRange(bEccResponse, startIndexOfCsrLen, endIndexOfCsrLen);

                        if (bCsrLength.length == csrLenLength) {
                            //4 bytes to integer
                            int iCsrLength = ByteBuffer.wrap(bCsrLength).order(ByteOrder.LITTLE_ENDIAN).getInt();

                            // Get CSR
                            int startIndexOfCsr = endIndexOfCsrLen;
                            int endIndexOfCsr = startIndexOfCsr + iCsrLength;

                            byte[] bCsr = Arrays.copyOfRange(bEccResponse, startIndexOfCsr, endIndexOfCsr);
                            String sCsr = new String(bCsr);

                            // Get Sign Length
                            int startIndexOfSignLength = endIndexOfCsr;
                            int endIndexOfSignLength = startIndexOfSignLength + signLenLength;
                            byte[] bSignLength = Arrays.copyOfRange(bEccResponse, startIndexOfSignLength, endIndexOfSignLength);

                            if (bSignLength.length == signLenLength) {
                                //4 bytes to integer
                                int iSignLength = ByteBuffer.wrap(bSignLength).order(ByteOrder.LITTLE_ENDIAN).getInt();

                                // Get Sign
                                int startIndexOfSign = endIndexOfSignLength;
                                int endIndexOfSign = startIndexOfSign + iSignLength;
                                byte[] bSign = Arrays.copyOfRange(bEccResponse, startIndexOfSign, endIndexOfSign);
                                // Android's DEFAULT Base64 flag inserts line breaks and ends with
                                // a newline; trim removes that final newline before sending.
                                String sEncodedSign = Base64.encodeToString(bSign, Base64.DEFAULT).trim();

                                // Get Cert Length
                                int startIndexOfCertLength = endIndexOfSign;
                                int endIndexOfCertLength = startIndexOfCertLength + certLenLength;
                                byte[] bCertLength = Arrays.copyOfRange(bEccResponse, startIndexOfCertLength, endIndexOfCertLength);

                                String sEncodedCert = "";
                                if (bCertLength.length == certLenLength) {
                                    //4 bytes to integer
                                    int iCertLength = ByteBuffer.wrap(bCertLength).order(ByteOrder.LITTLE_ENDIAN).getInt();

                                    // Get Cert if cert length is not 0
                                    if (iCertLength > 0) {
                                        int startIndexOfCert = endIndexOfCertLength;
                                        int endIndexOfCert = startIndexOfCert + iCertLength;

                                        byte[] bCert = Arrays.copyOfRange(bEccResponse, startIndexOfCert, endIndexOfCert);

                                        sEncodedCert
                                                = "-----BEGIN CERTIFICATE-----\n"
                                                + Base64.encodeToString(bCert, Base64.DEFAULT).trim()
                                                + "\n-----END CERTIFICATE-----\n";
                                    }
                                }

                                final VTapServerRequestHandler requestHandler = new VTapServerRequestHandler(context);
                                // The server's result code becomes this method's result, whether
                                // it reports success or failure.
                                result = requestHandler.pkiFunctionSendCsr(functionId, userId, deviceId, sCsr, sEncodedSign, sEncodedCert, pkiTokenSerial);
                            }
                        }
                    }
                }
            } else if (VTapConstants.VTAP_VOS_TIME_FAILURE_ERROR_CODES.contains(generateEccCsrResult)) {
                result = 41010;
            }
        } else {
            // Error, get a valid vmhandle
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** pkiGenerateCsr : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiGenerateCsr - ***  Invalid vmHandle: " + vmHandle, true);
        }

        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiGenerateCsr - pkiGenerateCsrResult : " + result, true);
        return result;

    }


    public int pkiFunctionAuthenticate(String userId,
                                       String deviceId,
                                       String pkiTokenSerial,
                                       String messageId,
                                       String dataToBeSigned,
                                       boolean reject) {
        // The Base64 input is decoded and joined with fields into one pipe-separated message,
        // which the PKI TA signs. Example: data abc, serial T1, no user id, device D, reject
        // false, message M gives abc|T1||D|true|M|2.0. When signing fails, a rejection returns
        // 41161 and any other case returns 41103.
        int result = 41103;

        byte[] bSignedMsg = new byte[1024];
        dataToBeSigned = new String(Base64.decode(dataToBeSigned, Base64.DEFAULT));
        String inputmsg = (
                dataToBeSigned.trim() + "|"
                        + pkiTokenSerial + "|"
                        + (TextUtils.isEmpty(userId) ? "" : userId) + "|"
                        + (!TextUtils.isEmpty(deviceId) ? deviceId : "") + "|"
                        + java.lang.Boolean.toString(!reject) + "|"
                        + messageId + "|"
                        + "2.0").trim();

        Log.v(TAG, "######## pkiFunctionAuthenticate raw auth signature : " + inputmsg);
        // getBytes uses the platform default charset, so the signed bytes are the default-charset
        // form of the joined message.
        byte bInputMsgToSign[] = inputmsg.getBytes();

        int signResult = authSign(bInputMsgToSign, bSignedMsg);
        Log.v(TAG, "######## pkiFunctionAuthenticate signResult: " + signResult);

        if (signResult == VTapConstants.VTAP_TA_FUNC_OK) {
            // The trimmed signature is Base64-encoded and trimmed, and the server's answer becomes
            // the result.
            String base64Signature = Base64.encodeToString(VTapUtility.trim(bSignedMsg), Base64.DEFAULT).trim();
            result = new VTapServerRequestHandler(context).pkiFunctionAuthResponse(pkiTokenSerial, userId, deviceId, base64Signature, !reject, messageId);

        } else if (reject) {
            result = 41161;
        }

        return result;
    }

    public boolean verifySignature(int functionId, byte[] bCert) {
        // True only when the TA reports OK for this function's certificate; a zero handle gives
        // false.
        boolean bVerifySignatureResult = false;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {

            // Verify signature
            int verifySignatureResult = pkiTAInterface.getInstance(context).pkiVerifySignature(vmHandle, functionId, bCert, bCert.length);
            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("verifySignature verifySignatureResult : " + verifySignatureResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "verifySignature - verifySignatureResult: " + verifySignatureResult, true);

            if (verifySignatureResult == VTapConstants.VTAP_TA_FUNC_OK) {
                bVerifySignatureResult = true; //verify OK
            }
        } else {
            // Error, get a valid vmHandle
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** verifySignature : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "verifySignature - *** Invalid vmHandle: " + vmHandle, true);
        }
        return bVerifySignatureResult;
    }


    private int authSign(final byte[] bInputMsgToSign, byte[] bSignedMsg) {

        // Signs with function id 0 and returns the raw TA code, or 0 when the handle is zero.
        int signResult = 0;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {
            signResult = pkiTAInterface.getInstance(context).pkiEccSha256Sign(vmHandle,
                    0,
                    bInputMsgToSign,
                    bInputMsgToSign.length,
                    bSignedMsg,
                    bSignedMsg.length);

            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("authSign signResult : " + signResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "authSign - signResult : " + signResult, true);
        } else {
            // Error, get a valid vmHandle
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** authSign : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "authSign - *** Invalid vmHandle: " + vmHandle, true);
        }
        return signResult;
    }

    public String pkiVMessageDecrypt(byte[] encryptedMessage) {
        // Returns the decrypted text on success; otherwise it returns the code 41125 as a string,
        // so callers must tell a code apart from a message. The output buffer is the input's size,
        // and function id 1 is passed.
        String result = "41125";
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {

            byte[] bDecryptedMsg = new byte[encryptedMessage.length];

            int decryptionResult = pkiTAInterface.getInstance(context).pkiDecryptMsg(
                    vmHandle,
                    1,
                    encryptedMessage,
                    encryptedMessage.length,
                    bDecryptedMsg,
                    bDecryptedMsg.length);

            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiVMessageDecrypt decryptionResult : " + decryptionResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiVMessageDecrypt - DecryptionResult: " + decryptionResult, true);
            if (decryptionResult == VTapConstants.VTAP_TA_FUNC_OK) {
                result = new String(VTapUtility.trim(bDecryptedMsg));
            }
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** pkiVMessageDecrypt : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiVMessageDecrypt - Invalid vmHandle: " + vmHandle, true);
        }
        return result;
    }

    public int pkiFunctionDocSign(String userId,
                                  String deviceId,
                                  String pkiTokenSerial,
                                  String messageId,
                                  String dataToBeSigned,
                                  boolean reject) {

        int result = 41107;

        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {

            byte[] bSignedMsg = new byte[1024];
            // The Base64 input decodes to hex text, which is turned into raw bytes; for example,
            // decoded text 0a1b becomes the bytes 0x0a and 0x1b, which are signed with function id
            // 2.
            byte byteDataToBeSigned[] = VTapUtility.hexStringToByteArray(
                    new String(Base64.decode(dataToBeSigned, Base64.DEFAULT)));

            int eccSha256SignResult = pkiTAInterface.getInstance(context).pkiEccSha256Sign(
                    vmHandle,
                    2,
                    byteDataToBeSigned,
                    byteDataToBeSigned.length,
                    bSignedMsg,
                    bSignedMsg.length);

            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionDocSign eccSha256SignResult : " + eccSha256SignResult, true);
            Log.v(TAG, "######## pkiFunctionDocSign eccSha256SignResult: " + eccSha256SignResult);

            if (eccSha256SignResult == VTapConstants.VTAP_TA_FUNC_OK) {
                // Convert to base64
                String hexStringSigned = VTapUtility.bytesToHex(VTapUtility.trim(bSignedMsg));

                String base64Signature = Base64.encodeToString(hexStringSigned.getBytes(), Base64.DEFAULT);

                result = new VTapServerRequestHandler(context).pkiFunctionDocSignResponse(pkiTokenSerial,
                        userId,
                        deviceId,
                        messageId,
                        !reject,
                        base64Signature);
            } else if (VTapConstants.VTAP_VOS_TIME_FAILURE_ERROR_CODES.contains(eccSha256SignResult)) {
                result = 41010;
            }
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** pkiFunctionDocSign : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "pkiFunctionDocSign - Invalid vmHandle: " + vmHandle, true);
        }
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiFunctionDocSign - Result: " + result, true);
        return result;
    }

    public boolean isPkiFunctionPinRemembered(int functionId) {
        // Any positive TA result means the function's PIN is remembered; a zero handle leaves 0,
        // which gives false.
        int pkiIsMobileIdPinRememberedResult = 0;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {
            pkiIsMobileIdPinRememberedResult = pkiTAInterface.getInstance(context).pkiIsMobileIdPinRemembered(vmHandle, functionId);
            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("isPkiFunctionPinRemembered : " + pkiIsMobileIdPinRememberedResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "isPkiFunctionPinRemembered: " + pkiIsMobileIdPinRememberedResult, true);

        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** isPkiFunctionPinRemembered : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "isPkiFunctionPinRemembered - Invalid vmHandle: " + vmHandle, true);
        }

        return pkiIsMobileIdPinRememberedResult > 0;
    }

    public int pkiFunctionCheckPin(int functionId, String pinForCheck, boolean rememberPin) {
        // Unlike checkPin, the PIN is not checked for format here. OK maps to 41114, -30303 to
        // 40802, and any other TA code to 41115, which is also returned for a zero handle.
        int pkiFunctionCheckPinResult = 41115;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();

        if (vmHandle != 0) {
            pkiFunctionCheckPinResult = pkiTAInterface.getInstance(context).pkiCheckMobileIdPin(vmHandle, functionId, pinForCheck, rememberPin);
            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionCheckPin : " + pkiFunctionCheckPinResult, true);

            if (pkiFunctionCheckPinResult == VTapConstants.VTAP_TA_FUNC_OK) {
                pkiFunctionCheckPinResult = 41114;
            } else if (pkiFunctionCheckPinResult == -30303) {
                pkiFunctionCheckPinResult = 40802;
            } else {
                pkiFunctionCheckPinResult = 41115;
            }
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** pkiFunctionCheckPin : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionCheckPin - Invalid vmHandle: " + vmHandle, false);
        }

        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionCheckPin - pkiFunctionCheckPinResult: " + pkiFunctionCheckPinResult, true);

        return pkiFunctionCheckPinResult;
    }

    public int pkiFunctionChangePin(int functionId, String oldPin, String newPin) {
        // OK maps to 41116, -30401 to 41119, -30303 to 40802 and any other code to 41117, the same
        // value a zero handle returns.
        int changePinResult = 41117;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();

        if (vmHandle != 0) {

            changePinResult = pkiTAInterface.getInstance(context).pkiChangeMobileIdPin(vmHandle, functionId, oldPin, newPin);
            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionChangePin : " + changePinResult, true);

            if (changePinResult == VTapConstants.VTAP_TA_FUNC_OK) {
                changePinResult = 41116;
            } else if (changePinResult == -30401) {
                changePinResult = 41119;
            } else if (changePinResult == -30303) {
                changePinResult = 40802;
            } else {
                changePinResult = 41117;
            }
        } else {
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** pkiFunctionChangePin : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "pkiFunctionChangePin - Invalid vmHandle: " + vmHandle, true);
        }


        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiFunctionChangePin - Result: " + changePinResult, true);

        return changePinResult;
    }

    /**
     * Replaces the pre-generated key with the active authentication key.
     *
     * @return TA result, or 0 without a valid vmHandle
     */
    public int replacePreGenKey() {
        // Returns the raw TA result with no code mapping, and 0 with a zero handle, without
        // logging that case.
        int result = 0;
        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        if (vmHandle != 0) {

            result = pkiTAInterface.getInstance(context).pkiReplacePreGenKeyWithActiveAuthKey(vmHandle);
            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkcReplacePreGenKeyWithActiveAuthKey result: " + result, true);
            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "replacePreGenKey - Result: " + result, true);
        }

        return result;
    }

    public int setAdditionalData(final VTapInterface.AdditionDataType type, final String value) {
        // Stores the value under the type's key in the same secure preferences that hold tokens
        // and defaults, and always reports 41020.
        final String tag = getAdditionDataTag(type);
        final SecurePreferences vtap_settings = new SecurePreferences(context);
        vtap_settings.put(tag, value);
        Log.d("setAdditionData", "41020");

        return 41020;
    }


    public String getAdditionalData(final VTapInterface.AdditionDataType type) {
        // Returns whatever is stored under the type's key, as the preferences return it.
        final String tag = getAdditionDataTag(type);
        final SecurePreferences vtap_settings = new SecurePreferences(context);
        return vtap_settings.get(tag);

    }

    public int disableAdditionalData(final VTapInterface.AdditionDataType type) {
        // Removes the key and always reports 41019, whether or not a value was stored.
        final String tag = getAdditionDataTag(type);
        final SecurePreferences vtap_settings = new SecurePreferences(context);
        vtap_settings.remove(tag);
        return 41019;
    }


    /**
     * Get the tag accordingly
     *
     * @param type
     * @return preference key for the given type
     */

    private String getAdditionDataTag(VTapInterface.AdditionDataType type){
        // Most message types drop their MESSAGE_TYPE_ prefix in the key, and DOC_SIGN becomes
        // DOCSIGN without an underscore; changing a key orphans values already stored under the
        // old one.
        switch (type) {
            case PUSH_NOTIFICATION_REGISTER:
                return "PUSH_NOTIFICATION_REGISTER";
            case MESSAGE_TYPE_ASP_CERT:
                return "ASP_CERT";
            case MESSAGE_TYPE_SMP_MSG:
                return "SMP_MSG";
            case MESSAGE_TYPE_ASP_CERT_RENEW:
                return "ASP_CERT_RENEW";
            case MESSAGE_TYPE_ASP_CERT_EXPIRED:
                return "ASP_CERT_EXPIRED";
            case MESSAGE_TYPE_ASP_DOC_CERT:
                return "ASP_DOC_CERT";
            case MESSAGE_TYPE_ASP_DOC_CERT_RENEW:
                return "ASP_DOC_CERT_RENEW";
            case MESSAGE_TYPE_ASP_DOC_CERT_EXPIRED:
                return "ASP_DOC_CERT_EXPIRED";
            case MESSAGE_TYPE_AUTH:
                return "AUTH";
            case MESSAGE_TYPE_DOC_SIGN:
                return "DOCSIGN";
            case MESSAGE_TYPE_SMP_CERT:
                return "SMP_CERT";
            case MESSAGE_TYPE_SMP_CERT_RENEW:
                return "SMP_CERT_RENEW";
            case MESSAGE_TYPE_SMP_CERT_EXPIRED:
                return "SMP_CERT_EXPIRED";
            case MESSAGE_TYPE:
                return "MESSAGE_TYPE";
            default:
                return "";
        }

    }



    /**
     * Parses the same response layout as pkiGenerateCsr, but tests all preconditions in one
     * condition, logs the full CSR and calls the synchronous send. There is no time-failure
     * mapping, so every TA failure returns 41101.
     */
    public int pkiGenerateCsrSync(int functionId, String userId, String deviceId, String pkiTokenSerial, DistinguishedName distinguishedName, String pin, boolean rememberPin) {
        int result = 41101;

        long vmHandle = LoadTaWrapper.getInstance().getVmHandle();
        byte[] bEccResponse = new byte[2048];

        if (vmHandle != 0) {

            String sDn;
            if (userId != null && !userId.isEmpty()) {
                sDn = distinguishedName.toString(userId);
            } else if (deviceId != null && !deviceId.isEmpty()) {
                sDn = distinguishedName.toString(deviceId);
            } else { //if both are blank
                sDn = distinguishedName.toString(pkiTokenSerial);
            }

            VTapTroubleShootHandler.getInstance(context).addTraceLog("DistinguishedName : " + sDn, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiGenerateCsrSync - DistinguishedName : " + sDn, true);

            int generateEccCsrResult = pkiTAInterface.getInstance(context).pkiGenerateEccCsr(
                    vmHandle, functionId, sDn, sDn.length(), pin, rememberPin, bEccResponse, bEccResponse.length);

            LoadTaWrapper.getInstance().releaseVmHandle();
            VTapTroubleShootHandler.getInstance(context).addTraceLog("generateEccCsrResultSync : " + generateEccCsrResult, true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiGenerateCsrSync - generateEccCsrResultSync : " + generateEccCsrResult, true);

            final String csr = new String(VTapUtility.trim(bEccResponse));
            VTapTroubleShootHandler.getInstance(context).addTraceLog("csr : " + csr + "\n" + " csr length:" + csr.length(), true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiGenerateCsrSync - csr: " + csr + "csr length: " + csr.length(), true);

            if (generateEccCsrResult == VTapConstants.VTAP_TA_FUNC_OK && !csr.isEmpty() && bEccResponse.length > 0) {

                final int csrLenLength = 4;
                final int signLenLength = 4;
                final int certLenLength = 4;

                // Store start and end index for all items
                int startIndexOfCsrLen = 0;
                int endIndexOfCsrLen = csrLenLength;

                byte[] bCsrLength = Arrays.copyOfRange(bEccResponse, startIndexOfCsrLen, endIndexOfCsrLen);

                if (bCsrLength.length == csrLenLength) {
                    //4 bytes to integer
                    int iCsrLength = ByteBuffer.wrap(bCsrLength).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // Get CSR
                    int startIndexOfCsr = endIndexOfCsrLen;
                    int endIndexOfCsr = startIndexOfCsr + iCsrLength;

                    byte[] bCsr = Arrays.copyOfRange(bEccResponse, startIndexOfCsr, endIndexOfCsr);
                    String sCsr = new String(bCsr);

                    // Get Sign Length
                    int startIndexOfSignLength = endIndexOfCsr;
                    int endIndexOfSignLength = startIndexOfSignLength + signLenLength;
                    byte[] bSignLength = Arrays.copyOfRange(bEccResponse, startIndexOfSignLength, endIndexOfSignLength);

                    if (bSignLength.length == signLenLength) {
                        //4 bytes to integer
                        int iSignLength = ByteBuffer.wrap(bSignLength).order(ByteOrder.LITTLE_ENDIAN).getInt();

                        // Get Sign
                        int startIndexOfSign = endIndexOfSignLength;
                        int endIndexOfSign = startIndexOfSign + iSignLength;
                        byte[] bSign = Arrays.copyOfRange(bEccResponse, startIndexOfSign, endIndexOfSign);
                        String sEncodedSign = Base64.encodeToString(bSign, Base64.DEFAULT).trim();

                        // Get Cert Length
                        int startIndexOfCertLength = endIndexOfSign;
                        int endIndexOfCertLength = startIndexOfCertLength + certLenLength;
                        byte[] bCertLength = Arrays.copyOfRange(bEccResponse, startIndexOfCertLength, endIndexOfCertLength);

                        String sEncodedCert = "";
                        if (bCertLength.length == certLenLength) {
                            //4 bytes to integer
                            int iCertLength = ByteBuffer.wrap(bCertLength).order(ByteOrder.LITTLE_ENDIAN).getInt();

                            // Get Cert if cert length is not 0
                            if (iCertLength > 0) {
                                int startIndexOfCert = endIndexOfCertLength;
                                int endIndexOfCert = startIndexOfCert + iCertLength;

                                byte[] bCert = Arrays.copyOfRange(bEccResponse, startIndexOfCert, endIndexOfCert);
                                sEncodedCert
                                        = "-----BEGIN CERTIFICATE-----\n"
                                        + Base64.encodeToString(bCert, Base64.DEFAULT).trim()
                                        + "\n-----END CERTIFICATE-----\n";
                            }
                        }

                        final VTapServerRequestHandler requestHandler = new VTapServerRequestHandler(context);
                        result = requestHandler.pkiFunctionSendCsrSync(functionId, userId, deviceId, sCsr, sEncodedSign, sEncodedCert, pkiTokenSerial);
                    }
                }
            }
        } else {
            // Error, get a valid vmhandle
            VTapTroubleShootHandler.getInstance(context).addTraceLog(" *** pkiGenerateCsr : Invalid vmHandle: " + vmHandle, true);
            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiGenerateCsrSync - *** Invalid vmHandle: " + vmHandle, true);
        }

        return result;
    }

    public int pkiCertDownloadSync(String tokenSerial, int functionId) {
        return 0;
    }

    /**
     * True only when provisioning is done, the serial matches the loaded PKI serial ignoring case,
     * the function id is 0, 1 or 2, a cert id is stored for it, and that file exists under
     * files/<serial>/. Example: id 1 reads the key <serial>_vMessageCertId.
     */
    public boolean checkCertExists(String pkiTokenSerial, int functionId) {
        String sTokenSerialToVerify = getPKITokenSerial();
        File certificateFile = null;
        if (isProvisioningDone() && !pkiTokenSerial.equalsIgnoreCase("")
                && pkiTokenSerial.equalsIgnoreCase(sTokenSerialToVerify)
                && ( functionId == 0
                        || functionId == 1
                        || functionId == 2)) {
            SecurePreferences securePreferences = new SecurePreferences(context);
            String certId = "";
            switch (functionId) {
                case 0:
                    // Keys are built from the loaded serial rather than the argument, so a
                    // case-different argument still finds the stored id.
                    certId = securePreferences.get(sTokenSerialToVerify + "_authCertId");
                    break;
                case 1:
                    certId = securePreferences.get(sTokenSerialToVerify + "_vMessageCertId");
                    break;
                case 2:
                    certId = securePreferences.get(sTokenSerialToVerify + "_docSignCertId");
                    break;
                default:
                    break;
            }


            if (!TextUtils.isEmpty(certId)) {
                certificateFile = new File(context.getFilesDir() + "/" + sTokenSerialToVerify + "/", certId);
            }

            return (certificateFile != null && certificateFile.exists());
        }

        return false;
    }

    /**
     * Uses the same per-function keys as checkCertExists but without provisioning or serial
     * checks; the serial is used exactly as given, and an id other than 0, 1 or 2 returns an empty
     * id.
     */
    public String getCertId(String pkiTokenSerial, int functionId) {
        String certId = "";
        SecurePreferences securePreferences = new SecurePreferences(context);
        switch (functionId) {
            case 0:
                certId = securePreferences.get(pkiTokenSerial + "_authCertId");
                break;
            case 1:
                certId = securePreferences.get(pkiTokenSerial + "_vMessageCertId");
                break;
            case 2:
                certId = securePreferences.get(pkiTokenSerial + "_docSignCertId");
                break;
            default:
                break;
        }

        return certId;
    }
}
