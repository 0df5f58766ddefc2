/*
 * Checks that OverlayService, once created and started, adds two windows. When the system reports
 * an ACTION_OUTSIDE touch with zeroed coordinates on the first window, the service must send the
 * overlay-detected local broadcast; a touch with real coordinates must send nothing. Destroying
 * the service must remove both windows. The receiver is registered on the app's
 * LocalBroadcastManager before the service starts, so no broadcast is missed.
 */
package com.caldefen.android.secure.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.caldefen.android.vguard.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    /**
     * The action of the local broadcast the service sends on detection; the test's receiver
     * filters on it.
     */
    private static final String DETECTED = "vkey.android.vguard.VGUARD_OVERLAY_DETECTED";

    /** The system tells the overlay of a touch outside it; for another app's window it zeroes x and y. */
    private static void touchOutside(View overlay, float x, float y) {
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, x, y, 0));
        // Runs the main looper so that any broadcast caused by the touch is delivered before the
        // test counts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchOnAnotherAppsWindowIsReportedAsOverlay() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, new IntentFilter(DETECTED));

        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as the system would
        // start the service.
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(2, windows.size());
        // The first window added is taken as the overlay that receives outside touches.
        View overlay = windows.get(0);

        touchOutside(overlay, 140, 620); // a touch on this app's own window keeps its coordinates
        assertEquals(0, got.size());
        touchOutside(overlay, 0, 0);
        // Exactly one broadcast is expected, from the zeroed touch.
        assertEquals(List.of(DETECTED), got);

        service.destroy();
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
    }
}
