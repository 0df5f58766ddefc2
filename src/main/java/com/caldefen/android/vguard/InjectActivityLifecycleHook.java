/*
 * Stops a Countdown while an activity is paused and restarts it on resume, driving the same
 * background timer as ActivityLifecycleHook but never triggering a scan.
 */
package com.caldefen.android.vguard;

class InjectActivityLifecycleHook implements VGuardLifecycleHook {

    private Countdown mCountdown;

    public InjectActivityLifecycleHook(Countdown countdown) {
        mCountdown = countdown;
    }

    @Override
    public void onPause(AppInBackgroundFinder appInBackgroundFinder) {
        mCountdown.stopCountdown();
        appInBackgroundFinder.startActivityTransitionTimer();
    }

    @Override
    public void onResume(AppInBackgroundFinder appInBackgroundFinder) {
        mCountdown.startCountdown();
        appInBackgroundFinder.stopActivityTransitionTimer();
    }
}
