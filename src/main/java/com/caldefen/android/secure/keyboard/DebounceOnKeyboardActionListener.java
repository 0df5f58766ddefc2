/*
 * Turns raw keyboard key events into single-tap and double-tap callbacks for subclasses, holding
 * back the shift key so that a second press can be told apart. onKey hands every non-shift key to
 * onVKey at once. A shift press is delayed for 200 ms through a Handler-posted Runnable, and it
 * becomes a double tap if another shift arrives within that span. The fields isSingleTap,
 * mPrimaryCode and mKeycode are shared between onKey and the Runnable and record the pending key.
 */
package com.caldefen.android.secure.keyboard;

import android.inputmethodservice.KeyboardView;
import android.os.Handler;

import com.caldefen.android.internal.vguard.util.Log;

abstract public class DebounceOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {

    private static final int SHIFT_CODE = -1;
    private static final long TIME_SPAN = 200;

    private long lastClickTime = 0;
    private long doubleClickTimeSpanInMillis = TIME_SPAN;

    /**
     * Created with the Looper of the thread that builds the listener, so the delayed shift
     * delivery runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * True once a key has been taken as a single press; for a shift it means a single-tap delivery
     * is still pending.
     */
    private boolean isSingleTap;

    private int mPrimaryCode;
    private int[] mKeycode;

    /**
     * Fires 200 ms after a lone shift press and delivers it as a single tap, unless a double tap
     * cleared isSingleTap or another key removed this callback first.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isSingleTap) {
                onVKey(mPrimaryCode, mKeycode);
                isSingleTap = false;
            }
        }
    };

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onKey(int primaryCode, int[] keycode) {
        // A non-shift key that arrives while a shift is still pending flushes that shift first, so
        // onVKey sees the shift and then the key, in that order.
        if (primaryCode != SHIFT_CODE && isSingleTap && mPrimaryCode == SHIFT_CODE) {
            handler.removeCallbacks(runnable);
            onVKey(mPrimaryCode, mKeycode);
        }
        mPrimaryCode = primaryCode;
        mKeycode = keycode;

        // A pending single shift is delivered above before the callback is removed, so shift
        // followed quickly by a letter delivers the shift and then the letter.
        if (primaryCode != SHIFT_CODE) {
            isSingleTap = true;
            handler.removeCallbacks(runnable);
            onVKey(mPrimaryCode, mKeycode);
        } else {
            Log.d("DebounceOnKeyboardActionListener", "last SHIFT key Click Time :" + lastClickTime);
            long clickTime = System.currentTimeMillis();
            // Example: shifts at 1000 ms and 1150 ms give 150 < 200, which is a double tap.
            // lastClickTime is not updated on this branch, so a third shift at 1180 ms is also
            // measured against 1000 and counts as another double tap.
            if (clickTime - lastClickTime < doubleClickTimeSpanInMillis) {
                isSingleTap = false;
                handler.removeCallbacks(runnable);
                onDoubleTapVKey(mPrimaryCode, mKeycode);
            } else {
                isSingleTap = true;
                // Delivery is deferred so that a second shift within the window can cancel it.
                handler.postDelayed(runnable,
                        TIME_SPAN);
                lastClickTime = clickTime;
            }
        }
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    abstract public void onVKey(int primaryCode, int[] keycode);

    //to handle double click event
    abstract public void onDoubleTapVKey(int primaryCode, int[] keycode);

}
