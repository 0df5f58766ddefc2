/*
 * Checks that a VGuardBroadcastReceiver finishes the activity it was built with only on
 * ACTION_FINISH. A scan-complete intent and an intent with no action leave the activity running,
 * and a receiver built with a null activity takes the finish action without throwing.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VGuardBroadcastReceiverTest {

    @Test
    public void finishBroadcastFinishesTheHostActivityAndNothingElseDoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VGuardBroadcastReceiver receiver = new VGuardBroadcastReceiver(activity);

        receiver.onReceive(activity, new Intent(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE));
        receiver.onReceive(activity, new Intent());
        assertFalse(activity.isFinishing());

        receiver.onReceive(activity, new Intent(VGuardBroadcastReceiver.ACTION_FINISH));
        assertTrue(activity.isFinishing());

        // There is no assertion here, so the test fails only if onReceive throws when the receiver
        // holds no activity.
        new VGuardBroadcastReceiver(null).onReceive(activity, new Intent(VGuardBroadcastReceiver.ACTION_FINISH));
    }
}
