/*
 * Tracks whether the app stayed paused for more than 500 ms, as one lazily created Observable per
 * process. A pause starts a one-shot timer that sets the flag to true; a resume within 500 ms
 * stops it first, so the flag stays false. Each change goes to observers as a Boolean, and the one
 * set by the timer arrives on the Timer's own thread.
 */
package com.caldefen.android.vguard;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

final class AppInBackgroundFinder extends Observable {

    private static volatile AppInBackgroundFinder mInstance = null;

    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 500;

    private volatile boolean mWasInBackground;

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    /**
     * Double-checked locking on the volatile field creates one instance; after destroy the next
     * call builds a fresh one.
     */
    public static AppInBackgroundFinder getInstance() {
        if (mInstance == null) {
            synchronized (AppInBackgroundFinder.class) {
                if (mInstance == null) {
                    mInstance = new AppInBackgroundFinder();
                }
            }
        }
        return mInstance;
    }

    private AppInBackgroundFinder() {

    }

    public void destroy() {
        stopActivityTransitionTimer();
        deleteObservers();
        mInstance = null;
    }

    public void startActivityTransitionTimer() {
        // A cancelled Timer can't be reused, so each start discards the old one and builds a new
        // one, leaving at most one pending task.
        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                mWasInBackground = true;
                updateObservers(mWasInBackground);
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Always resets the flag and notifies observers, even when no timer was running.
     */
    public void stopActivityTransitionTimer() {
        if(mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }

        mWasInBackground = false;
        updateObservers(mWasInBackground);
    }

    private void updateObservers(boolean wasInBackground) {
        // Observable notifies only after setChanged, so both calls are needed for every update.
        setChanged();
        notifyObservers(wasInBackground);
    }

    public boolean wasInBackground() {
        return mWasInBackground;
    }
}
