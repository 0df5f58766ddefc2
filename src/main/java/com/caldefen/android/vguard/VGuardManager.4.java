package com.caldefen.android.vguard;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Time;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.models.Firmware;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.models.ThreatReport;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.FileIOResult;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.DataSyncCheckRest;
import com.caldefen.android.secure.net.DeviceInfoRest;
import com.caldefen.android.secure.net.DeviceItem;
import com.caldefen.android.secure.net.IDataSyncRespond;
import com.caldefen.android.secure.net.MiscData;
import com.caldefen.android.secure.net.SendMicsInfoRest;
import com.caldefen.android.secure.net.ThreatItem;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vkey.android.vos.VosWrapper;

/**
 * Drives the OTA and reporting cycle that follows startup: signature, profile and firmware update
 * checks, activation and threat reports, heartbeats and the data sync check. Web service responses
 * come back to this instance through the handler interfaces it implements.
 */
final class VGuardManager implements VGuard, ScanListener,
		VTrackResponseHandler, OnVosStartListener, VosWrapper.Callback, FileIOListener,
		ThreatIntelligenceResponseHandler {

	/**
	 * Sent as "firstLaunch" in the activation report. It is 1 until a report is built and sent
	 * without error, then 0.
	 */
	private int mIsFirstLaunched = 1;
	private Firmware mFirmware;
	private String mFirmwareVersion;
	private boolean mHasSignatureUpdates;
	private Signature mSignature;
	private String mSignatureVersion;

	private byte mSignatureOS;
	private static Context mAppCtx;

	private VGFilesManager mVgFilesMgr;

	/**
	 * Single-element holder. A value of 0 or less means no customer id, and getSignatureWS then
	 * sends no request.
	 */
	private int[] mCustomerId = {0};
	

	private static String mTroubleshootingId;

	/**
	 * Requests a firmware update only when the FIRMWARE OTA timer allows it; otherwise it logs the
	 * pending state and returns. The company id comes from Config.customerId, not mCustomerId.
	 */
	private void getFirmwareWS() throws JSONException {

		// CHECK TIMER FOR BEST SEND FIRMWARE REQUEST
		if (Utility.shouldCheckForOTAUpdate(OTAUpdateCheck.FIRMWARE) == false) {
			Config.dbHandler
					.addLog(mTroubleshootingId,
							"Post v-os: Pending getFirmwareWS", true);
			return;
		}

		Config.dbHandler.addLog(mTroubleshootingId,
				"Post v-os: getFirmwareWS", true);
		VGLogManager.addLog("OTA", "VGuardManager",
				"Post v-os: getFirmwareWS", true);
		Log.d("VGuard-lifecycle", "getFirmwareWS");

		List<NameValuePair> params = new ArrayList<>();
		VTrackWebService webServiceHandle = new VTrackWebService();
		params.add(new BasicNameValuePair("currentVer", mFirmwareVersion));
		params.add(new BasicNameValuePair("_type", "json"));
		params.add(new BasicNameValuePair("companyId", Integer.toString(Config.customerId)));
		webServiceHandle.getOTAUpdate(OTAUpdateCheck.FIRMWARE, params, this,
				mAppCtx);
		// Cleared once the request is issued, so the in-memory firmware is dropped whatever the
		// response turns out to be.
		mFirmware = null;
	}

	@Override
	public void onFirmwareResponse(String firmwareResponse) {
		// Stamped before the body is checked, so an empty or rejected response still postpones the
		// next firmware check.
		Utility.updateTimeStampOTA(OTAUpdateCheck.FIRMWARE);

		if (firmwareResponse != null && firmwareResponse.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: onFirmwareResponse", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: onFirmwareResponse", true);
			Log.i("VGuard-lifecycle", "onFirmwareResponse\n" + firmwareResponse);
			// file write task
			String firmwareSignatureFlag = "@f";
			// Only a body ending in "@f" is saved. Anything else is reported as invalid and not
			// written.
			if (firmwareResponse.endsWith(firmwareSignatureFlag)) {
				saveToLocal(firmwareResponse, "firmware",
						new FileIOListener() {
							@Override
							public void onFileIOTaskComplete(FileIOResult result) {
								if (result.e != null) {
									Log.e("VGuardManager", "VGuardManager",
											result.e);
									Intent intent = new Intent(
											"vkey.android.vguard.status");
									intent.putExtra("vkey.android.vguard.message",
											"firmware loaded");
									localBroadcast(intent);
								} else {
									Log.i("VGuardManager",
											result.fileWrappers.get(0).filename
													+ " loaded");
								}
							}
						});
			} else {
				Log.e("VGuardManager", "Invalid OTA firmware");
				Config.dbHandler.addLog(mTroubleshootingId,
						"Post v-os: Invalid OTA firmware updates", true);
				VGLogManager.addLog("OTA", "VGuardManager",
						"Post v-os: Invalid OTA firmware updates", true);
				Intent intent = new Intent("vkey.android.vguard.status");
				intent.putExtra("vkey.android.vguard.message",
						"Invalid OTA firmware updates");
				localBroadcast(intent);
			}

		} else {
			Log.i("VGuard-lifecycle", "onFirmwareResponse is null");
			Log.i("VGuard-lifecycle", "no firmware updates");
			DevLog.d("VGuard", "No firmware updates");
			DevLog.d("VGuard", "No firmware updates");
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: No firmware updates", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: No firmware updates", true);
			Intent intent = new Intent("vkey.android.vguard.status");
			intent.putExtra("vkey.android.vguard.message",
					"onFirmwareResponse is null");
			localBroadcast(intent);

		}
	}

	/**
	 * The signature check starts the OTA chain. Profile and firmware checks follow it, either here
	 * when the timer is not due or from onSignatureResponse.
	 */
	private void getSignatureWS() throws Exception, ExceptionInInitializerError,
			NoClassDefFoundError {

		// CHECK TIMER FOR BEST SEND SIGNATURE REQUEST
		if (Utility.shouldCheckForOTAUpdate(OTAUpdateCheck.SIGNATURE) == false) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: Pending getSignatureWS", true);
			// Fetch profile and firmware updates
			try {
				// Failures here are only logged, so the timer-gated path never throws from the
				// profile or firmware fetch.
				getProfileWS();
				getFirmwareWS();
			} catch (Exception e) {
				Log.d("VGuardManager", e.getMessage());
			}
			return;
		}

		// With no customer id no request is made, so no response arrives and profile and firmware
		// are not fetched in this cycle.
		if (mCustomerId[0] > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: getSignatureWS", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: getSignatureWS", true);
			Log.d("VGuard-lifecycle", "getSignatureWS");
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("os", "" + mSignatureOS));

			Log.d("SIG", "mSignatureVersion: " + mSignatureVersion);

			VTrackWebService webServiceHandle = new VTrackWebService();
			params.add(new BasicNameValuePair("currentVer", mSignatureVersion));
			params.add(new BasicNameValuePair("_type", "json"));
			// The signature request takes its company id from mCustomerId, while firmware and
			// reports use Config.customerId.
			params.add(new BasicNameValuePair("companyId", Integer.toString(mCustomerId[0])));
			webServiceHandle.getOTAUpdate(OTAUpdateCheck.SIGNATURE, params,
					this, mAppCtx);
		} else {
			Log.d("VGuard-lifecycle",
					"could not call getSignatureWS, mCustomerId is null ");
		}

	}

	@Override
	public void onSignatureResponse(String signatureResponse)
			throws VGException {
		// The timer is stamped before the body is checked, so any response, even an empty or
		// rejected one, postpones the next signature check.
		Utility.updateTimeStampOTA(OTAUpdateCheck.SIGNATURE);

		if (signatureResponse != null && signatureResponse.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: onSignatureResponse", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: onSignatureResponse", true);
			Log.i("VGuard-lifecycle", "onSignatureResponse\n"
					+ signatureResponse);

			// file write task
			String signatureFlag = "@s";
			// Only a body ending in "@s" is considered. Anything else is logged as invalid and not
			// written.
			if (signatureResponse.endsWith(signatureFlag)) {
				
				Signature s = new Signature(signatureResponse.getBytes());
				// A downloaded signature whose encrypted key differs from the loaded one is
				// discarded, not saved. mSignature must already be loaded here.
				if (Arrays.equals(s.getEncryptedKey(), mSignature.getEncryptedKey())) {
					// only saving OTA response if the downloaded signature key is same as the existing key
					Log.d("SIG", "Key of device, OTA signature same, saving OTA");
					String signatureFileName = getSignatureFileName();
					saveToLocal(signatureResponse, signatureFileName,
							new FileIOListener() {
								@Override
								public void onFileIOTaskComplete(
										FileIOResult result) {
									if (result.e != null) {
										Log.e("VGuardManager", "VGuardManager",
												result.e);
									} else {
										Log.i("VGuardManager",
												result.fileWrappers.get(0).filename
														+ " loaded");
										Log.d("VGuardManager",
												"Signature response saved, reload and start scan");

										// mHasSignatureUpdates is set only if the reload does not
										// throw. The broadcast below goes out either way.
										try {
											mVgFilesMgr.load(signatureFileName,
													VGuardManager.this);
											mHasSignatureUpdates = true;
										} catch (Exception e) {
											Config.dbHandler
													.addLog(mTroubleshootingId,
															"Reload OTA signature failed caused: "
																	+ e.getMessage(),
															true);
											VGLogManager
													.addErrorLog(
															"OTA",
															"VGuardManager",
															"Reload OTA signature failed caused: "
																	+ e.getMessage(),
															true);
										}

										Intent intent = new Intent(
												"vkey.android.vguard.SIGNATURE");
										intent.putExtra(
												"vkey.android.vguard.SIGNATURE_RESULT",
												"Signature response saved, reload and start scan");
										localBroadcast(intent);
									}
								}
							});
				} else{
					Log.d("SIG", "Key of device, OTA signature not same. Not saving OTA!");
					Config.dbHandler
					.addLog(mTroubleshootingId,
							"Key of signature in response not same as device signature key",
							true);
					VGLogManager
							.addLog(
									"OTA",
									"VGuardManager",
									"Key of signature in response not same as device signature key",
									true);
				}
			} else {
				Log.e("VGuardManager", "Invalid OTA signature");
				Config.dbHandler.addLog(mTroubleshootingId,
						"Post v-os: Invalid OTA signature updates", true);
				VGLogManager.addLog("OTA", "VGuardManager",
						"Post v-os: Invalid OTA signature updates", true);
			}
		} else {
			Log.i("VGuard-lifecycle", "onSignatureResponse is null");
			Log.i("VGuard-lifecycle", "no signature updates");
			DevLog.d("VGuard", "No signature updates");
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: No signature updates", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: No signature updates", true);
		}
		// Fetch profile and firmware updates
		try {
			getProfileWS();
			getFirmwareWS();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onThreatReportResponse(String threatReportResponse) {

		// The response is only logged; nothing is stored or acted on.
		if (threatReportResponse != null
				&& threatReportResponse.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: onThreatReportResponse", true);
			VGLogManager.addLog("Scan", "VGuardManager",
					"Post v-os: onThreatReportResponse", true);
			Log.i("VGuardManager", "onThreatResponse\n" + threatReportResponse);

		} else {
			Log.i("VGuardManager", "onThreatResponse is null");
		}
	}
	
	/**
	 * Sends {"activationandthreats": {threat, activation, deviceTimestamp, firstLaunch,
	 * companyId}}. The whole body is also written to the troubleshooting log before sending.
	 */
	private void postActivationThreatReportWS(List<BasicThreatInfo> detectedThreats) {
		Config.dbHandler.addLog(mTroubleshootingId,
				"Post v-os: postActivationThreatReportWS", true);
		VGLogManager.addLog("Scan", "VGuardManager",
				"Post v-os: postActivationThreatReportWS", true);
		try {
			JSONArray threatReport = ThreatReport.createThreatReport(detectedThreats);
			JSONObject activation = generateActivation();
			JSONObject activationAndThreats = new JSONObject();
			activationAndThreats.put("threat", threatReport);
			activationAndThreats.put("activation",activation);
			// add timestamp
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			long time = now.toMillis(false);
			activationAndThreats.put("deviceTimestamp", time);
			//addfirstlaunch
			activationAndThreats.put("firstLaunch", mIsFirstLaunched);
			activationAndThreats.put("companyId", Config.customerId);
			// add the activationandthreats object
			JSONObject container = new JSONObject();
			container.put("activationandthreats", activationAndThreats);
			Config.dbHandler.addLog(mTroubleshootingId, container.toString(), true);
			VTrackWebService webServiceHandle = new VTrackWebService();
			webServiceHandle.saveActivationThreatReport(container.toString(), mAppCtx);

			// Reached only if building and sending did not throw, so after a failed attempt the
			// next report still carries firstLaunch 1.
			if(mIsFirstLaunched == 1){
				mIsFirstLaunched = 0;
			}
		
		} catch (JSONException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}

	/**
	 * Customer id and timestamp go out as JSON strings, not numbers. The device id is
	 * mTroubleshootingId.
	 */
	private void postHeartBeatWS() {
		Config.dbHandler.addLog(mTroubleshootingId,
				"Post v-os: mThreadIntellResHandler", true);
		VGLogManager.addLog("Scan", "VGuardManager",
				"Post v-os: mThreadIntellResHandler", true);
		
		long epochTimeStamp = Utility.getEpochUnixTimestamp();
        String deviceID = mTroubleshootingId;
        int customerId = Config.customerId;

		try {
			JSONObject heartBeatJson=new JSONObject();
			heartBeatJson.put("customer_id", String.valueOf(customerId));
			heartBeatJson.put("device_id", deviceID);
			heartBeatJson.put("device_timestamp", String.valueOf(epochTimeStamp));

			String bodyData =  heartBeatJson.toString();
			Config.dbHandler
					.addLog(mTroubleshootingId,
							"Post v-os: postHeartBeatWS body:" + bodyData,
							true);
			VGLogManager
					.addLog("Scan", "VGuardManager",
							"Post v-os: postHeartBeatWS body:" + bodyData,
							true);

			VTrackWebService webServiceHandle = new VTrackWebService();
			webServiceHandle.postHeartBeatSynchronous(heartBeatJson.toString(), mThreadIntellResHandler, mAppCtx);
			
			} catch (JSONException e) {
			Log.e("VGuardManager", "VGuardManager", e);
			return;
		} catch (VGException vge) {
			Log.e("VGuardManager", "VGuardManager", vge);
			return;
		}
	}

	// ************************* Data Sync Check Cycle Starts ***********************//

	private DeviceItem repairDeviceItem() {
		// Builds device details from android.os.Build. The location is always null.
		DeviceItem deviceitem = new DeviceItem();
		
		deviceitem.setArchitecture(Build.CPU_ABI);
		deviceitem.setOs("android");
		deviceitem.setOsVer(Build.VERSION.RELEASE);
		// Takes Config.troubleshootingId, while the heartbeat and activation report use
		// mTroubleshootingId.
		deviceitem.setDeviceId(Config.troubleshootingId);
		// Default by passing null as is empty
		deviceitem.setDeviceLocation(null);
		deviceitem.setModel(Build.MODEL);
		deviceitem.setType(Build.MANUFACTURER);

		return deviceitem;
	}

	private String repairSendDeviceBodyData(String deviceInfoHashed, DeviceItem deviceitem) {

		String customer_id = String.valueOf(Config.customerId);

		DeviceInfoRest deviceInfoRest = new DeviceInfoRest();

		deviceInfoRest.setCustomerId(customer_id);
		deviceInfoRest.setDdHash(deviceInfoHashed);
		deviceInfoRest.setDeviceinfo(deviceitem);

		String deviceInfoBodyData = JsonUtil.toJsonString(deviceInfoRest);
		return deviceInfoBodyData;

	}

	/**
	 * Sends unless the stored status is exactly "SUCCESS", and isForceSend bypasses that check.
	 * Returns false when skipped or when a VGException is caught.
	 */
	private boolean postSendDeviceInfoWS(boolean isForceSend,
			String deviceInfoBodyData) {
		try {
			// need to check if we had already send device info to server
			String cachedStatus = SecurePreferences.getInstance(
					Config.appCtx).get(
					"com.v-key.v-guard.send_device_info_success_pref_tag");
			Config.dbHandler
					.addLog(Config.troubleshootingId,
							"postDeviceInfoSynchronous cachedStatus:"
									+ cachedStatus, true);
			VGLogManager
					.addLog("Scan", "VGuardManager",
							"postDeviceInfoSynchronous cachedStatus:"
									+ cachedStatus, true);
			if (cachedStatus == null || !cachedStatus.equals("SUCCESS")
					|| isForceSend) {
				VTrackWebService webServiceHandle = new VTrackWebService();
				return webServiceHandle.postDeviceInfoSynchronous(
						deviceInfoBodyData, mAppCtx);
			}
		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
		return false;
	}

	/**
	 * The result of the post is not used, and a VGException is only logged.
	 */
	private void postSendMicsInfoWS() {

		try {
			VTrackWebService webServiceHandle = new VTrackWebService();

			MiscData miscData = MiscData.defaultData(mAppCtx);

			SendMicsInfoRest sendMicsInfoRest = new SendMicsInfoRest();

			String customer_id = String.valueOf(Config.customerId);
			
			sendMicsInfoRest.setCustomerId(customer_id);
			sendMicsInfoRest.setDeviceId(Config.troubleshootingId);
			sendMicsInfoRest.setMiscInfo(JsonUtil.toJsonString(miscData));

			String miscInfoBodyData = JsonUtil.toJsonString(sendMicsInfoRest);
			Config.dbHandler
					.addLog(mTroubleshootingId,
							"synchronise Post v-os: postSendMicsInfoWS :"
									+ miscInfoBodyData, true);
			VGLogManager
					.addLog("Scan", "VGuardManager",
							"synchronise Post v-os: postSendMicsInfoWS :"
									+ miscInfoBodyData, true);
			
			webServiceHandle.postMicsInfoSynchronous(miscInfoBodyData, mAppCtx);


		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
			return;
		}
	}

	private void postDataSyncCheckWS(String c_hash,
			final List<ThreatItem> tobeSendThreatItems,
			final List<ThreatItem> allThreatInDatabase, String td_hash,
			String ad_hash, String dd_hash) {
		try {

			// A null hash is replaced by the SHA-256 of the empty string. The body then always
			// carries three hashes, and c_hash is never null for the threat sync.
			if (td_hash == null) {
				td_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (c_hash == null) {
				c_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (ad_hash == null) {
				ad_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (dd_hash == null) {
				dd_hash = Utility.shaHashing("", SHAMode.SHA256);
			}

			VTrackWebService webServiceHandle = new VTrackWebService();

			DataSyncCheckRest dataSyncCheckRest = new DataSyncCheckRest();

			dataSyncCheckRest.setAdHash(ad_hash);
			dataSyncCheckRest.setDdHash(dd_hash);
			dataSyncCheckRest.setTdHash(td_hash);
			dataSyncCheckRest.setCustomerId(String.valueOf(Config.customerId));
			dataSyncCheckRest.setDeviceId(Config.troubleshootingId);

			String bodyData = JsonUtil.toJsonString(dataSyncCheckRest);

			Config.dbHandler.addLog(mTroubleshootingId,
					"synchronise Post v-os: postDataSyncCheckWS bodyData:"
							+ bodyData, true);
			VGLogManager.addLog("Scan", "VGuardManager",
					"synchronise Post v-os: postDataSyncCheckWS bodyData:"
							+ bodyData, true);

			// td_hash and c_hash are reassigned above, so they are not effectively final. These
			// final copies let the anonymous callback capture them.
			final String finalUseTdHash = td_hash;
			final String finalUseCHash = c_hash;
			webServiceHandle.postDataSyncCheck(bodyData, mAppCtx,
					new IDataSyncRespond() {

						@Override
						public void onRequestThreatInfoSync(int fullList) {
							Config.dbHandler
									.addLog(mTroubleshootingId,
											"synchronise Post v-os: postDataSyncCheckWS onRequestThreatInfoSync",
											true);
							VGLogManager
									.addLog("Scan", "VGuardManager",
											"synchronise Post v-os: postDataSyncCheckWS onRequestThreatInfoSync",
											true);

							postSendThreatInfo(finalUseTdHash, finalUseCHash,
									fullList, tobeSendThreatItems,
									allThreatInDatabase);
						}

						@Override
						public void onRequestDeviceInfoSync() {
							Config.dbHandler
									.addLog(mTroubleshootingId,
											"synchronise Post v-os: postDataSyncCheckWS onRequestDeviceInfoSync",
											true);
							VGLogManager
									.addLog("Scan", "VGuardManager",
											"synchronise Post v-os: postDataSyncCheckWS onRequestDeviceInfoSync",
											true);

							// force save it as 1, means we had number of trial
							// only
							SecurePreferences.getInstance(
									Config.appCtx)
									.put("com.v-key.v-guard.send_device_info_success_pref_tag",
											"1");

							DeviceItem deviceitem = repairDeviceItem();

							String deviceInfoHashed = getDeviceInfoHash(deviceitem);

							String bodyData = repairSendDeviceBodyData(deviceInfoHashed, deviceitem);

							// The status was just stored as "1", not "SUCCESS", so later
							// non-forced sends also go through until it becomes "SUCCESS".
							postSendDeviceInfoWS(true, bodyData);
						}

						@Override
						public void onRequestAppInfoSync() {

							AppInfoModel appInfoModel = repareAppInfoModel();

							Config.dbHandler
									.addLog(mTroubleshootingId,
											"synchronise Post v-os: postDataSyncCheckWS onRequestAppInfoSync",
											true);
							VGLogManager
									.addLog("Scan", "VGuardManager",
											"synchronise Post v-os: postDataSyncCheckWS onRequestAppInfoSync",
											true);
							// Always forced, as with the device info send.
							postSendAppInfoWS(true, appInfoModel);
						}
					});

		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);

		} catch (NoSuchAlgorithmException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}

	// ************************** Data Sync Check Cycle Ends ****************************//

}
