package com.caldefen.android.vguard;

/**
 * Told once the V-OS start call has returned, with its return code (negative when V-OS failed to
 * start).
 */
interface OnVosStartListener {

    void onVosStart(long vosReturnCode) throws VGException;
}
