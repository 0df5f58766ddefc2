/*
 * Starts the background timer when an activity pauses and, on a resume after a long enough
 * absence, asks VGuard for a new scan and fresh signatures.
 */
package com.caldefen.android.vguard;

import com.caldefen.android.internal.vguard.util.Log;

public class ActivityLifecycleHook implements VGuardLifecycleHook {

    private VGuard mVGuard;

    public ActivityLifecycleHook(VGuard vGuard) {
        mVGuard = vGuard;
    }

    @Override
    public void onPause(AppInBackgroundFinder appInBackgroundFinder) {
        appInBackgroundFinder.startActivityTransitionTimer();
    }

    @Override
    public void onResume(AppInBackgroundFinder appInBackgroundFinder) {
        // The flag must be read before stopActivityTransitionTimer, which resets it to false.
        if(appInBackgroundFinder.wasInBackground()) {
            if(mVGuard != null) {
                mVGuard.requestScan();
                Log.d("VGuard-lifecycle", "Resume in app's activity, let's try to get new profile and signatures");
                mVGuard.getSignatureFromWebService();
            }
        }
        appInBackgroundFinder.stopActivityTransitionTimer();
    }
}
