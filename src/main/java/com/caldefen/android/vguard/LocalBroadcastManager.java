package com.caldefen.android.vguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * In-process broadcasts of V-Guard. One instance per process; receivers are matched by their
 * {@link IntentFilter} and called on the main looper. The work is done by androidx's
 * LocalBroadcastManager.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager mInstance;

    private final androidx.localbroadcastmanager.content.LocalBroadcastManager mDelegate;

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalBroadcastManager(
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context));
        }
        return mInstance;
    }

    private LocalBroadcastManager(androidx.localbroadcastmanager.content.LocalBroadcastManager delegate) {
        mDelegate = delegate;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mDelegate.registerReceiver(receiver, filter);
    }

    /**
     * A null or never registered receiver is ignored.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            mDelegate.unregisterReceiver(receiver);
        }
    }

    /**
     * Returns true if at least one receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return mDelegate.sendBroadcast(intent);
    }
}
