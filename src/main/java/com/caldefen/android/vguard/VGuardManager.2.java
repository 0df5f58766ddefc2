package com.caldefen.android.vguard;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import com.google.gson.Gson;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.crypto.CryptoWrapper;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.engine.VGuardEngine;
import com.caldefen.android.internal.vguard.engine.checks.VirtualSpaceCheck;
import com.caldefen.android.internal.vguard.models.DeviceInfo;
import com.caldefen.android.internal.vguard.models.Policy;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.VGSingleExecutor;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.DeviceItem;
import com.caldefen.android.secure.net.trustmanager.ExtendedStrictTrustManager;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManager;
import com.caldefen.android.support.permission.PermissionResponse;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

final class VGuardManager implements
		VGuard, 
		ScanListener, 
		VTrackResponseHandler, 
		OnVosStartListener, 
		FileIOListener,
		VosWrapper.Callback,
		ThreatIntelligenceResponseHandler {

	/**
	 * volatile so the instance is seen across threads by the static permission callbacks.
	 */
	private static volatile VGuardManager mInstance;
	
	private static SharedPreferences mPrefs;

	private Handler mMainHandler;

	private boolean mHasStartedScan;
	
	private boolean mIsDisabled;
	
	private boolean mHasPassedPolicyChecks;

	private boolean mIsReadyToStartScan;

	private AppInBackgroundFinder mAppInBackgroundFinder;
	private Vos mVos;
	private VGFilesManager mVgFilesMgr;

	private VGuardEngine mEngine;
	private Responder mResponder;
	private Profile mProfile;
	private Profile mProfileOTA;

	private Policy mPolicy;
	/**
	 * Used as a flag: 1 until the first below-N threat processing, then 0.
	 */
	private int mIsFirstLaunched = 1;
	private boolean isProfileUpdateAvailable = false;
	
	private String mSignatureVersion;
	private static String mTroubleshootingId;

	private static Context mAppCtx;
	
	private static VirtualSpaceCheck mVirtualSpaceCheck;
	
	private VGExceptionHandler mExHandler;
	
    private boolean bVOSLock = false;

    private BroadcastReceiver mVosReceiver;

    private Intent mVosReadyIntent;

    private String mDeviceInfoHash = "N/A";
    
    private String mApplicationDataHash = "";

    private List<BasicThreatInfo> mDetectedThreats = new ArrayList<>();
	
    private List<BasicThreatInfo> mDetectedThreatsOldMethod = new ArrayList<>();
	
	private ArrayList<BasicThreatInfo> mSanitizedL1L2Threats = new ArrayList<BasicThreatInfo>();

	/**
	 * File load failures are only logged. Setup still goes on to the virtual-space check and
	 * receiver registration.
	 */
	private void setup() {
		Log.d("VGuardManager", "setup ");
		try {
			mVgFilesMgr.load("firmware", this);
			mVgFilesMgr.load("profile", this);
			String signatureFileName = getSignatureFileName();
			Log.d("VGuardManager", "setup V-Guard loading " + signatureFileName + " files");
			mVgFilesMgr.load(signatureFileName, this);
			boolean isExistedCFS = Utility.isAssetFileExist(mAppCtx,"sig_cfs");
			if(isExistedCFS){
				mVgFilesMgr.load("sig_cfs", this);
			}
		} catch (VGException e) {
			String msg = "setup V-Guard failed loading files (" +e.getMessage()+")";
			Config.dbHandler.addLog(mTroubleshootingId,msg,false);
			VGLogManager.addErrorLog("Init",msg,"VGuardManager",false);
		}

		final VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
		vgSingleExecutor.run(new Runnable() {
			
			@Override
			public void run() {
				// Runs on its own single-job executor. notifyJobDone is called only when a virtual
				// space is found.
				boolean isVirtualSpace = mVirtualSpaceCheck.check();
				if (isVirtualSpace) {			
					Config.dbHandler.addLog(mTroubleshootingId,"Virtual space detected ", false);
					VGLogManager.addLog("Init","Virtual space detected","VGuardManager",false);
					Intent i = new Intent("vkey.android.vguard.VGUARD_VIRTUAL_SPACE_DETECTED");
					localBroadcast(i);
					vgSingleExecutor.notifyJobDone();
				}
			}
		});
		mVosReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("VGuardManager", "onReceive " + intent.toString());

				Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: bVOSLock:" + bVOSLock, true);
				VGLogManager.addLog("Init","Post v-os: bVOSLock: " + bVOSLock,"VGuardManager",false);

				// Once V-OS has been locked, every later broadcast on this receiver is dropped
				// here, including the forwarding below, so only the first LOCK_VOS intent reaches
				// local listeners.
				if (bVOSLock) {
					return;
				}

				if ("vkey.android.vguard.LOCK_VOS".equals(intent
						.getAction())
						&& mVos != null) {

					int lockReturnCode = mVos.lock();
					bVOSLock = true;
					Log.i("VGuardManager", "lockReturnCode: " + lockReturnCode);
					Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: lockReturnCode (" + lockReturnCode + ")", false);
					VGLogManager.addLog("Init","Post v-os: lockReturnCode "+lockReturnCode,"VGuardManager",false);
					
				}

				intent.setAction(intent.getAction());
				intent.putExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 
						"Post v-os:" + mVos.lock());

				localBroadcast(intent);
			}
		};
		
		// Registered for LOCK_VOS only, so this receiver sees no other action.
		LocalBroadcastManager.getInstance(mAppCtx).registerReceiver(mVosReceiver,
				new IntentFilter("vkey.android.vguard.LOCK_VOS"));
	}

	private void alertQuit(String title, String msg, String btnText) {
		VGDialogMessage message = new VGDialogMessage(mAppCtx,
				2, title, msg, btnText);
		VGDialogManager.getInstance().setDialogMessage(message);
	}

	private static boolean isGrantedExcludeStoragePermission(PermissionResponse permissionResponse) {
		int[] mGrantResult = permissionResponse.getGrantResult();
		String[] mPermission = permissionResponse.getPermission();

		boolean result = false;
		// A null or empty grant result counts as not granted. Denials at indexes past the
		// permission array cannot be matched to a name and are ignored.
		if (mGrantResult != null && mGrantResult.length > 0) {
			// Granted unless a permission other than external storage was denied.
			result = true;

			int permissionLength = mPermission.length;
			for (int i = 0; i < mGrantResult.length; i++) {
				if (mGrantResult[i] != PackageManager.PERMISSION_GRANTED && i < permissionLength) {
					if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(mPermission[i])) {
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * A null response is treated as a denial. setup runs only after permissions are granted.
	 */
	private static void handlePermissionResponse (PermissionResponse permissionResponse) {
		if (mInstance != null) {
			if (permissionResponse != null &&  isGrantedExcludeStoragePermission(permissionResponse)) {
				mInstance.setup();
			} else {
				String msg = new StringBuilder("V-Guard could not receive requested permission, ").append(
				permissionResponse != null ? permissionResponse.toString() : "").toString();

				Log.i("VGuardManager", msg);
				mInstance.handleEx(new VGException("20051"),100);
				Config.dbHandler.addLog(mTroubleshootingId, msg,true);

				broadcastVguardInitStatus(false, "20051", "V-Guard could not receive requested permission");
			}
		} else {
			if (Config.dbHandler != null) {
				String msg = new StringBuilder("V-Guard instance is null ").append(
				permissionResponse != null ? permissionResponse.toString() : "").toString();
				Config.dbHandler.addLog(mTroubleshootingId, msg,true);
			}
		}
	}

	private static void handlePermissionError (String error) {
		if (mInstance != null) {
			mInstance.handleEx(new VGException("20051"),100);
			if(error != null && error.equals("trns_activity_not_found")) {
				Log.i("VGuardManager", "V-Guard could not receive requested permission,  VGuardPermissionActivity not found");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission,  VGuardPermissionActivity not found" ,true);
			}
			else if(error != null && error.equals("invalid_args")) {
				Log.i("VGuardManager", "V-Guard could not receive requested permission,  Invalid arguments");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission,  Invalid arguments",true);
			}
			else {
				Log.i("VGuardManager", "V-Guard could not receive requested permission,  unknown error");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission,  unknown error",true);
			}
		} else {
			Log.i("VGuardManager", "V-Guard instance is null");
			Config.dbHandler.addLog(mTroubleshootingId, "V-Guard instance is null",true);
		}
	}

	@Override
	public void requestScan() {
		// Scans start only when all three gates hold; otherwise the call does nothing.
		if (!mIsDisabled && mHasPassedPolicyChecks
				&& mIsReadyToStartScan) {
			Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: requestScan", true);
			VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: requestScan", false);

			Log.d("VGuardManager", "requestScan");
			DevLog.d("VGuardManager", "Scan started!");
			Log.d("VGuardManager", "Using signature: " + mSignatureVersion);

			mHasStartedScan = true;
			mEngine.startScan();

			Gson gson = new Gson();
			String deviceInfoJson = gson.toJson(DeviceInfo.sharedInstance(mAppCtx));

			Config.dbHandler.addLog(mTroubleshootingId,"deviceInfo: " + deviceInfoJson, true);
			VGLogManager.addLog("Info", "VGuardManager", "deviceInfo: " + deviceInfoJson, true);
		}
	}

	@Override
	public void onResume(VGuardLifecycleHook hook, Context context) {

	    // Recover the application context if the stored one is no longer usable.
		try {
			// This call is only a probe: any RuntimeException means the stored context is unusable
			// and is replaced from the caller's context.
			mAppCtx.getPackageManager().getSystemSharedLibraryNames();
		} catch (RuntimeException e) {

			mAppCtx = context.getApplicationContext();

			Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onResume " + e.getMessage(), false);
			VGLogManager.addLog("Init", "lifecycle: onResume " + e.getMessage(), "VGuardManager", false);

		}


		// Only Activity contexts are recorded, and only weakly, so the visible activity can still
		// be collected.
		if (context instanceof Activity) {
			Log.d("VGuardManager", "VGuardManager assigned to activity");
			Config.weakVisibleActivity = new WeakReference<>((Activity) context);
		}
		onResume(hook);
	}

	@Override
	public void onResume(VGuardLifecycleHook hook) {
		Log.d("VGuard-lifecycle", "onResume");
		try {
			toggleService();
			/*
			 * If the previous session did not exit gracefully,
			 * request the troubleshooting logs to be sent.
			 */
			if (!mPrefs.contains("vkey.android.vguard.appDidExitGracefully")) {
				mPrefs.edit().putBoolean("vkey.android.vguard.appDidExitGracefully", false).apply();
			} else {
				if (!mPrefs.getBoolean("vkey.android.vguard.appDidExitGracefully", false)) {
					Intent i = new Intent("vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS");
		
					localBroadcast(i);
				}
				// Reset to false on every resume, so the next resume requests logs unless
				// destroy() runs in between.
				mPrefs.edit().putBoolean("vkey.android.vguard.appDidExitGracefully", false).apply();
			}
			VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
			// Expiry and time limits are re-evaluated on every resume, so a policy can stop scans
			// while the app runs.
			if (mPolicy != null) {
				mHasPassedPolicyChecks = mPolicy
						.hasPassedExpiryAndTimeLimitChecks();
	
			}
	
			if (hook != null) {
	
				hook.onResume(mAppInBackgroundFinder);
			}
			Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onResume", false);

			if(mVosReadyIntent != null){
				Config.dbHandler.addLog(mTroubleshootingId, "Broadcasting VOS_READY intent in onResume", true);
				localBroadcast(mVosReadyIntent);
			} else {
				Config.dbHandler.addLog(mTroubleshootingId, "VOS_READY intent is null in onResume", true);
			}
		} catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId,"onResume"+e.getMessage(), false);
			handleEx(new VGException("20080"));
		}
	}
	
	@Override
	public void onPause(VGuardLifecycleHook hook) {
		Log.d("VGuard-lifecycle", "onPause");
		try {

			stopOverlayService();

			Intent i = new Intent("vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE");

			localBroadcast(i);

			if (hook != null) {
				hook.onPause(mAppInBackgroundFinder);
			}
			Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onPause", false);
		} catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId,"onPause"+e.getMessage(), false);
			handleEx(new VGException("20080"));
		}
	}
	
	@Override
	public void destroy() {
		// Written before cleanup so the next onResume sees a graceful exit and does not request
		// troubleshooting logs.
		mPrefs.edit().putBoolean("vkey.android.vguard.appDidExitGracefully", true).apply();
		Log.d("VGuard-lifecycle", "onDestroy");

		Config.dbHandler.addLog(mTroubleshootingId,"lifecycle: onDestroy",false);
		VGLogManager.addLog("Misc","VGuardManager","lifecycle: onDestroy",false);
		
		cleanup();
	}
	
	@Override
	public CryptoAPI getCrypto() {
		return new CryptoWrapper(mVos.getVosWrapper());
	}

	@Override
	public void setVGExceptionHandler(VGExceptionHandler exHandler) {
		mExHandler = exHandler;
	}

	/**
	 * The status broadcast and callback happen only when an exception handler is set. The callback
	 * always runs on the main thread.
	 */
	private void handleEx(final Exception e) {
		if (mExHandler != null) {
            Intent i = new Intent("vkey.android.vguard.status");
            i.putExtra("vkey.android.vguard.message", e.getMessage());
			localBroadcast(i);
			mMainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mExHandler.handleException(e);
				}
			});
		}
	}
	
	/**
	 * The handler is read when the delayed task runs, so one set during the delay is still used.
	 * Nothing is posted while mMainHandler is null.
	 */
	private void handleEx(final Exception e, long delayMillis) {
		if (mMainHandler != null) {
			mMainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mExHandler != null) {
						mExHandler.handleException(e);
					}
				}
			}, delayMillis);
		}
	}
	
	@Override
	public void onScanComplete(List<Threat> threats, String alertCaller) {

		Log.d("VGuardManager", "onScanComplete");

		processDetectedThreats(threats);

		// The HashSet drops duplicates by Threat equality and loses order, so the sanitized list
		// and the broadcast hold each threat once, while processDetectedThreats and setState get
		// the original list.
		Set<Threat> foo = new HashSet<>(threats);
		// The disabled flag returned by setState is not used here.
		setState(threats);
		ArrayList<BasicThreatInfo> sanitized = new ArrayList<>();
		if (!foo.isEmpty()) {
			Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: scan complete, threats found", true);
			VGLogManager.addLog("Scan","VGuardManager","Post v-os: scan complete, threats found",true);
			
			DevLog.d("VGuard", "Scan complete, threats found!");

			for (Threat t : foo) {
				BasicThreatInfo i = t.getBasicInfo();
				sanitized.add(i);
				VGLogManager.addLog("Scan","VGuardManager","Found: " + i.toString(),true);
				DevLog.e("VGuard", i.getThreatInfo());
				DevLog.e("VGuard", i.getThreatName());
				DevLog.e("VGuard", Threat.getThreatName(i.getThreatClass()));
			}
		} else {
			Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: scan complete, no threats found", true);
			VGLogManager.addLog("Scan","VGuardManager","Post v-os: scan complete, no threats found",true);
			DevLog.d("VGuard", "Scan complete, no threats found!");
		}

		// Reports are sent only when a non-blank hostname is configured. With no threat
		// intelligence URL each scan is reported directly; otherwise threats build up across scans
		// until an L3 dialog triggers processing.
		if (Config.hostname != null && Config.hostname.trim().length() > 0) {
            if (TextUtils.isEmpty(Config.threatIntelligenceServerUR))
                postActivationThreatReportWS(sanitized);
            else {
                if(sanitized.size() > 0) {
                    mSanitizedL1L2Threats.addAll(sanitized);
                }
                // alertCaller must be non-null on this path.
                if(alertCaller.equals("threatResponseDialogL3")){
                    processCuckooScanFeature(mSanitizedL1L2Threats);
                    // A new list is assigned rather than clearing the old one, because
                    // processCuckooScanFeature keeps the passed list as mDetectedThreatsOldMethod
                    // or mDetectedThreats, and clearing it would empty those too.
                    mSanitizedL1L2Threats = new ArrayList<>();
                }
                postHeartBeatWS();
            }
		}

		Intent i = new Intent("vkey.android.vguard.SCAN_COMPLETE");
		i.putParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT", sanitized);
		localBroadcast(i);
	}

	private void processCuckooScanFeature(ArrayList<BasicThreatInfo> sanitized){
		// On Android N and above threats go through the CFS exception-list path. Below N they are
		// synchronised directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mDetectedThreatsOldMethod = sanitized;
			boolean isUpdateCheck = Utility.isUpdateCheckCFSExceptionList(mAppCtx, mTroubleshootingId);

			Config.dbHandler.addLog(Config.troubleshootingId,"ThreatIntelligenceisUpdateCheck: "+isUpdateCheck, true);

			if (isUpdateCheck) {
				updateCheckCFSExceptionListWS();
			} else {
				progressCuckooFilterScanThreats();
			}

		}else{
			// Device, app and misc info are sent only once per manager instance, on the first pass
			// through this branch.
			if (mIsFirstLaunched == 1) {
				mIsFirstLaunched = 0;
				sendDeviceInfo(false);
				sendAppInfo();
				postSendMicsInfoWS();
			}

			mDetectedThreats = sanitized;
			synchronise(mDetectedThreats);
		}
	}

	/**
	 * Returns an empty string if SHA-256 is unavailable, so callers still get a non-null hash.
	 */
	private String getDeviceInfoHash(DeviceItem deviceitem) {
		String deviceInfoData = JsonUtil.toJsonString(deviceitem);
		String deviceInfoHashed = "";
		try {
			deviceInfoHashed = Utility.shaHashing(deviceInfoData, SHAMode.SHA256);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return deviceInfoHashed;
	}

	@Override
	public boolean sendDeviceInfo() {
		return sendDeviceInfo(true);
	}

	/**
	 * The extended trust manager is updated only on Android N and above; the strict one on every
	 * level.
	 */
	@Override
	public void allowsArbitraryNetworking(boolean allow) {
		VGLogManager
		.addLog("Misc","VGuardManager","setAllowsArbitraryNetworking " + allow,false);
		StrictTrustManager.setAllowsArbitraryNetworking(allow);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			ExtendedStrictTrustManager.setAllowsArbitraryNetworking(allow);
		}
	}

	/**
	 * The hash is computed and stored in mDeviceInfoHash even when nothing is sent. Sending is
	 * skipped whenever the sync preference holds any value other than "-1", even when isForceSend
	 * is true.
	 */
	private boolean sendDeviceInfo(boolean isForceSend) {

		SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);

		DeviceItem deviceitem = repairDeviceItem();
		String deviceInfoHashed = getDeviceInfoHash(deviceitem);
		mDeviceInfoHash = deviceInfoHashed;

		String bodyDataSend = repairSendDeviceBodyData(deviceInfoHashed, deviceitem);

		String dataSycnSetupTime = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
		if (dataSycnSetupTime != null && !dataSycnSetupTime.equals("-1")) {
			return false;
		}

		return postSendDeviceInfoWS(isForceSend, bodyDataSend);

	}

	private void sendAppInfo() {
		AppInfoModel appInfoModel = repareAppInfoModel();
		String appInfoModelString = JsonUtil.toJsonString(appInfoModel);
		String adHash = "";
		try {
			adHash = Utility.shaHashing(appInfoModelString, SHAMode.SHA256);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		mApplicationDataHash = adHash;


		// Same rule as sendDeviceInfo: the app info hash is always stored, but it is posted only
		// while the sync preference is missing or "-1".
		String dataSycnSetupTime = SecurePreferences.getInstance(Config.appCtx).get("com.v-key.v-guard.data_sync_check_success_pref_tag");
		if (dataSycnSetupTime == null || dataSycnSetupTime.equals("-1")) {
			postSendAppInfoWS(false, appInfoModel);
		}
	}

	/**
	 * A pending OTA profile is applied only when a scan completes. Policy checks are recomputed
	 * from it, and the pending flag is cleared so it is applied once.
	 */
	private boolean setState(List<Threat> threats) {
		if (isProfileUpdateAvailable && mProfileOTA != null ) {
			mProfile = mProfileOTA;
			mPolicy = mProfileOTA.getPolicy(mAppCtx);
			mHasPassedPolicyChecks = mPolicy
					.hasPassedExpiryAndTimeLimitChecks();
			isProfileUpdateAvailable = false;
			mProfileOTA = null;
			Log.d("VGuardManager", "use the mProfileOTA");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: received profile OTA update on scanning", true);
		}

		// With no profile the responder is never consulted and the result is false.
		if (mProfile == null) {
			return false;
		}

		boolean isDisabled = mResponder.respond(mProfile, threats);
		
		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: setState isDisabled (" + isDisabled + ")", true);
		VGLogManager.addLog("Scan","VGuardManager","Post v-os: setState isDisabled (" + isDisabled + ")",false);

		return isDisabled;
	}
}
