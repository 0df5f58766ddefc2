/*
 * Watches this process's own /proc/<pid>/maps file and rescans it each time it is closed after a
 * read. It looks for any key of Config.runtime, and a match is reported to the ScanListener as one
 * Threat built from that key's JSON entry. check() always returns an empty list, so detection
 * happens only through the observer chain started in the constructor. On CLOSE_NOWRITE the
 * observer stops itself, a worker thread scans the file, and the event thread waits for the
 * worker. The event thread then pops the stack and attaches a fresh observer.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.os.FileObserver;

import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeCodeInjectCheck implements Check {
    private static final String TAG = "RuntimeCodeInjectCheck";

    private ScanListener mScanListener;
    /**
     * Each key is a substring searched for in every maps line and also the key of its threat
     * details in Config.runtime.
     */
    private List<String> mSharedObjectsToScanFor;
    /**
     * Written by detectInjectedSO just before it returns true, and read afterwards by the worker
     * to look up the threat details.
     */
    private String mDetectedSharedObject;
    /**
     * Keeps the attached observer referenced from this check; each detection pops the old one
     * before pushing the new one, so one remains in the steady state.
     */
    private Stack<FileObserver> observers = new Stack<>();

    public RuntimeCodeInjectCheck(ScanListener scanListener) {
        mScanListener = scanListener;
        attachProcMapsObserver();
        Iterator<String> keys = Config.runtime.keys();
        mSharedObjectsToScanFor = new ArrayList<>();
        while (keys.hasNext()) {
            mSharedObjectsToScanFor.add(keys.next());
        }
    }

    private String getProcMapsPath() {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        Log.d(TAG, String.format("pid: %d, uid; %d", pid, uid));
        // For example, pid 4321 gives "/proc/4321/maps".
        String maps = String.format(Locale.getDefault(), "/proc/%d/maps", pid);
        return maps;
    }

    /**
     * Reads the file line by line and returns true at the first line containing any key, testing
     * keys in Config.runtime iteration order. An IOException is logged and yields false.
     */
    private boolean detectInjectedSO() {
        boolean hasInjectedSO = false;
        String maps = getProcMapsPath();
        try (BufferedReader reader = new BufferedReader(new FileReader(maps))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (String sharedObject: mSharedObjectsToScanFor) {
                    Log.d(TAG, "Checking for " + sharedObject);
                    if (line.contains(sharedObject)) {
                        Log.w(TAG, sharedObject + " detected!");
                        this.mDetectedSharedObject = sharedObject;
                        hasInjectedSO = true;
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, TAG, e);
        }
        return hasInjectedSO;
    }

    private void attachProcMapsObserver() {
        String maps = getProcMapsPath();
        final FileObserver fileObserver = new FileObserver(maps) {
            @Override
            public void onEvent(int event, String s) {
                switch (event) {
                        // file closed
                        case FileObserver.CLOSE_NOWRITE:
                            Log.d(TAG, "CLOSE_NOWRITE");
                            // Watching stops before the scan so that the scan's own read and close
                            // of the maps file cannot trigger another event.
                            stopWatching();
                            startInjectedSharedObjectDetection();
                            break;
                        default:
                            break;
                        }
            }
        };
        observers.push(fileObserver);
        fileObserver.startWatching();
    }

    /**
     * Runs on the observer's event thread and blocks it with join, so only one scan runs at a
     * time.
     */
    private void startInjectedSharedObjectDetection() {
        final Thread t =
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (detectInjectedSO()) {
                                    Log.d(TAG, "Maybe lock v-os");
                                    final List<Threat> detectedInjectedSOThreats = new ArrayList<>();
                                    try {
                                        // The entry must have "threat_class", "threat_name" and
                                        // "threat_info"; if any is missing, the exception is
                                        // logged and nothing is reported.
                                        JSONObject o = Config.runtime.getJSONObject(mDetectedSharedObject);
                                        detectedInjectedSOThreats.add(new Threat(
                                                o.getString("threat_class"),
                                                o.getString("threat_name"),
                                                o.getString("threat_info")
                                        ));
                                        mScanListener.onScanComplete(
                                                detectedInjectedSOThreats,
                                                "threatResponseDialogRuntimeCodeInject");
                                    } catch (JSONException e) {
                                        Log.e(TAG, TAG, e);
                                    }
                                }
                            }
                        });
        t.start();
        try {
            t.join();
            // A new observer is attached only after the worker finishes. If the join is
            // interrupted, the stopped observer stays on the stack and no new one is attached.
            observers.pop();
            attachProcMapsObserver();
        } catch (InterruptedException e) {
            Log.e(TAG, TAG, e);
        }
    }

    @Override
    public List<Threat> check() {
        // Results come only through the ScanListener callback, never through this return value.
        return new ArrayList<Threat>();
    }
}
