package com.caldefen.android.vguard;

/**
 * What V-Guard does when the host's activity pauses or resumes. The finder tells whether the app
 * went to the background in between.
 */
public interface VGuardLifecycleHook {

    void onPause(AppInBackgroundFinder appInBackgroundFinder);

    void onResume(AppInBackgroundFinder appInBackgroundFinder);
}
