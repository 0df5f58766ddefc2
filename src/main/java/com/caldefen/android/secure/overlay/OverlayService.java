/*
 * Keeps two transparent system overlay windows on screen and turns touch events on the full-screen
 * one into an overlay-detected local broadcast. onCreate builds the keyboard listener, then the
 * window parameters, then the two views; onStartCommand attaches the views, and every later start
 * re-attaches them. On API 31 and above the service also watches the layout of the activity held
 * in Config.weakVisibleActivity. It takes the overlays down while a soft keyboard shrinks that
 * activity's visible frame, and puts them back once the keyboard is gone. onDestroy sends a stop
 * broadcast, detaches that listener and removes both windows.
 */
package com.caldefen.android.secure.overlay;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vguard.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class OverlayService extends Service implements View.OnTouchListener {

    public final static String TAG = "OverlayService";
    /**
     * Full-screen window whose touch listener is this service; it is the only view that can raise
     * the detection broadcast.
     */
    private LinearLayout overlayView;
    /**
     * Strip 20 pixels tall across the bottom; it has no listener and is only added and removed
     * together with overlayView.
     */
    private LinearLayout navigationView;
    WindowManager.LayoutParams oViewParams;
    WindowManager.LayoutParams navViewParams;
    /**
     * Read only on API 31 and above from Config.weakVisibleActivity, and held as a strong
     * reference until removeLayouts clears it.
     */
    private Activity topVisibleActivity;
    /**
     * Becomes true only after registration finished without an exception, so removeLayouts only
     * unregisters from a root this service actually joined.
     */
    private boolean keyboardListenersAttached = false;
    private ViewTreeObserver.OnGlobalLayoutListener nativeKeyboardLayoutListener;
    private View rootLayout;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start re-adds both windows; addLayouts removes them first, so repeated starts
        // don't stack duplicate windows.
        addLayouts();
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Hides the overlay while the soft keyboard covers part of the visible activity
        nativeKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Each layout pass posts its own check delayed by 100 ms, so a burst of passes
                // produces one check per pass.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Log.d(TAG, " overlayView onGlobalLayout isNativekeyvoardShow:" + isNativeKeyboardShowing());
                        // removeLayouts clears topVisibleActivity, so checks still pending after
                        // onDestroy do nothing.
                        if (topVisibleActivity != null) {
                            View decorView = topVisibleActivity.getWindow().getDecorView();
                            Rect rect = new Rect();
                            decorView.getWindowVisibleDisplayFrame(rect);
                            // Keyboard height is the display height minus the visible frame's
                            // bottom: with a 2400 px display and a frame ending at 1500 the result
                            // is 900 and the overlays are removed; a frame ending at 2400 or
                            // beyond gives 0 or less and they are re-added.
                            int keyboardHeightInPx = OverlayService.this.getUsableScreenHeight(topVisibleActivity) - rect.bottom;
                            Log.d(TAG, " overlayView KeyboardWillHide:" + keyboardHeightInPx);
                            if (keyboardHeightInPx > 0) {
                                OverlayService.this.doRemoveLayout();
                            } else {
                                OverlayService.this.addLayouts();
                            }
                        }
                    }
                }, 100);
            }
        };


        // The listener built above must already exist here, because initLayoutParam registers it
        // on the activity's root view.
        initLayoutParam();
        initLayouts();
    }

    private void initLayouts() {

        overlayView = new LinearLayout(this);
        overlayView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        navigationView = new LinearLayout(this);
        navigationView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Height in pixels of the default display as reported by getMetrics, compared by the keyboard
     * check against the visible frame's bottom.
     */
    private int getUsableScreenHeight(Activity activity) {
        final Display mDisplay = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        return metrics.heightPixels;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Casting truncates toward zero, so any coordinate strictly between -1 and 1 counts as 0.
        int touchedX = (int) event.getX();
        int touchedY = (int) event.getY();
        Log.d(TAG, "Oh!,Touch me: " + touchedX + ", " + touchedY);
        // The broadcast goes out only for an event at 0,0 while no input method is accepting text;
        // such events during typing are ignored.
        if (touchedX == 0 && touchedY == 0 && !isNativeKeyboardShowing()) {
            localBroadcast("vkey.android.vguard.VGUARD_OVERLAY_DETECTED");
        }
        // Returning true marks every event as consumed by this listener.
        return true;
    }

    private void initLayoutParam() {
        Log.d(TAG, " initLayoutParam");

        // Below Android O the windows use TYPE_SYSTEM_ALERT; from O onward they use
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            oViewParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        } else {
            oViewParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Height is 20 raw pixels, so the strip's physical size depends on screen density;
            // with only FLAG_NOT_FOCUSABLE set, touches in its area go to this window.
            navViewParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 20, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            navViewParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 20, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        navViewParams.gravity = Gravity.BOTTOM;

        // The keyboard listener is set up only here, so it follows the activity visible when the
        // service was created and never a later one.
        WeakReference<Activity> weakReference = Config.weakVisibleActivity;
        Log.d(TAG, " add weakReference:" + weakReference);
        Log.d(TAG, " .SDK_INT :" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 31) {
            if (weakReference != null) {
                topVisibleActivity = weakReference.get();
                if (topVisibleActivity != null) {
                    // A failure is only logged and leaves keyboardListenersAttached false, so the
                    // service then runs without keyboard tracking.
                    try {
                        rootLayout = (topVisibleActivity).getWindow().getDecorView().getRootView();
                        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(nativeKeyboardLayoutListener);
                        keyboardListenersAttached = true;
                        Log.d(TAG, " initLayoutParam add topVisibleActivity:" + topVisibleActivity);
                        Log.d(TAG, " initLayoutParam add the rootLayout:" + rootLayout);
                        Log.d(TAG, " initLayoutParam add the nativeKeyboardLayoutListener:" + nativeKeyboardLayoutListener);
                    } catch (Exception e) {
                        Log.d(TAG, " initLayoutParam Exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        localBroadcast("vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE");
        removeLayouts();
        super.onDestroy();
    }

    private void removeLayouts() {
        Log.d(TAG, " removeLayouts");
        // Clearing rootLayout and topVisibleActivity after unregistering also makes pending
        // delayed keyboard checks skip their work.
        if (keyboardListenersAttached) {
            if (rootLayout != null) {
                Log.d(TAG, " removeLayouts remove the topVisibleActivity:" + topVisibleActivity);
                Log.d(TAG, " removeLayouts remove the rootLayout:" + rootLayout);
                Log.d(TAG, " removeLayouts remove the nativeKeyboardLayoutListener:" + nativeKeyboardLayoutListener);
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(nativeKeyboardLayoutListener);
                rootLayout = null;
                topVisibleActivity = null;
            }
        }

        // Windows are removed whether or not a keyboard listener was attached.
        doRemoveLayout();
    }

    private void doRemoveLayout() {
        // Clearing the listener first means a removed overlay can no longer raise the detection
        // broadcast.
        overlayView.setOnTouchListener(null);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            if (wm != null) {
                Log.d(TAG, "Remove layouts success");

                // removeView throws for a view that is not attached, for example one the keyboard
                // check already removed; the catch logs it, and a throw on overlayView also skips
                // navigationView.
                if (overlayView != null) {
                    wm.removeView(overlayView);
                }
                if (navigationView != null) {
                    wm.removeView(navigationView);
                }
            } else {
                Log.d(TAG, "Remove layouts failed");
            }
        } catch (Exception e) {
            Log.d(TAG, "Remove layouts failed Exception:" + e.getMessage());
        }
    }

    private void addLayouts() {
        // Restores the listener, since doRemoveLayout clears it on every removal.
        overlayView.setOnTouchListener(this);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null && overlayView != null && oViewParams != null) {
            try {
                // Removing first lets addView succeed when the view is already attached; on a
                // first add removeView throws and that is only logged.
                wm.removeView(overlayView);
            } catch (Exception e) {
                Log.d(TAG, "removeView layouts overlayView failed:" + e.getMessage());
            }
            wm.addView(overlayView, oViewParams);
        }

        if (wm != null && navigationView != null && navViewParams != null) {
            try {
                wm.removeView(navigationView);
            } catch (Exception e) {
                Log.d(TAG, "removeView layouts navigationView failed:" + e.getMessage());
            }
            wm.addView(navigationView, navViewParams);
        }
        if (wm != null) {
            Log.d(TAG, "Add layouts success");
        } else {
            Log.d(TAG, "Add layouts failed");
        }
    }

    /**
     * Sends the bare action through LocalBroadcastManager and, when Config.dbHandler is set, also
     * logs it under Config.troubleshootingId.
     */
    private void localBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(OverlayService.this);
        broadcastManager.sendBroadcast(intent);
        if (Config.dbHandler != null)
            Config.dbHandler.addLog(Config.troubleshootingId, "Broadcast " + intent.getAction(), true);
    }

    /**
     * Treats an input method that is accepting text as a showing keyboard; without the system
     * service the answer is false.
     */
    private boolean isNativeKeyboardShowing() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            return imm.isAcceptingText();
        else
            return false;
    }
}
