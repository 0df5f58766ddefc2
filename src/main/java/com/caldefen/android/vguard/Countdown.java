package com.caldefen.android.vguard;

/**
 * A countdown that runs while the app is in the foreground: stopped when an activity pauses and
 * started again when one resumes.
 */
interface Countdown {

    void startCountdown();

    void stopCountdown();
}
