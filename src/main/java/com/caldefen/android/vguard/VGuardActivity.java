/*
 * Base activity that ties a screen to the shared VGuard instance. onCreate fetches it, routes its
 * exceptions to onVGuardException, builds the lifecycle hook and listens for the finish broadcast.
 * onPause and onResume then forward to VGuard through that hook.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.caldefen.android.internal.vguard.util.Log;

/**
 * Default Android activity implementing very basic life cycle pass through to the V-Guard.
 */
public class VGuardActivity extends Activity {

	private static final String TAG = "VGuardActivity";

	private VGuardBroadcastReceiver mBroadcastRvcr;
	private VGuardLifecycleHook mHook;
	protected VGuard mVGuard;
	
	/**
	 * Called every time when a VGuardException occurred
	 * 
	 * @param vge
	 */
	protected void onVGuardException(Exception vge) {
		// override by extending activity
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Setup failures are only logged, so mVGuard may stay null, which the lifecycle methods
		// check.
		if (Build.VERSION.SDK_INT >= 8) {
			try {
				mVGuard = VGuardManager.sharedVGuard(this);
				mVGuard.setVGExceptionHandler(this::onVGuardException);
				mHook = new ActivityLifecycleHook((VGuardManager) mVGuard);
				mBroadcastRvcr = new VGuardBroadcastReceiver(this);
				LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this);
				// The receiver is registered on the local manager for the
				// vkey.android.vguard.Finish action and removed in onDestroy.
				localBroadcastMgr.registerReceiver(mBroadcastRvcr,new IntentFilter("vkey.android.vguard.Finish"));
			}catch(Exception e) {
				Log.e(TAG, VGuardActivity.class.getSimpleName(),e);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is null when the SDK check failed or setup threw before it was created.
		if(mBroadcastRvcr != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastRvcr);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mVGuard != null)
			mVGuard.onPause(mHook);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mVGuard != null)
			mVGuard.onResume(mHook);
	}
	
}
