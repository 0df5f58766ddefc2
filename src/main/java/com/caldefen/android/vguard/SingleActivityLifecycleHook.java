/*
 * Lifecycle hook for a single-activity app. Pausing starts the background-transition timer.
 * Resuming stops that timer, after first requesting a new scan and a fresh profile and signatures
 * when the engine has started.
 */
package com.caldefen.android.vguard;

import com.caldefen.android.internal.vguard.util.Log;

public class SingleActivityLifecycleHook implements VGuardLifecycleHook {

    private VGuard mVGuard;

    public SingleActivityLifecycleHook(VGuard vGuard) {
        mVGuard = vGuard;
    }

    @Override
    public void onPause(AppInBackgroundFinder appInBackgroundFinder) {
        appInBackgroundFinder.startActivityTransitionTimer();
    }

    @Override
    public void onResume(AppInBackgroundFinder appInBackgroundFinder) {
        // Nothing is requested before the engine has started, but the timer below is stopped
        // either way.
        if (mVGuard.getIsVosStarted()) {
            mVGuard.requestScan();

            Log.d("VGuard-lifecycle",
                    "Resume in app's activity, let's try to get new profile and signatures");

            mVGuard.getSignatureFromWebService();
        }
        appInBackgroundFinder.stopActivityTransitionTimer();
    }
}
