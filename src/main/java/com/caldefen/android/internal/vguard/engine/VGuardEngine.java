package com.caldefen.android.internal.vguard.engine;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.checks.Check;
import com.caldefen.android.internal.vguard.engine.checks.RuntimeCodeInjectCheck;
import com.caldefen.android.internal.vguard.models.RootDetectionData;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.vguard.VGDialogManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the threat checks on a worker thread: the level 1/2 checks, reported with
 * "threatResponseDialogL1L2", then the level 3 checks, reported with "threatResponseDialogL3".
 * After each report the matching dialog status is set, so the queued threat dialogs can show.
 * Config.others and Config.runtime must hold the signature's data before the engine is built.
 */
public class VGuardEngine {
    private static final String TAG = "VGuardEngine";

    private final Context mCtx;
    private final ScanListener mListener;
    private final NativeThreatsChecker mNativeChecker = new NativeThreatsChecker();
    // Watches the process maps from now on and reports to the listener by itself.
    private final RuntimeCodeInjectCheck mRuntimeCodeInjectCheck;
    private Check[][] mChecks;
    private Thread mScan;

    public VGuardEngine(Context ctx, ScanListener listener) {
        mCtx = ctx;
        mListener = listener;
        mRuntimeCodeInjectCheck = new RuntimeCodeInjectCheck(listener);
    }

    /**
     * Builds the checks from the decrypted signature {"signature":{"data":{...}}}; its optional
     * "RootDetection" lists extend the root checks' defaults.
     */
    public synchronized void setSignature(JSONObject sigJSON) {
        JSONObject data = sigJSON.optJSONObject(Signature.SIGNATURE);
        data = data == null ? null : data.optJSONObject(Signature.DATA);
        JSONObject rootDetection = data == null ? null : data.optJSONObject(Signature.ROOT_DETECTION);
        RootDetectionData rootDetectionData = rootDetection == null ? null
                : new Gson().fromJson(rootDetection.toString(), RootDetectionData.class);
        mChecks = Check.create(mCtx, rootDetectionData, mNativeChecker);
    }

    /**
     * Starts a scan unless one is running.
     */
    public synchronized void startScan() {
        if (isScanning()) {
            Log.d(TAG, "scan already running");
            return;
        }
        final Check[][] checks = mChecks;
        mScan = new Thread(new Runnable() {
            @Override
            public void run() {
                runLevel(checks[0], "threatResponseDialogL1L2", VGDialogManager.KEY_L1L2);
                runLevel(checks[1], "threatResponseDialogL3", VGDialogManager.KEY_L3);
            }
        }, TAG);
        mScan.start();
    }

    private void runLevel(Check[] checks, String alertCaller, String dialogStatus) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        List<Threat> threats = new ArrayList<>();
        for (Check check : checks) {
            for (Threat threat : check.check()) {
                // a check adds null when the signature lacks its threat details
                if (threat != null) {
                    threats.add(threat);
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        mListener.onScanComplete(threats, alertCaller);
        VGDialogManager.getInstance().setStatus(mCtx, dialogStatus, true);
    }

    /**
     * Interrupts a running scan; it ends before its next check and reports nothing more.
     */
    public synchronized void stopScan() {
        if (mScan != null) {
            mScan.interrupt();
        }
    }

    public synchronized boolean isScanning() {
        return mScan != null && mScan.isAlive();
    }
}
