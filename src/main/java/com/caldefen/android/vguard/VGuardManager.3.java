package com.caldefen.android.vguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.VGuardEngine;
import com.caldefen.android.internal.vguard.engine.checks.VirtualSpaceCheck;
import com.caldefen.android.internal.vguard.models.Activation;
import com.caldefen.android.internal.vguard.models.Firmware;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.models.Stacktrace;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.FileIOResult;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

/**
 * The VGuard manager starts V-OS, handles profile updates from the server
 * and cleans up all V-Guard functionality.
 */ 
final class VGuardManager implements VGuard, ScanListener, VTrackResponseHandler, OnVosStartListener,
		VosWrapper.Callback, FileIOListener , ThreatIntelligenceResponseHandler {
	
	private static volatile VGuardManager mInstance;
	private static String mTroubleshootingId;
	private static VGuardFactory.Builder mBuilder;

	private static Context mAppCtx;
	private static PermissionCallBack mPermissionCallBack;

	private Thread mStartVosThread;
	private Vos mVos;
	private Intent mVosReadyIntent;
	private VGuardEngine mEngine;
	private Responder mResponder;
	private AppInBackgroundFinder mAppInBackgroundFinder;

	private static VirtualSpaceCheck mVirtualSpaceCheck;

	private BroadcastReceiver mVosReceiver;

	private Profile mProfile; // profile model
	private Profile mProfileOTA;
	private byte[] mCustomerKey;
	private byte[] mProfileData;
	private byte[] mSignatureKeyCiphertextAndIV; // encrypted signature file key, passed to V-OS
	private byte[] mSignatureFileKey; // signature file key returned by V-OS
	/**
	 * These are one-element arrays so the start call can write into slot 0. The failure log reads
	 * them back afterwards.
	 */
	private int[] mCustomerId = new int[] { 0 };
	private int[] mCustomerFeature = new int[] { 0 };
	private int mIsFirstLaunched = 1;

	private volatile boolean mIsVosStarted;
    private Firmware mFirmware;
    private Signature mSignature;

    private VGFilesManager mVgFilesMgr;

	/*
	 * isProfileUpdateAvailable is set to true once an OTA profile update
	 * has been saved to internal storage.
	 * */
	private boolean isProfileUpdateAvailable = false;

	/*
	 * memoryConfiguration is taken from the builder and decides whether V-OS
	 * is started with the HIGH or the DEFAULT memory configuration.
	 * */
	private MemoryConfiguration memoryConfiguration = MemoryConfiguration.DEFAULT;

	/**
	 * Requires mProfile to be loaded with a "profileId". The os field is always "2". Package
	 * lookup and JSON errors come out wrapped in a VGException.
	 */
	private JSONObject generateActivation() throws VGException {
		JSONObject activation = null;
		PackageManager pm = mAppCtx.getPackageManager();
		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(mAppCtx.getPackageName(), 0);
			String app = mAppCtx.getPackageName();
			String ver = pInfo.versionName;
			String osVersion = android.os.Build.VERSION.RELEASE;
			String os = Integer.toString(2);
			String identifier = mTroubleshootingId;
			String profileId = mProfile.getString("profileId");
			activation = Activation.createActivation(app, ver, osVersion, os, identifier, profileId,
					Config.deviceType, Config.deviceModel);
		} catch (PackageManager.NameNotFoundException | JSONException e) {
			throw new VGException(e);
		}

		return activation;
	}

	/**
	 * This method is used to stop VGuard functionality.
	 */
	private void cleanup() {
		// make sure we clean up everything turned on by VGuardManager
		LocalBroadcastManager.getInstance(mAppCtx).unregisterReceiver(mVosReceiver);

		if (mEngine != null) {
			mEngine.stopScan();
		}

		if (mAppInBackgroundFinder != null) {
			mAppInBackgroundFinder.destroy();
		}

		if (mVos != null) {
			Log.i("VGuard-lifecycle","Stopping V-OS");
			mVos.stop();
			Config.dbHandler.addLog(mTroubleshootingId, "cleanup: v-os stop",false);
			VGLogManager.addLog("Misc", "VGuardManager","cleanup: v-os stop", false);
		}

		if (mStartVosThread != null) {
			Log.d("VGuard-lifecycle","mStartVosThread.isAlive(): " + mStartVosThread.isAlive());
			if (mStartVosThread.isAlive()) {
				Log.i("VGuard-lifecycle","Interrupting v-os thread");
				mStartVosThread.interrupt();
				Config.dbHandler.addLog(mTroubleshootingId, "cleanup: v-os thread interrupt",false);
				VGLogManager.addLog("Init", "VGuardManager","cleanup: v-os thread interrupt", false);
			}
		}

		ProcessHttpRequestIntentService.setShouldContinue(false);
		
		// Clears the shared instance and all key and profile buffers. mIsFirstLaunched becomes 0
		// instead of its initial 1.
		mInstance = null;
		mIsFirstLaunched = 0;
		mTroubleshootingId = null;
		Config.globalExitApp = false;
		Config.cleanup();
		
		mProfile = null;
		mProfileOTA = null;
		mCustomerKey = null;
		mProfileData = null;

		mSignatureFileKey = null;
		mIsVosStarted = false;

        mVirtualSpaceCheck = null;
		
		mPermissionCallBack = null;
		
		// mTroubleshootingId was cleared above, so this last entry is written with a null id.
		Config.dbHandler.addLog(mTroubleshootingId, "---LOG END---",false);
		VGLogManager.addLog("Init", "VGuardManager","---LOG END---", false);
		// The database closes last so that every log entry above can still be written.
		Config.dbHandler.close();

		Log.i("VGuard-lifecycle","End of cleanup");
	}

	private void onVGFilesLoaded() throws VGException {
		Config.dbHandler.addLog(mTroubleshootingId,
				"Pre v-os: Embedded files loaded sucessfully", false);
		VGLogManager.addLog("Init", "VGuardManager",
				"Pre v-os: Embedded files loaded sucessfully", false);
        // In an emulator, startup stops here with 20050 before V-OS is created, unless the debug
        // flag is set.
        if(Utility.isInEmulator() && !VGuardFactory.debug){
            Config.dbHandler.addLog(mTroubleshootingId,
                    "Pre v-os err: In emulator, debug not set", false);
            VGLogManager.addLog("Init", "VGuardManager",
                    "Pre v-os err: In emulator, debug not set", false);
            throw new VGException("20050");
        }

		Log.i("VGuard-lifecycle","embedded files are read successfully");

		Log.i("VGuard-lifecycle","start V-OS with new parameters to passed in...");
		// A 32-byte (16 * 2) buffer is made fresh before each start. The same array is later the
		// key for decrypting OTA profile responses in onProfileResponse.
		mCustomerKey = new byte[16 * 2];

		mSignatureKeyCiphertextAndIV  = mSignature.getEncryptedKey();
		// Without a builder the memory configuration stays at DEFAULT.
		if (mBuilder != null ) {
			memoryConfiguration = mBuilder.getMemoryConfiguration();
		}
		startVos(mFirmware.getBinary());
	}

	private boolean isAppDisabled() {
		return mResponder.isAppDisabled(mProfile);
	}

	private void startVos(final byte[] firmware) {
		Log.i("VGuard-lifecycle","**********startVos**********");
		Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os",false);
		VGLogManager.addLog("Init", "VGuardManager","Pre v-os: starting v-os", false);
		// The geofence status is reset before every V-OS start.
		VGDialogManager.getInstance().setGeoFenceStatus(false);
		mVos = new Vos(mAppCtx);
		mVos.registerVosWrapperCallback(this);

		Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: before mStartVosThread",false);
		VGLogManager.addLog("Init", "VGuardManager","Pre v-os: before mStartVosThread", false);
		mStartVosThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Config.dbHandler.addLog(mTroubleshootingId, "In mStartVosThread, run()",false);
					VGLogManager.addLog("Init", "VGuardManager","In mStartVosThread, run()", false);
					double startWatch;
                    // A one-element array lets the start call hand back a different key array in
                    // slot 0, and the code below reads the key only from there.
                    byte[][] sigKeyInOut = new byte[][]{mSignatureKeyCiphertextAndIV};
					startWatch = Utility.startWatch();
					Config.dbHandler.addLog(mTroubleshootingId, "MemoryConfiguration Mode = " + memoryConfiguration.toString(),false);
					VGLogManager.addLog("Init", "VGuardManager","Pre v-os: starting v-os with $s memory configuration", false,memoryConfiguration.toString());
					long vosReturnCode ;
					if (memoryConfiguration == MemoryConfiguration.HIGH) {
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os with HIGH memory configuration",false);
						// HIGH passes the sizes explicitly: 16 * 1024 * 1024 = 16777216 and 1024 *
						// 1024 = 1048576. DEFAULT uses the overload without them.
						vosReturnCode = mVos.start(16 * 1024 * 1024,1024 * 1024, firmware, mCustomerKey, mCustomerId, mCustomerFeature, sigKeyInOut);
					} else {
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os with DEFAULT memory configuration",false);
						vosReturnCode = mVos.start(firmware, mCustomerKey, mCustomerId, mCustomerFeature, sigKeyInOut);
					}
					Utility.stopWatch(startWatch, "Time taken to start V-OS; ");

					Log.i("VGuard-lifecycle","vos return code: " + vosReturnCode);
					VosWrapper vosWrapper = VosWrapper.getInstance(mAppCtx);
					int cryptoMode = vosWrapper.getCryptoMode();
					Config.dbHandler.addLog(mTroubleshootingId, "Crypto Mode = " + cryptoMode,false);
					VGLogManager.addLog("Init", "VGuardManager","Crypto Mode = " + cryptoMode, false);
					Log.i("Crypto", "Crypto Mode = " + cryptoMode);
					// Crypto mode 1 keeps the whole returned key. Any other mode keeps only its
					// first 16 bytes, so the returned array must hold at least 16 bytes or the
					// copy throws on this thread.
					if (cryptoMode == 1) {
						mSignatureFileKey = sigKeyInOut[0];
						Log.i("VGuard-lifecycle","v-guard crypto mode: CRYPTO_MODE_PQR");
					} else {
						byte[] temp = sigKeyInOut[0];
						mSignatureFileKey = new byte[16];
						System.arraycopy(temp, 0, mSignatureFileKey, 0, 16);
						Log.i("VGuard-lifecycle","v-guard crypto mode: CRYPTO_MODE_NORMAL");
					}
					Log.i("VGuard-lifecycle","signature file key length: "+mSignatureFileKey.length);

					// The key is taken above before the return code is checked. A negative code is
					// a failure, and each known code maps to its own VGException code. Any other
					// negative code is passed on as its own decimal text, e.g. -3 becomes "-3".
					if (vosReturnCode < 0) { // V-OS failed to start
						Log.e("VGuard-lifecycle","V-OS start failure");
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: v-os start failure (" + vosReturnCode + ")",false);
						VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: v-os start failure (" + vosReturnCode + ")", false);
						Log.e("VGuard-lifecycle","customerKey length: "+mCustomerKey.length);
						Log.e("VGuard-lifecycle","customerId: "+mCustomerId[0]);
						Log.e("VGuard-lifecycle","customerFeature: "+mCustomerFeature[0]);
						if (vosReturnCode == -8) {
							VGuardManager.this.handleEx(new VGException("20035"));
                            Config.dbHandler.addLog(mTroubleshootingId, "V-OS Failed with Trust Storage Error.",false);
							VGLogManager.addLog("Init", "VGuardManager","V-OS Failed with Trust Storage Error.", false);
                        }else if (vosReturnCode == -1005) {
							VGuardManager.this.handleEx(new VGException("20032"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license signer cert mismatch",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license signer cert mismatch", false);
						} else if (vosReturnCode == -1006) {
							VGuardManager.this.handleEx(new VGException("20033"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license package name mismatch",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license package name mismatch", false);
						} else if (vosReturnCode == -1007) {
							VGuardManager.this.handleEx(new VGException("20030"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license missing",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license missing", false);
						} else if (vosReturnCode == -1008) {
							VGuardManager.this.handleEx(new VGException("20031"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license corrupted",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license corrupted", false);
						} else {
							VGuardManager.this.handleEx(new VGException(vosReturnCode + ""));
						}
					} else {
						if (mBuilder != null) {
							allowsArbitraryNetworking(mBuilder.isAllowsArbitraryNetworking());
						}
					}

					// broadcast that V-OS is ready sending return code
					mVosReadyIntent = new Intent("vkey.android.vguard.VOS_READY");
					mVosReadyIntent.putExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", vosReturnCode);
					localBroadcast(mVosReadyIntent);

					VGuardManager.this.onVosStart(vosReturnCode);

				} catch (VGException ex) {
					VGuardManager.this.handleEx(ex);
				}
			}
		});

		mStartVosThread.setName("vosThread");
		// Uncaught errors on vosThread are only logged and saved as a stacktrace. handleEx is not
		// called for them, unlike a VGException caught inside run().
		mStartVosThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				
				Log.e("VGuardManager", "VG report---------: Cause ---------");
				Log.e("VGuardManager", "Thread: "+ thread.getName(),ex);
				VTrackWebService webServiceHandle = new VTrackWebService();
		        webServiceHandle.saveStacktrace(Stacktrace.createStacktrace(ex).toString(), mAppCtx);
		        VGLogManager.addErrorLog("Init", "VGuardManager", Stacktrace.createStacktrace(ex).toString(), false);
				Log.e("VGuardManager", "-----------------------------------");
			}
		});
		mStartVosThread.start();
	}

	/**
	 *  save profile to local storage.
	 * @param data Json of profile
	 * @param filename string
	 * @param fileIOListener  fileIOListener
	 */
	private void saveToLocal(String data, String filename, FileIOListener fileIOListener) {
		try {
			// UTF-8 is always available on Java, but an encoding error would still reach the
			// listener through the same result path as a failed save.
			mVgFilesMgr.save(filename, data.getBytes("UTF-8"), fileIOListener);
		} catch (UnsupportedEncodingException e) {
			Log.e("VGuardManager", "VGuardManager", e);
			fileIOListener.onFileIOTaskComplete(new FileIOResult(e,null));
		}
	}

	/**
	 * This method is used to fetch profile update from server.
	 */
	private void getProfileWS() throws JSONException {
		// When a check is not due yet, no request is sent and onProfileResponse is not called.
		if (!Utility.shouldCheckForOTAUpdate(OTAUpdateCheck.PROFILE)){
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Pending getProfileWS",
					true);
			return;
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: getProfileWS", true);
			VGLogManager.addLog("OTA", "VGuardManager", "Post v-os: getProfileWS", false);
		}
		Log.d("VGuard-lifecycle","getProfileWS");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String app = mAppCtx.getPackageName();
		// With no loaded profile, no request is sent.
		if(mProfile !=null) {
			params.add(new BasicNameValuePair("profileId", mProfile.getString("profileId")));
			params.add(new BasicNameValuePair("profileModified", mProfile.getString("profileModified")));
			params.add(new BasicNameValuePair("app", app));

			try {
				String appVer = mAppCtx.getPackageManager().getPackageInfo(
					app,0).versionName;
				params.add(new BasicNameValuePair("ver", appVer));
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("VGuardManager", "VGuardManager", e);
			}

			params.add(new BasicNameValuePair("_type", "json"));

			VTrackWebService vtrackWebService = new VTrackWebService();
			vtrackWebService.getOTAUpdate(OTAUpdateCheck.PROFILE, params, this, mAppCtx);
        }
	}

	@Override
	public void onProfileResponse(String response) {
		// The timestamp is updated before the response is looked at, so empty and undecryptable
		// responses also count as a completed check.
		Utility.updateTimeStampOTA(OTAUpdateCheck.PROFILE);
		if (response != null && response.trim().length() > 0) {
			Log.i("VGuard-lifecycle","onProfileResponse\n" + response);
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onProfileResponse", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: onProfileResponse", true);
			try {
				boolean isDecryptSuccess = false;
				try {
					// The response is Base64 text of ciphertext. It decrypts with mCustomerKey to
					// JSON whose "profile" field holds the profile.
					byte[] responseBuff = SimpleCryptoUtil.decodeBase64(response.getBytes(StandardCharsets.UTF_8));
					byte[] decryptedResponseBuff =SimpleCryptoUtil.newDecrypt(responseBuff,mCustomerKey);
					JSONObject obj = new JSONObject(new String(decryptedResponseBuff));
					String profile = obj.getString("profile");
					mProfileOTA = Profile.create(profile);
					isDecryptSuccess = true;
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: OTA profile decrypted", true);
				} catch (Exception e) {
					Log.e("VGuardManager", "VGuardManager", e);
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: Problem creating JSON from server response:"
							+e.getMessage(), true);
					isDecryptSuccess = false;
				}

				if (isDecryptSuccess) {
					// The raw Base64 response is what gets stored, not the decrypted profile, and
					// only after decryption succeeded.
					saveToLocal(response, "profile", new FileIOListener() {

						@Override
						public void onFileIOTaskComplete(FileIOResult result) {
							if (result.e != null) {
								Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: save updated profile to internal storage failed:"
										+ result.e.getMessage(), true);
								// A failed save drops the decoded OTA profile, so it is not used
								// without a stored copy.
								mProfileOTA = null;
							} else {
								Log.i("VGuardManager", result.fileWrappers.get(0).filename + " loaded");
								Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: OTA profile has saved on internal storage", true);
								isProfileUpdateAvailable = true;
							}
						}
					});

					// mEngine must be set by now; this branch only logs whether a scan is still
					// running.
					if (mEngine.isScanning()) {
						Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates after scan completes", true);
						Log.i("VGuard-lifecycle","profile comes in after scan completes");
					} else {
						Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates before scan completes", true);
						Log.i("VGuard-lifecycle","profile comes in before scan completes");
					}
				} else {
					Log.i("VGuard-lifecycle","onProfileResponse profile decrypted failed");
					DevLog.d("VGuard","onProfileResponse profile decrypted failed");
					Config.dbHandler.addLog(mTroubleshootingId, "onProfileResponse profile decrypted failed",
							true);
				}
			} catch (Exception e) {
				Log.e("VGuardManager", "VGuardManager", e);
				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: Problem creating JSON from server response",
						true);
				VGLogManager.addErrorLog("OTA", "VGuardManager",
						"Post v-os err: Problem creating JSON from server response", true);
				VTrackWebService webServiceHandle = new VTrackWebService();
				webServiceHandle.saveStacktrace(Stacktrace.createStacktrace(e).toString(), mAppCtx);

				handleEx(new VGException("20011"));
			}
		} else {
			Log.i("VGuard-lifecycle","onProfileResponse is null");
            Log.i("VGuard-lifecycle","No profile updates");
            DevLog.d("VGuard","No profile updates");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: No profile updates", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: No profile updates", true);
		}

		// This runs for every response, including empty and failed ones.
		if (Utility.isCordovaApp(mAppCtx)) {
			Log.i("cordova", "Cordova app detected...");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Cordova app detected", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: Cordova app detected", true);
			sslHackForCordovaApps();
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Native app detected", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: Native app detected", true);
			Log.i("cordova", "Native app detected...");
		}
	}

}
