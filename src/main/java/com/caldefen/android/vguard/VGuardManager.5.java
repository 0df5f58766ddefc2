package com.caldefen.android.vguard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.models.ThreatHash;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.SendThreatInfoBody;
import com.caldefen.android.secure.net.ThreatItem;
import com.caldefen.android.secure.net.Threats;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import vkey.android.vos.VosWrapper;

final class VGuardManager implements VGuard, ScanListener,
        VTrackResponseHandler, OnVosStartListener, VosWrapper.Callback,
        FileIOListener, ThreatIntelligenceResponseHandler {

    private static Context mAppCtx;
    private static String mTroubleshootingId;

	private String mFirmwareVersion;
	/**
	 * A one-element holder whose first slot is the customer id, 0 until set.
	 */
	private int[] mCustomerId = new int[] {0};
	private Intent mVosReadyIntent;
	/**
	 * Both hashes are passed as they stand to the data-sync check.
	 */
	private String mDeviceInfoHash = "N/A";
	private String mApplicationDataHash = "";

	@Override
	public void onApplicationResponse(String response) {
	}

	@Override
	public void onStacktraceResponse(String response) {
	}

	/**
	 * Needs mAppCtx and Config.dbHandler to be set. The broadcast is sent first and then logged to
	 * both sinks.
	 */
	private void localBroadcast (Intent intent) {
        LocalBroadcastManager.getInstance(mAppCtx)
        	.sendBroadcast(intent);
        Config.dbHandler.addLog(Config.troubleshootingId,
        	"Broadcast " + intent.getAction(),
        	true);
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"Broadcast " + intent.getAction(),
        	true);
	}

	private static void broadcastVguardInitStatus (boolean isSuccess) {
		broadcastVguardInitStatus(isSuccess, null, null);
	}

	private static void broadcastVguardInitStatus (boolean isSuccess,
		String errorCode, String msg) {

		JSONObject jo = new JSONObject();
		Intent intent = new Intent(
			"vkey.android.vguard.status");
		intent.putExtra(
			"vkey.android.vguard.init_status",
			isSuccess);
		// The message extra is added only when both the code and the description are non-empty.
		if (TextUtils.isEmpty(errorCode) == false &&
			TextUtils.isEmpty(msg) == false) {

			// A JSON failure is ignored, so the status broadcast still goes out, just without the
			// message.
			try {
				jo.put("code", errorCode);
				jo.put("description", msg);
				intent.putExtra(
					"vkey.android.vguard.message",
					jo.toString());
			}
			catch (JSONException e) {
			}
		}
        LocalBroadcastManager.getInstance(mAppCtx)
        	.sendBroadcast(intent);
        // Config.dbHandler may be null here, so only the database log is skipped. The VGLogManager
        // entry is always written.
        if (Config.dbHandler != null) {
        	Config.dbHandler.addLog(Config.troubleshootingId,
	        	"Broadcast Action vkey.android.vguard.status(vkey.android.vguard.init_status: "
	        	+ isSuccess
	        	+ ": "
	        	+ jo.toString(),
	        	false);
    	}
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"Broadcast Action vkey.android.vguard.status(vkey.android.vguard.init_status: "
        	+ isSuccess
        	+ ": "
        	+ jo.toString(),
        	false);
	}

	@Override
	public void getSignatureFromWebService() {
        // Old sub-logs are pruned before the START marker, so the new block begins clean.
        Config.dbHandler.pruneSubLogs();

		Config.dbHandler.addLog(
			mTroubleshootingId,
			"Product Flavor: debug",
			false);
        VGLogManager.addLog(
            "OTA",
            "VGuardManager",
            "Product Flavor: debug",
            false);

		Config.dbHandler.addLog(
			mTroubleshootingId,
			"---SUB-LOG START---",
			false);
        VGLogManager.addLog(
            "OTA",
            "VGuardManager",
            "---SUB-LOG START---",
            false);

        // Class initialisation and linkage errors are caught along with exceptions, so a failure
        // still produces a SIGNATURE broadcast.
        try {
			getSignatureWS();
		}
		catch (ExceptionInInitializerError e) {
			getSignatureFailHandler(e);
		}
		catch (NoClassDefFoundError e) {
			getSignatureFailHandler(e);
		}
		catch (Exception e) {
			getSignatureFailHandler(e);
		}

        // These broadcasts are sent whether or not the signature step succeeded.
        if (mVosReadyIntent != null) {
			localBroadcast(mVosReadyIntent);
        }

		// The profile-loaded broadcast is sent only when a customer id above zero has been stored;
		// the default is 0.
		if (mCustomerId[0] > 0) {
			localBroadcast(new Intent(
				"vkey.android.vguard.PROFILE_LOADED"));
		}
	}

	/**
	 * The result extra carries the throwable's message, which may be null.
	 */
	private void getSignatureFailHandler (Throwable e) {
		Log.e("VGuardManager", "VGuardManager", e);
		Intent intent = new Intent("vkey.android.vguard.SIGNATURE");
		intent.putExtra(
			"vkey.android.vguard.SIGNATURE_RESULT",
			e.getMessage());
		localBroadcast(intent);
	}

	/**
	 * Version fields that are not known are sent as empty strings. The firmware version is null
	 * until it has been set.
	 */
	private AppInfoModel repareAppInfoModel () {
		final AppInfoModel model = new AppInfoModel();
		model.setAppBundleId(Config.appCtx.getPackageName());
		model.setAppSignatoryHash(getSignature());
		model.setTaOtpVer("");
		model.setTaPkiVer("");
		model.setVosProcessorVer("");
		model.setVosFirmwareVer(mFirmwareVersion);
		model.setVgVer("4.9.1(721d44a)");
		model.setVtapVer("");
		return model;
	}

	/**
	 * Failures are only logged, and the caller is not told.
	 */
	private void postSendAppInfoWS (boolean isForceSend, AppInfoModel model) {
		try {
			VTrackWebService webServiceHandle = new VTrackWebService();
			webServiceHandle.postAppInfoSynchronous(model, mAppCtx, isForceSend);

		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (IOException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}


	/**
	 * Posts nothing when the p and c hashes are equal or when no item is unsynchronised. Errors
	 * are only logged.
	 */
	private void postSendThreatInfo (String p_hash, String c_hash, int fullList,
		final List<ThreatItem> tobeSendThreatItems,
		final List<ThreatItem> allThreatInDatabase) {

		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise post v-os: postSendThreatInfo p_hash:" +p_hash + " c_hash:" +c_hash, true);
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"synchronise post v-os: postSendThreatInfo p_hash:" +p_hash + " c_hash:" +c_hash, true);

		try {
			// A null hash becomes the SHA-256 of an empty string, so null on both sides compares
			// equal and nothing is sent.
			if (p_hash == null) {
				p_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (c_hash == null) {
				c_hash = Utility.shaHashing("", SHAMode.SHA256);
			}

			if (p_hash.equals(c_hash) == false) {
				if (tobeSendThreatItems != null &&
					tobeSendThreatItems.size() > 0) {

					SendThreatInfoBody unsynchThreats = new SendThreatInfoBody();
					unsynchThreats.setDeviceId(Config.troubleshootingId);
					unsynchThreats.setFullList(fullList);
					unsynchThreats.setCustomerId(Config.customerId);
					unsynchThreats.setcHash(c_hash);
					unsynchThreats.setpHash(p_hash);
					Threats threats = new Threats();
					threats.setThreats(tobeSendThreatItems);
					unsynchThreats.setThreatInfo(threats);

					// The second body always carries every stored record and is always marked as a
					// full list, whatever fullList holds.
					SendThreatInfoBody allThreats = new SendThreatInfoBody();
					allThreats.setDeviceId(Config.troubleshootingId);
					allThreats.setFullList(1);
					allThreats.setCustomerId(Config.customerId);
					allThreats.setcHash(c_hash);
					allThreats.setpHash(p_hash);
					Threats allThreatTobeSent = new Threats();
					allThreatTobeSent.setThreats(allThreatInDatabase);
					allThreats.setThreatInfo(allThreatTobeSent);

					VTrackWebService webServiceHandle = new VTrackWebService();
					webServiceHandle.postThreatInfoSynchronous(unsynchThreats,
						allThreats, mAppCtx);
				}
			}
		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (IOException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}

	/**
	 * Reconciles one scan's detected threats with the stored threat records, then builds the p and
	 * c hashes and posts them. detectedThreats must be non-null, because its size is read before
	 * the try block. Everything after that is caught and only logged, so callers never see a
	 * failure.
	 */
	private void synchronise (final List<BasicThreatInfo> detectedThreats) {
		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise process begin.....", true);
		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise detectedThreats:" + detectedThreats.size(), true);
		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise detectedThreats:" + JsonUtil.toJsonString(detectedThreats), true);
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"synchronise detectedThreats:" + JsonUtil.toJsonString(detectedThreats), true);

		try {
			DatabaseHandler requestsDB = Config.dbHandler;
			List<ThreatHash> cThreatHashes = new ArrayList<ThreatHash>();
			List<ThreatHash> pThreatHashes = new ArrayList<ThreatHash>();
			int fullList = 0;
			String p_tobehashString = null;
			if (detectedThreats.size() > 0) {
				Map<String, BasicThreatInfo> tobeInserBasicThreadList = new HashMap<String, BasicThreatInfo>();
				List<ThreatInfo> threatInfoIndb = requestsDB.fetchAllThreatInfos();
				Config.dbHandler.addLog(mTroubleshootingId,
					"synchronise threatInfos item in database:" + threatInfoIndb.size(), true);
                Config.dbHandler.addLog(mTroubleshootingId,
                	"synchronise threatInfos All items in database:"
                	+ JsonUtil.toJsonString(threatInfoIndb), true);
                VGLogManager.addLog("Scan",
                	"VGuardManager",
                	"synchronise threatInfos All items in database:"
                	+ JsonUtil.toJsonString(threatInfoIndb), true);

				if (threatInfoIndb.size() > 0) {
					for (ThreatInfo cDbThread : threatInfoIndb) {
						// The p list takes only records flagged synchronised when fetched.
						if (cDbThread.isSynchronised()) {
							ThreatHash tobeHashThreat = new ThreatHash(cDbThread);
							pThreatHashes.add(tobeHashThreat);
						}

						boolean isExistedInDatabase = false;
						String cDbThreadInfo = cDbThread.getThreatInfo();
						boolean oldStatus = cDbThread.isActive();
						// Detected items seen before the matching one are queued for insertion
						for (BasicThreatInfo detectedItem : detectedThreats) {
							String detectedThreadInfo = detectedItem.getThreatInfo();

                            Config.dbHandler.addLog(mTroubleshootingId,
                            	"synchronise current detectedThreats:" + detectedThreadInfo, true);
                            VGLogManager.addLog("Scan",
                            	"VGuardManager",
                            	"synchronise current detectedThreats:" + detectedThreadInfo, true);
							// A match is by exact threat-info string. The break stops at the first
							// match, so each stored record is updated at most once per scan.
							if (cDbThreadInfo.equals(detectedThreadInfo)) {
								isExistedInDatabase = true;

								// Only a record that was inactive is reactivated. It is also
								// marked unsynchronised, so it lands in the c list and is sent
								// again.
								if (oldStatus == false){
									cDbThread.setActive(true);
									cDbThread.setSynchronised(false);
                                    Config.dbHandler.addLog(mTroubleshootingId,
                                    	"synchronise current thread existed in db do update.", true);
                                    VGLogManager.addLog("Scan",
                                    	"VGuardManager",
                                    	"synchronise current thread existed in db do update.", true);
									requestsDB.updateThreatInfoItem(cDbThread);
								}
                                break;
							}
							if (!isExistedInDatabase) {
	                            Config.dbHandler.addLog(mTroubleshootingId,
	                            	"synchronise current thread not existed in db add to list to insert later:"
	                            	+ JsonUtil.toJsonString(detectedItem), true);
	                            VGLogManager.addLog("Scan",
	                            	"VGuardManager",
	                            	"synchronise current thread not existed in db add to list to insert later:"
	                            	+ JsonUtil.toJsonString(detectedItem), true);

								// An active record that no detected item matches is set inactive
								// and unsynchronised. The check scans the whole detected list, not
								// just the current item.
								if (oldStatus) {
									if (Utility.isExistThreadInfoInList(detectedThreats,
										cDbThread.getThreatInfo()) == false) {
										cDbThread.setActive(false);
										cDbThread.setSynchronised(false);
										requestsDB.updateThreatInfoItem(cDbThread);
									}
								}

								// The queue is keyed by threat info, so an item queued from
								// several stored records is inserted at most once.
								tobeInserBasicThreadList.put(detectedItem.getThreatInfo(), detectedItem);
							}
						}
					}
				} else {
					Config.dbHandler.addLog(mTroubleshootingId,
						"synchronise database doesn't have any items do add all detectedThreats to database:"
						+ JsonUtil.toJsonString(detectedThreats), true);
                    VGLogManager.addLog("Scan",
                    	"VGuardManager",
                    	"synchronise database doesn't have any items do add all detectedThreats to database:"
                    	+ JsonUtil.toJsonString(detectedThreats), true);
					// With an empty database, every detection is new, so the body is marked as a
					// full list (1 rather than 0).
					fullList = 1;
					for (BasicThreatInfo basicItem : detectedThreats) {
						tobeInserBasicThreadList.put(basicItem.getThreatInfo(), basicItem);
					}
				}

				for (Map.Entry<String, BasicThreatInfo> e : tobeInserBasicThreadList.entrySet()) {
					Config.dbHandler.addLog(mTroubleshootingId,
						"synchronise repair to insert  thread info:" + e.getKey(), true);
                    VGLogManager.addLog("Scan",
                    	"VGuardManager",
                    	"synchronise repair to insert  thread info:" + e.getKey(), true);
					BasicThreatInfo cItem = e.getValue();
					String tobeHash = cItem.getThreatName() + cItem.getThreatInfo();
					String threatHashed = Utility.shaHashing(tobeHash, SHAMode.SHA1);
					// The hash is SHA-1 over name followed by info, e.g. name "A" and info "B"
					// hash "AB". It is checked against the records fetched before any insert, so
					// inserts made earlier in this loop are not part of that list.
					if (Utility.isExistThreadInList(threatInfoIndb, threatHashed) == false) {
						Config.dbHandler.addLog(mTroubleshootingId,
							"synchronise insert  thread info:" + e.getKey(), true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise insert  thread info:" + e.getKey(), true);

						ThreatInfo tobeInsertThreat = new ThreatInfo();
						tobeInsertThreat.setThreatName(cItem.getThreatName());
						tobeInsertThreat.setThreatInfo(cItem.getThreatInfo());
						tobeInsertThreat.setThreatClass(cItem.getThreatClass());
						tobeInsertThreat.setThreatPackage(cItem.getThreatPackage());
						tobeInsertThreat.setThreatHash(threatHashed);
						requestsDB.addThreatInfoItem(tobeInsertThreat);
					} else {
						Config.dbHandler.addLog(mTroubleshootingId,
							"synchronise threat:" + e.getKey() + " already in db do not insert!", true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise threat:" + e.getKey() + " already in db do not insert!", true);
					}
				}
			} else {
				Config.dbHandler.addLog(mTroubleshootingId,
					"synchronise /not found any threads do update all existed items in database to inactive.", true);
                VGLogManager.addLog("Scan",
                	"VGuardManager",
                	"synchronise /not found any threads do update all existed items in database to inactive.", true);
				// When nothing was detected, every stored record goes into the p list and is set
				// inactive and unsynchronised.
				List<ThreatInfo> threatInfos = requestsDB.fetchAllThreatInfos();
				if (threatInfos.size() > 0) {
					for (ThreatInfo databaseItem : threatInfos) {
                        Config.dbHandler.addLog(mTroubleshootingId,
                        	"synchronise BEFORE update item:" + JsonUtil.toJsonString(databaseItem),
                        	true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise BEFORE update item:" + JsonUtil.toJsonString(databaseItem),
                        	true);
						ThreatHash tobeHashThreat = new ThreatHash(databaseItem);
						pThreatHashes.add(tobeHashThreat);
						databaseItem.setActive(false);
						databaseItem.setSynchronised(false);
						requestsDB.updateThreatInfoItem(databaseItem);
						Config.dbHandler.addLog(mTroubleshootingId,
							"synchronise AFTER update item:" + JsonUtil.toJsonString(databaseItem), true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise AFTER update item:" + JsonUtil.toJsonString(databaseItem), true);
					}
				}
			}

			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise repairing hasing stuff...", true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise repairing hasing stuff...", true);

			// p_tobehashString, and so p_hash, stays null when the p list is empty.
			if (pThreatHashes.size() > 0) {
				p_tobehashString = JsonUtil.toJsonString(pThreatHashes);
			}

			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise p_tobehashString:" + p_tobehashString, true);
			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise Post v-os: postDeviceInfo p_tobehashString:" + p_tobehashString, true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise Post v-os: postDeviceInfo p_tobehashString:" + p_tobehashString, true);

			String p_hash = null;
			if (p_tobehashString != null) {
				p_hash = Utility.shaHashing(p_tobehashString, SHAMode.SHA256);
			}

			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise p_hash:" + p_hash, true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise p_hash:" + p_hash, true);

			// Fetched again so the lists below include the updates and inserts made above.
			List<ThreatInfo> threatInfosAfterUpdate = requestsDB.fetchAllThreatInfos();
            Config.dbHandler.addLog(mTroubleshootingId,
            	"synchronise db AFTER updates:" + JsonUtil.toJsonString(threatInfosAfterUpdate), true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise db AFTER updates:" + JsonUtil.toJsonString(threatInfosAfterUpdate), true);

			List<ThreatItem> unsynchThreats = new ArrayList<ThreatItem>();
			List<ThreatItem> allThreatInDatabase = new ArrayList<ThreatItem>();
			for (ThreatInfo threatInfo : threatInfosAfterUpdate) {
				ThreatItem item = new ThreatItem(threatInfo);
				allThreatInDatabase.add(item);
				// Unsynchronised records form both the c hash input and the items to send. Every
				// record goes into the full list.
				if (threatInfo.isSynchronised() == false) {
					ThreatHash tobeCHashThreat = new ThreatHash(threatInfo);
					cThreatHashes.add(tobeCHashThreat);

					ThreatItem unsynchItem = new ThreatItem(threatInfo);
					unsynchThreats.add(unsynchItem);
				}
			}

			// The c hash is always computed, even when the list is empty.
			String tobehashString = JsonUtil.toJsonString(cThreatHashes);
			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise c_tobehashString:" +tobehashString, true);
			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise Post v-os: postDeviceInfo c_tobehashString:" +tobehashString, true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise Post v-os: postDeviceInfo c_tobehashString:" +tobehashString, true);

			String c_hash = Utility.shaHashing(tobehashString, SHAMode.SHA256);

			Config.dbHandler.addLog(mTroubleshootingId, "synchronise c_hash:" + c_hash, true);
            VGLogManager.addLog("Scan", "VGuardManager", "synchronise c_hash:" + c_hash, true);


            SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
            String dataSycnSetupTime = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
            Config.dbHandler.addLog(Config.troubleshootingId,"synchronise postDataSyncCheck get timer:" + dataSycnSetupTime, true);
            VGLogManager.addLog("Scan", "VGuardManager", "synchronise postDataSyncCheck get timer:" + dataSycnSetupTime, true);

            // When the stored time is missing or equals "-1", threat info is posted directly.
            // Otherwise the data-sync check call is used instead.
            if(dataSycnSetupTime != null && dataSycnSetupTime.equals("-1") == false) {
                postDataSyncCheckWS(c_hash, unsynchThreats, allThreatInDatabase, p_hash,
                    mApplicationDataHash, mDeviceInfoHash);
            } else {
                postSendThreatInfo(p_hash, c_hash, fullList, unsynchThreats,
                        allThreatInDatabase);
            }
		} catch (Exception e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}
}
