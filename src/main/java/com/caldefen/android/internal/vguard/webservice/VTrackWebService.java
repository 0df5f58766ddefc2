/*
 * Sends SDK data to two servers and fetches update content from them: Config.hostname serves
 * firmware, signature and profile downloads plus application, activation-threat and stack-trace
 * posts, while Config.threatIntelligenceServerUR serves the threat-intel endpoints. Requests run
 * in one of three ways: on a background thread that reports to a handler callback, synchronously
 * with VGException passed to the caller, or stored through DatabaseHandler and then handed to
 * ProcessHttpRequestIntentService. Network and queue work only happens when Config.managed is 1.
 * The device, app and threat info posts write one shared SecurePreferences timer key, holding -1
 * or the time of the last failure, and postDataSyncCheck reads that key to decide whether to ask
 * the server what to resend.
 */
package com.caldefen.android.internal.vguard.webservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.HttpRequest;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.models.Stacktrace;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.AppInfoRest;
import com.caldefen.android.secure.net.DataSyncCheckRespond;
import com.caldefen.android.secure.net.IDataSyncRespond;
import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.secure.net.SendThreatInfoBody;
import com.caldefen.android.secure.net.SendThreatInfoRespondModel;
import com.caldefen.android.vguard.OTAUpdateCheck;
import com.caldefen.android.vguard.VGException;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Instances keep no fields of their own; everything they read or change lives in Config, in
 * SecurePreferences or in the static fields below, so two instances behave the same.
 */
public class VTrackWebService {

	/**
	 * Used only as log suffixes by the three threat-intel download methods, after the endpoint
	 * path.
	 */
	private static final String RESPONSE_CODE=" responseCode: ";
	private static final String RESPONSE_NULL=" response is null";
	private static final String THREAD_MESSAGE = " thread";
	private static final String CONTENT_TYPE_JSON = "application/json";
	/**
	 * Serves as log text and as the exact message that getOTAUpdate compares with a VGException's
	 * message to stop retrying.
	 */
	private static final String NETWORK_UNAVAILABLE_ERROR = "No network available!";
	/**
	 * Number of extra attempts getOTAUpdate makes after its first one; it is static, so
	 * setMaximumNetworkRetryTime changes it for every instance and for loops that have not yet
	 * finished.
	 */
	public static int maxRetriesTime = 2;
	/**
	 * Sends an OTA result to the handler method that matches the type; only the SIGNATURE branch
	 * catches errors thrown by the handler, and any other type sends nothing.
	 */
	@SuppressLint("LongLogTag")
	private void handleAPICallBack(OTAUpdateCheck type,VTrackResponseHandler handler, String response){
		switch(type){
		case FIRMWARE:
			handler.onFirmwareResponse(response);
			break;
		case SIGNATURE:
			try {
				handler.onSignatureResponse(response);
			} catch (Exception e) {
				Config.dbHandler.addLog(Config.troubleshootingId,"Post v-os: onSignatureResponse error "+ e.getMessage(), true);
			}
			break;
		case PROFILE:
			handler.onProfileResponse(response);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Generic method to retrieve OTA from server
	 * 
	 * @param params	Query parameters
	 * @param type		OTA type
	 * @param handler	Response handler
	 * @param ctx		Context
	 */
	public void getOTAUpdate(final OTAUpdateCheck type, final List<NameValuePair> params,final VTrackResponseHandler handler, final Context ctx) {
		// The network check runs before the managed check, so even an unmanaged device gets a null
		// callback here when it is offline.
		if(!Utility.isNetworkAvailable(ctx)) {
			Config.dbHandler.addLog(Config.troubleshootingId,type+": "+NETWORK_UNAVAILABLE_ERROR, false);
			handleAPICallBack(type, handler, null);
			return;
		}
		// When Config.managed is not 1 and the network is up, no thread starts and the handler is
		// never called.
		if (Config.managed == 1)
		{
		final Thread getOTAThread = new Thread(new Runnable()
		{
			@SuppressLint("LongLogTag")
			public void run() {
				// Set just before the final callback so the outer catch can tell whether the
				// handler has already received a result.
				boolean handled = false;
				try{
					String response = null;
					Response TiResponse=null;
					String subAPIPath = "";
					// Picks the relative path for the type; any other type leaves the path empty,
					// so the request goes to the bare host plus the parameters.
					switch(type){
						case FIRMWARE:
							subAPIPath = Endpoints.FIRMWARE_URL;
							break;
						case SIGNATURE:
							subAPIPath = Endpoints.SIGNATURE_URL;
							break;
						case PROFILE:
							subAPIPath = Endpoints.PROFILE_URL;
							break;
						default:
							break;
					}
					
					Log.d("VTrackWebService", "debugging "+type+" thread");
					String paramString="";
					boolean isSuccess =false;
					boolean isNetworkAvailable=true;
					int retires =0;
					
					// Parameters are form-encoded with UTF-8, so [a=1, b="x y"] becomes
					// "?a=1&b=x+y"; a null or empty list adds nothing, not even the "?".
					if (params!=null){
						paramString = URLEncodedUtils.format(params, "utf-8");
						if(!TextUtils.isEmpty(paramString))
							paramString ="?"+paramString;
					}
					// Runs at most maxRetriesTime + 1 times: with the default 2 that is three
					// attempts (retires 0, 1, 2). The loop stops early on success or when the
					// network is reported missing, and attempts follow each other without any
					// delay.
					while (retires<=maxRetriesTime&& !isSuccess && isNetworkAvailable){
						isSuccess=false;
						Log.d("VTrackWebService", "do retried "+retires);
						try {
							TiResponse = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
									subAPIPath+paramString,
									ctx,
									null);
							// The status is tested by its first digit, so 200, 204 and 299 all
							// count as success and any other code leaves response null.
							if((TiResponse.responseCode+"").startsWith("2")){
								isSuccess=true;
								response = new String(TiResponse.response, StandardCharsets.UTF_8);
							}else{
								isSuccess=false;
							}
							// A 2xx answer has already ended the loop even when its body fails
							// this check, so the handler then gets null without a retry; non-2xx
							// attempts also write this log line, because their response is still
							// null.
							if(!isValidContent(response)){								
								Config.dbHandler.addLog(Config.troubleshootingId,type + " downloaded content is not base64 format", true);
								response = null;
							}
						} 
						catch (VGException e)
						{
							// Only this exact message stops the loop; any other VGException is
							// logged and the next attempt follows straight away.
							if(e.getMessage().equals(NETWORK_UNAVAILABLE_ERROR))
								isNetworkAvailable = false;
							Log.e("VTrackWebService", "get"+type, e);
							Config.dbHandler.addLog(Config.troubleshootingId,"get "+ type +": " + e.getMessage(), true);
						}
						retires++;
					}
					
					// The handler gets null after all attempts fail. If the handler itself throws,
					// the catch below only logs the error.
					handled = true;
					handleAPICallBack(type, handler, response);
					Log.d("VTrackWebService", "retired "+retires+" isNetworkAvailable "+isNetworkAvailable);
				}catch(Exception e){
					Log.e("VTrackWebService", "get"+type, e);
					Config.dbHandler.addLog(Config.troubleshootingId,"get"+ type +": " + e.getMessage(), true);
					if(!handled)
						handleAPICallBack(type, handler, null);
				}
			}
		});
		
		getOTAThread.setName("getOTAThread"+type);
		// Since run() already catches Exception, this handler sees only Errors or failures thrown
		// from inside that catch block; it queues the stack trace through saveStacktrace and logs
		// the message.
		getOTAThread.setUncaughtExceptionHandler(new UncaughtExceptionHandler()			
		{
			@SuppressLint("LongLogTag")
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				Log.e("VTrackWebService", "VG report---------: Cause ---------");
				Log.e("VTrackWebService", "Thread: " + thread.getName(), ex);
				saveStacktrace( Stacktrace.createStacktrace(ex).toString(),ctx);
				Log.e("VTrackWebService", "-----------------------------------");			
				Config.dbHandler.addLog(Config.troubleshootingId,ex.getMessage(), true);
			}
		});
			getOTAThread.start();
		}
	}
	
	/**
	 * Single-attempt firmware download with no network check or retry; getOTAUpdate with FIRMWARE
	 * covers the same request with retries.
	 */
	@Deprecated	
	public void getFirmware(final List<NameValuePair> params, final VTrackResponseHandler handler, final Context ctx) {
		if (Config.managed == 1)
		{
		final Thread getFirmwareThread = new Thread(new Runnable()
		{
			@SuppressLint("LongLogTag")
			public void run() {
				try{
					Log.d("VTrackWebService", "debugging getFirmware thread");
					
					String response = null;
					Response TiResponse=null;
					// Both branches differ only in the URL. A non-null but empty list still
					// appends "?", giving "firmware/latest?".
					if (params != null)
					{
						String paramString = URLEncodedUtils.format(params, "utf-8");
						TiResponse = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
								Endpoints.FIRMWARE_URL+"?" + paramString,
								ctx,
								null);
						if((TiResponse.responseCode+"").startsWith("2"))
							response = new String(TiResponse.response, StandardCharsets.UTF_8);
						if(!isValidContent(response)){
							response = null;
						}
					}
					else
					{
						TiResponse = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
								Endpoints.FIRMWARE_URL,
								ctx,
								null);
						if((TiResponse.responseCode+"").startsWith("2"))
							response = new String(TiResponse.response, StandardCharsets.UTF_8);
						if(!isValidContent(response)){
							response = null;
						}
					}
					// Reached only when no VGException occurred; on a VGException the catch below
					// logs it and the handler is not called.
					handler.onFirmwareResponse(response);
				} 
				catch (VGException e)
				{
					Log.e("VTrackWebService", "getFirmware", e);
					Config.dbHandler.addLog(Config.troubleshootingId,e.getMessage(), true);
					VGLogManager.addErrorLog("Network","VTrackWebService",e.getMessage(), true);
				}
			}
		}
		);
		
		getFirmwareThread.setName("getFirmwareThread");
		// Runtime failures in run() are not caught there, so they end up here and are passed to
		// logThread.
		getFirmwareThread.setUncaughtExceptionHandler(new UncaughtExceptionHandler()			
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				logThread(thread, ex,ctx);
			}
		});
			getFirmwareThread.start();
		}
	}

	/**
	 * Single-attempt profile download like getFirmware, except that a body failing the base64
	 * check is also logged before it is dropped.
	 */
	@Deprecated
	public void getProfile(final List<NameValuePair> params, final VTrackResponseHandler handler, final Context ctx) {
		if (Config.managed == 1)
		{
		final Thread getProfileThread = new Thread(new Runnable()
		{
			@SuppressLint("LongLogTag")
			public void run() {
				try{
					Log.d("VTrackWebService", "debugging getProfile thread");
					
					String response = null;
					Response TiResponse=null;
					if (params != null)
					{
						String paramString = URLEncodedUtils.format(params, "utf-8");
						TiResponse = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
								Endpoints.PROFILE_URL+"?" + paramString,
								ctx,
								null);
						if((TiResponse.responseCode+"").startsWith("2"))
							response = new String(TiResponse.response, StandardCharsets.UTF_8);
						if(!isValidContent(response)){							
							Config.dbHandler.addLog(Config.troubleshootingId,"profile downloaded content is not base64 format", true);
							response = null;
						}
					}
					else
					{
						TiResponse = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
								Endpoints.PROFILE_URL,
								ctx,
								null);
						if((TiResponse.responseCode+"").startsWith("2"))
							response = new String(TiResponse.response, StandardCharsets.UTF_8);
						if(!isValidContent(response)){
							Config.dbHandler.addLog(Config.troubleshootingId,"profile downloaded content is not base64 format", true);
							response = null;
						}
					}
					// As in getFirmware, a VGException skips this callback, so the caller gets no
					// profile result at all.
					handler.onProfileResponse(response);
				} 
				catch (VGException e)
				{
					Log.e("VTrackWebService", "getProfile", e);
					Config.dbHandler.addLog(Config.troubleshootingId,e.getMessage(), true);
					VGLogManager.addErrorLog("Network","VTrackWebService",e.getMessage(), true);
				}
			}
		}
		);
		
		getProfileThread.setName("getProfileThread");
		getProfileThread.setUncaughtExceptionHandler(new UncaughtExceptionHandler()			
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				logThread(thread, ex,ctx);
			}
		});
		getProfileThread.start();
		}
	}

	/**
	 * Single-attempt signature download; unlike getFirmware and getProfile, it calls the handler
	 * from a finally block, so a VGException still leads to a callback with null.
	 */
	@Deprecated
	public void getSignature(final List<NameValuePair> params, final VTrackResponseHandler handler, final Context ctx) {
		if (Config.managed == 1)
		{
		final Thread getSignatureThread = new Thread(new Runnable()
		{
			@SuppressLint("LongLogTag")
			public void run() {
				// Declared outside the try so the finally block can pass on whatever was received,
				// or null.
				String response = null;
				Response TiResponse = null;
			
				try{
					
					Log.d("VTrackWebService", "debugging getSignature thread");
					
					if (params != null)
					{
						String paramString = URLEncodedUtils.format(params, "utf-8");
						TiResponse = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
								Endpoints.SIGNATURE_URL+"?" + paramString,
								ctx,
								null);
						if((TiResponse.responseCode+"").startsWith("2"))
							response = new String(TiResponse.response, StandardCharsets.UTF_8);
						if(!isValidContent(response)){
							response = null;
						}
					}
					else
					{
						TiResponse = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
								Endpoints.SIGNATURE_URL,
								ctx,
								null);
						if((TiResponse.responseCode+"").startsWith("2"))
							response = new String(TiResponse.response, StandardCharsets.UTF_8);
						if(!isValidContent(response)){
							response = null;
						}
					}
				} 
				catch (VGException e)
				{
					Log.e("VTrackWebService", "getSignature", e);
					Config.dbHandler.addLog(Config.troubleshootingId,e.getMessage(), true);
					VGLogManager.addErrorLog("Network","VTrackWebService",e.getMessage(), true);
				}finally{
					// The handler's own VGException is caught and logged here, so it does not
					// reach the thread's uncaught handler; other exceptions from the handler still
					// do.
					try{
						handler.onSignatureResponse(response);
					}catch(VGException e){
						Log.e("VTrackWebService", "getSignature", e);
						Config.dbHandler.addLog(Config.troubleshootingId,"Post v-os: onSignatureResponse error "+ e.getMessage(), true);
						VGLogManager.addErrorLog("Network","VTrackWebService","Post v-os: onSignatureResponse error "+ e.getMessage(), true);
					}
				}
			}
		}
		);
		
		getSignatureThread.setName("getSignatureThread");
		getSignatureThread.setUncaughtExceptionHandler(new UncaughtExceptionHandler()			
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				logThread(thread, ex,ctx);
			}
		});
				getSignatureThread.start();
		}
	}
		
	/**
	 * Blocking post of an activation threat report to the main host; transport errors reach the
	 * caller as VGException, and nothing is queued for a later retry.
	 */
	public void postActivationThreatReportSynchronous(final String activationThreatReport, final VTrackResponseHandler handler, final Context ctx) 
			throws VGException, IOException, IllegalStateException				
	{
		if (Config.managed == 1)
		{
			Config.dbHandler.addLog(Config.troubleshootingId,"debugging postActivationThreatReportSynchronous", true);
			Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.hostname,
																	Endpoints.ACTIVATIONS_THREATS_URL,
																	CONTENT_TYPE_JSON,
																	activationThreatReport.toString(),
																	ctx,
																	null);

			int respondCode=TiResponse.responseCode;
			Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postDeviceInfo postActivationThreatReportSynchronous httpCode:"+respondCode, true);
			// Only 200 and 204 reach the handler, not other 2xx codes; any other code is only
			// logged.
			if (respondCode == 200 ||respondCode ==204)
				handler.onThreatReportResponse(new String(TiResponse.response, StandardCharsets.UTF_8));
		}
	}	

	/**
	 * Blocking heartbeat post to the threat-intel server through the postUrlConnectionForTI
	 * variant; as with the activation report, only 200 or 204 calls onThreatReportResponse.
	 */
	public void postHeartBeatSynchronous(final String bodyData, final VTrackResponseHandler handler, final Context ctx) throws VGException 
	{
		if (Config.managed==1)
		{
			Log.d("VTrackWebService", "postHeartBeatSynchronous");
			Response TiResponse = SecureHttpUrlConnection.postUrlConnectionForTI(Config.threatIntelligenceServerUR,
					Endpoints.HEART_BEAT,
					CONTENT_TYPE_JSON,
					bodyData,
					ctx,
					null);
			Log.d("VTrackWebService", "postHeartBeatSynchronous after send");
			int respondCode=TiResponse.responseCode;
			Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postDeviceInfo postHeartBeatSynchronous httpCode:"+respondCode, true);
			if (respondCode == 200 ||respondCode ==204)
				handler.onThreatReportResponse(new String(TiResponse.response, StandardCharsets.UTF_8));
		}

	}

	public boolean postDeviceInfoSynchronous(final String bodyData, final Context ctx) throws VGException
	{
        // Read before the managed check, so preferences are opened even when nothing is sent.
        SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
		if (Config.managed == 1)
		{
			Log.d("VTrackWebService", " postDeviceInfoSynchronous");
			Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postDeviceInfo deviceInfoBodyData:" + bodyData, true);
			VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postDeviceInfo deviceInfoBodyData:" + bodyData, true);
			Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerUR,
					Endpoints.SEND_DEVICE_INFO,
					CONTENT_TYPE_JSON,
					bodyData,
					ctx,
					null);
			Log.d("VTrackWebService", " postDeviceInfoSynchronous after send");
			int respondCode= TiResponse.responseCode;
			Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postDeviceInfoSynchronous success with respond code:"+respondCode, true);
			VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postDeviceInfoSynchronous success with respond code:"+respondCode, true);
			// Any 2xx status counts here, unlike the exact-200 checks in the other threat-intel
			// posts. Success marks device info as sent and resets the shared sync timer to -1, so
			// postDataSyncCheck stays idle.
			if (TiResponse.responseCode >= 200 && TiResponse.responseCode < 300){
				securePreferences.put("com.v-key.v-guard.send_device_info_success_pref_tag","SUCCESS");
				securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(-1L));
				return true;
			}
			else{
				// Storing the failure time arms postDataSyncCheck, which runs once the configured
				// interval has passed since this moment.
				long failedTime=System.currentTimeMillis();
				Config.dbHandler.addLog(Config.troubleshootingId,"postDeviceInfoSynchronous: "+"server failed postDataSyncCheck set the timer:"+failedTime, true);
				VGLogManager.addLog("Network","VTrackWebService","postDeviceInfoSynchronous: "+"server failed postDataSyncCheck set the timer:"+failedTime, true);
				securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(failedTime));
			}
		}
		return false;
	}



    /**
     * Sends the misc info at most until one send succeeds; nothing in this class clears the stored
     * flag, so later calls only log.
     */
    public void postMicsInfoSynchronous(final String bodyData, final Context ctx) throws VGException
    {
        SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
        String cachedStatus = securePreferences.get("com.v-key.v-guard.send_mics_info_success_pref_tag");
        Config.dbHandler.addLog(Config.troubleshootingId,"postMicsInfoSynchronous cachedStatus:"+cachedStatus, true);
        VGLogManager.addLog("Network","VTrackWebService","postMicsInfoSynchronous cachedStatus:"+cachedStatus, true);
        // only send when the misc info has not been sent successfully before
        if(Config.managed==1&&(cachedStatus==null||(!cachedStatus.equals("SUCCESS")))){
            Log.d("VTrackWebService", " postMicsInfoSynchronous");
            Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postMicsInfoSynchronous success bodyData:"+bodyData, true);
            VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postMicsInfoSynchronous success bodyData:"+bodyData, true);
            Response TiResponse= SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerUR,
                    Endpoints.SEND_MICS_INFORMATION,
                    CONTENT_TYPE_JSON,
                    bodyData,
                    ctx,
                    null);
            Config.dbHandler.addLog(Config.troubleshootingId," postMicsInfoSynchronous after send", true);
            VGLogManager.addLog("Network","VTrackWebService"," postMicsInfoSynchronous after send", true);
            int respondCode= TiResponse.responseCode;
            Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postMicsInfoSynchronous success with respond code:"+respondCode, true);
            // Only an exact 200 stores the flag; any other code, including other 2xx codes, leaves
            // it unset, so the next call sends again.
            if (TiResponse.responseCode == 200) {
                // remember that the misc info was sent successfully
                securePreferences.put("com.v-key.v-guard.send_mics_info_success_pref_tag","SUCCESS");
            }
        }

    }

	/**
	 * Asks the server which data sets to resend, but only after an earlier failure and once the
	 * sync interval has passed since it; the answer goes to sycnCallback.
	 */
	public void postDataSyncCheck(final String bodyData, final Context ctx,IDataSyncRespond sycnCallback) throws VGException
	{
		long lastSuccessTimeLong;
        long now;
		String lastFailedTime = SecurePreferences.getInstance(Config.appCtx).get("com.v-key.v-guard.data_sync_check_success_pref_tag");
		Config.dbHandler.addLog(Config.troubleshootingId,"postDataSyncCheck get timer:"+lastFailedTime, true);
		VGLogManager.addLog("Network","VTrackWebService","postDataSyncCheck get timer:"+lastFailedTime, true);
		// A missing key is treated like the -1 written after a success, meaning no failure is
		// pending. A stored value that is not a number throws NumberFormatException to the caller.
		if (lastFailedTime == null)
		{
			lastSuccessTimeLong = -1;
		}else{
			lastSuccessTimeLong = Long.parseLong(lastFailedTime);
		}
		//time  the now - lastSuccessTimeLong  is greater than the dataSyncInterval
		now = System.currentTimeMillis();
		long intervalTimeFailed ;
		// The default interval is in seconds: 86,400, one day.
		int dataSyncInterval = 60*60*24;
        String dataSyncIntervalFromProfile = Config.dataSyncCheckInterval;
        //use the interval from the profile when it is set
        if (dataSyncIntervalFromProfile!=null&&dataSyncIntervalFromProfile.length()>0){
            try{
                dataSyncInterval=Integer.parseInt(dataSyncIntervalFromProfile);
                // The profile value is in minutes, so "30" gives 1,800 seconds.
                dataSyncInterval*=60;
                Config.dbHandler.addLog(Config.troubleshootingId,"postDataSyncCheck dataSyncInterval from profile:"+dataSyncInterval, true);
				VGLogManager.addLog("Network","VTrackWebService","postDataSyncCheck dataSyncInterval from profile:"+dataSyncInterval, true);
            }catch (Exception e){
                Config.dbHandler.addLog(Config.troubleshootingId,"postDataSyncCheck catch dataSyncInterval has exception use default value:"+dataSyncInterval, true);
				VGLogManager.addErrorLog("Network","VTrackWebService","postDataSyncCheck catch dataSyncInterval has exception use default value:"+dataSyncInterval, true);
            }
        }
        Log.d("VTrackWebService", "postDataSyncCheck now:"+now);
		// Elapsed time in whole seconds since the stored failure: a failure 90,000,000 ms ago
		// gives 90,000 s, which passes the one-day check. When the stored value is -1 the result
		// is huge, so the separate "> -1" test is what keeps the check from running.
		intervalTimeFailed = (now-lastSuccessTimeLong)/1000;
		Log.d("VTrackWebService", "postDataSyncCheck last failed distance:"+intervalTimeFailed);

		// only check when an earlier sync failed and the interval has elapsed since then
		if (Config.managed == 1 && lastSuccessTimeLong>-1&&intervalTimeFailed>=dataSyncInterval)
		{
			Log.d("VTrackWebService", " postDataSyncCheck");
			Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerUR,
					Endpoints.SEND_DATA_SYCN_CHECK,
					CONTENT_TYPE_JSON,
					bodyData,
					ctx,
					null);
			Log.d("VTrackWebService", " postDataSyncCheck after send");
			int respondCode= TiResponse.responseCode;
			Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postDataSyncCheck success with respond code:"+respondCode, true);
			VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postDataSyncCheck success with respond code:"+respondCode, true);
            // Any other code leaves the stored failure time as it is, so a later call with the
            // interval still passed will send the check again.
            if (TiResponse.responseCode == 200) {
				String rawRes= new String(TiResponse.response);
				Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postDataSyncCheck success rawRes:"+rawRes, true);
				VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postDataSyncCheck success rawRes:"+rawRes, true);
                //handle the register dataSync call back
				DataSyncCheckRespond dataSyncCheckRespond;
				dataSyncCheckRespond = GSON.fromJson(rawRes, DataSyncCheckRespond.class);
				// A zero hash from the server is taken as a request to resend that data set; app
				// and device info callbacks fire only then.
				if(dataSyncCheckRespond.getAdHash()==0){
					sycnCallback.onRequestAppInfoSync();
				}
				if(dataSyncCheckRespond.getDdHash()==0){
					sycnCallback.onRequestDeviceInfoSync();
				}
				// On a 200 the threat callback always fires once: with 1 when the threat hash is
				// zero and with 0 otherwise.
				if(dataSyncCheckRespond.getTdHash()==0){
					sycnCallback.onRequestThreatInfoSync(1);//request threat model
				}else{
					sycnCallback.onRequestThreatInfoSync(0);
				}
			}
		}
	}

	/**
	 * Sends app info only when its hash has changed or isForceSend is true, and uses the outcome
	 * to set the shared sync timer.
	 */
	public void postAppInfoSynchronous(AppInfoModel appInfoModel, final Context ctx, boolean isForceSend) throws VGException, IOException
	{
		String appInfoRawData;
		try {
			appInfoRawData = JsonUtil.toJsonString(appInfoModel);
			// The SHA-256 hash covers only the serialized app info, not the customer or device id
			// added below, so a change to those ids alone does not cause a resend.
			String deviceInfo_c_hash= Utility.shaHashing(appInfoRawData,SHAMode.SHA256);
			AppInfoRest appInfoRest=new AppInfoRest();
			appInfoRest.setAdHash(deviceInfo_c_hash);
			appInfoRest.setAppInfo(appInfoModel);
			String customer_id = String.valueOf(Config.customerId);
			appInfoRest.setCustomerId(customer_id);
			appInfoRest.setDeviceId(Config.troubleshootingId);
			String bodyData = JsonUtil.toJsonString(appInfoRest);
			Log.d("VTrackWebService", " postAppInfoSynchronous");
			SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
			// The hash from the last successful send; null means app info has not been sent
			// successfully before, which always triggers a send.
			String deviceInfo_p_hash = securePreferences.get("com.v-key.v-guard.send_app_info_hash_pref_key");
			Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postAppInfoSynchronous  deviceInfo_p_hash:"+deviceInfo_p_hash, true);
			VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postAppInfoSynchronous  deviceInfo_p_hash:"+deviceInfo_p_hash, true);
			Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postAppInfoSynchronous  deviceInfo_c_hash:"+deviceInfo_c_hash, true);
			VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postAppInfoSynchronous  deviceInfo_c_hash:"+deviceInfo_c_hash, true);
			// post the app info when its hash changed or sending is forced, then save the new hash in shared pref
			if(Config.managed == 1 && (deviceInfo_p_hash==null|| !deviceInfo_p_hash.equals(deviceInfo_c_hash)||isForceSend)){
				Response TiResponse= SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerUR,
						Endpoints.SEND_APP_INFO,
						CONTENT_TYPE_JSON,
						bodyData,
						ctx,
						null);
				Log.d("VTrackWebService", " postAppInfoSynchronous after send");
				int respondCode= TiResponse.responseCode;
				Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postAppInfoSynchronous  success with respond code:"+respondCode, true);
				VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postAppInfoSynchronous  success with respond code:"+respondCode, true);
				// Only an exact 200 stores the new hash; otherwise the old hash stays, so the next
				// call sends again even without isForceSend.
				if (TiResponse.responseCode == 200){
					// save the app info hash and reset the data sync check timer
					Config.dbHandler.addLog(Config.troubleshootingId," Post v-os: postAppInfoSynchronous  success save hashed to SHARE_PREF:"+deviceInfo_c_hash, true);
					VGLogManager.addLog("Network","VTrackWebService"," Post v-os: postAppInfoSynchronous  success save hashed to SHARE_PREF:"+deviceInfo_c_hash, true);
					securePreferences.put("com.v-key.v-guard.send_app_info_hash_pref_key",deviceInfo_c_hash);
					securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(-1L));
				}else{
					// A failed send arms the data sync check with the current time, as in
					// postDeviceInfoSynchronous.
					long failedTime=System.currentTimeMillis();
					Config.dbHandler.addLog(Config.troubleshootingId,"postDeviceInfoSynchronous: "+"server failed postDataSyncCheck set the timer:"+failedTime, true);
					VGLogManager.addLog("Network","VTrackWebService","postDeviceInfoSynchronous: "+"server failed postDataSyncCheck set the timer:"+failedTime, true);
					securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(failedTime));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// If SHA-256 is unavailable the stack trace is only printed; nothing is sent and no
			// timer is changed.
			e.printStackTrace();
		}

	}

	/**
	 * Sends the threats not yet synchronised. When the server does not confirm with code 7011, it
	 * resends the full set once, then marks local threats as synchronised on confirmation and
	 * keeps the sync timer in step.
	 */
	public void postThreatInfoSynchronous(final SendThreatInfoBody unSynchThreats, final SendThreatInfoBody allThreats, final Context ctx) throws VGException, IOException
	{
		if(Config.managed != 1){
			return;
		}
		// The first request carries only unSynchThreats; allThreats is serialized only if a resend
		// is needed.
		String threatInfoBodyData = GSON.toJson(unSynchThreats);
        Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postDeviceInfo threatInfoBodyData:" + threatInfoBodyData, true);
		VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postDeviceInfo threatInfoBodyData:" + threatInfoBodyData, true);
		Log.d("VTrackWebService", "synchronise postThreatInfoSynchronous");
        SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
        Response TiResponse= SecureHttpUrlConnection.postUrlConnectionForTI(Config.threatIntelligenceServerUR,
                Endpoints.SEND_THREAT_INFO,
                CONTENT_TYPE_JSON,
                threatInfoBodyData,
                ctx,
                null);
		Log.d("VTrackWebService", "synchronise postThreatInfoSynchronous after send");
		int respondCode= TiResponse.responseCode;
		Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postThreatInfoSynchronous with respond code:"+respondCode, true);
		VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postThreatInfoSynchronous with respond code:"+respondCode, true);
		// A transport-level failure skips the resend and just arms the data sync check with the
		// current time.
		if (respondCode != 200){
			long successTime=System.currentTimeMillis();
			Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: server failed postDataSyncCheck set the timer:"+successTime, true);
			VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: server failed postDataSyncCheck set the timer:"+successTime, true);
            securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(successTime));
			return;
		}
		// The timer is cleared as soon as the HTTP call returns 200, before the body is parsed. If
		// parsing fails, the timer therefore stays at -1.
		securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(-1L));

		String respondData = new String(TiResponse.response);
		Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postThreatInfoSynchronous respondData:" + respondData, true);
		VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postThreatInfoSynchronous respondData:" + respondData, true);
		SendThreatInfoRespondModel respondModel;
		respondModel = GSON.fromJson(respondData, SendThreatInfoRespondModel.class);
		Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postThreatInfoSynchronous respondModel code:" + respondModel.getCode(), true);
		VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postThreatInfoSynchronous respondModel code:" + respondModel.getCode(), true);
		// The code inside the JSON body, not the HTTP status, decides the outcome; a code that is
		// not numeric throws NumberFormatException to the caller.
		int synchStatusCode = Integer.parseInt(respondModel.getCode());
		Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postThreatInfoSynchronous success with sych status code:"+synchStatusCode, true);
		VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postThreatInfoSynchronous success with sych status code:"+synchStatusCode, true);
		// 7011 is the only code treated as confirmation of the sync.
		if (synchStatusCode==7011){
			DatabaseHandler requestsDB = Config.dbHandler;
			// Every stored threat row is marked, including rows that were not part of
			// unSynchThreats.
			List<ThreatInfo>allThreadIndatabase = requestsDB.fetchAllThreatInfos();
			for (ThreatInfo item:allThreadIndatabase
					) {
				item.setSynchronised(true);
				Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postThreatInfoSynchronous update items in database with data:" + GSON.toJson(item), true);
				VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postThreatInfoSynchronous update items in database with data:" + GSON.toJson(item), true);
				requestsDB.updateThreatInfoItem(item);
			}
			// Writes -1 again, which was already stored after the 200 above.
			securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(-1L));
		}else{
			 // Any other code triggers one resend, this time with the full threat set. Unless it
			 // answers 7011, the time stored here lets the data sync check retry later.
			 threatInfoBodyData = GSON.toJson(allThreats);
			securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(System.currentTimeMillis()));
			Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postDeviceInfo resentBodyData:" + threatInfoBodyData, true);
			VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postDeviceInfo resentBodyData:" + threatInfoBodyData, true);
			// The resend uses the same endpoint and transport variant as the first request, but
			// with the allThreats body.
			TiResponse= SecureHttpUrlConnection.postUrlConnectionForTI(Config.threatIntelligenceServerUR,
					Endpoints.SEND_THREAT_INFO,
					CONTENT_TYPE_JSON,
					threatInfoBodyData,
					ctx,
					null);
			int resentRespCode= TiResponse.responseCode;
			Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: postThreatInfoSynchronous with respond resentRespCode:"+resentRespCode, true);
			VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: postThreatInfoSynchronous with respond resentRespCode:"+resentRespCode, true);
			// A non-200 resend, or a code other than 7011, leaves the time stored before the
			// resend, so the data sync check will retry later.
			if(resentRespCode==200){
				String resentrespondData = new String(TiResponse.response);
				respondModel = GSON.fromJson(resentrespondData, SendThreatInfoRespondModel.class);
				Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: resent spostThreatInfoSynchronous success with data:" +resentrespondData, true);
				VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: resent spostThreatInfoSynchronous success with data:" +resentrespondData, true);
				Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os: resent spostThreatInfoSynchronous respondModel code:" + respondModel.getCode(), true);
				VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os: resent spostThreatInfoSynchronous respondModel code:" + respondModel.getCode(), true);
				if (Integer.parseInt(respondModel.getCode())==7011){
					DatabaseHandler requestsDB = Config.dbHandler;
					List<ThreatInfo>allThreadIndatabase = requestsDB.fetchAllThreatInfos();
					for (ThreatInfo item:allThreadIndatabase
							) {
						item.setSynchronised(true);
						Config.dbHandler.addLog(Config.troubleshootingId,"synchronise Post v-os:resent postThreatInfoSynchronous update items in database with data:" + GSON.toJson(item), true);
						VGLogManager.addLog("Network","VTrackWebService","synchronise Post v-os:resent postThreatInfoSynchronous update items in database with data:" + GSON.toJson(item), true);
						requestsDB.updateThreatInfoItem(item);
					}
					securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",String.valueOf(-1L));
				}
			}
		}
	}

	/**
	 * Asynchronous application post to the main host; the thread is named so it can be recognised
	 * in the logs of logThread.
	 */
	public void postApplication(final String application, final VTrackResponseHandler handler, final Context ctx) {
		if (Config.managed == 1)
		{
			final  Thread postApplicationThread = new Thread(new Runnable()				
			{
				@SuppressLint("LongLogTag")
				@Override
				public void run()
				{
					try
					{
						Log.d("VTrackWebService", "debugging postApplication thread");
						Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.hostname,
																		Endpoints.APPLICATION_URL,
																		CONTENT_TYPE_JSON,
																		application.toString(), 
																		ctx,
																		null);
						
						// Non-2xx answers produce no callback at all, so the handler may never
						// hear back.
						if((TiResponse.responseCode+"").startsWith("2"))
							handler.onApplicationResponse(new String(TiResponse.response, StandardCharsets.UTF_8));
					} 
					catch (VGException e)
					{
						Log.e("VTrackWebService", "postApplication", e);
						// Transport errors reach the handler as this fixed text through the same
						// callback as a real response body.
						handler.onApplicationResponse("POST application error");	
						Config.dbHandler.addLog(Config.troubleshootingId,e.getMessage(), true);
					}
				}
			}
			);
			
			postApplicationThread.setName("postApplicationThread");
			// Runtime failures in the post end up in logThread, which also queues a stack-trace
			// upload through saveStacktrace.
			postApplicationThread.setUncaughtExceptionHandler(new UncaughtExceptionHandler()			
			{
				@Override
				public void uncaughtException(Thread thread, Throwable ex)
				{
					logThread(thread, ex,ctx);
				}
			});
			postApplicationThread.start();
		}
	}

	
	/**
	 * Blocking form of postApplication: errors reach the caller as exceptions instead of the error
	 * text, and non-2xx answers are dropped silently.
	 */
	public void postApplicationSynchronous(final String application, final VTrackResponseHandler handler, final Context ctx) 
			throws VGException, IOException, IllegalStateException				
	{
		if (Config.managed == 1)
		{		
			Log.d("VTrackWebService", "debugging postApplicationSynchronous");
			Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.hostname,
																Endpoints.APPLICATION_URL,
																CONTENT_TYPE_JSON,
																application.toString(),
																ctx,
																null);

			if((TiResponse.responseCode+"").startsWith("2"))
				handler.onApplicationResponse(new String(TiResponse.response, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Requires both managed mode and Config.allowSendStacktraceLog; when either is off, nothing is
	 * sent and the handler is never called.
	 */
	public void postStacktrace(final String stacktrace, final VTrackResponseHandler handler, final Context ctx) {
		if (Config.managed == 1 && Config.allowSendStacktraceLog==true)
		{
			final  Thread postStacktraceThread = new Thread(new Runnable()				
			{
				@SuppressLint("LongLogTag")
				@Override
				public void run()
				{
					try
					{
						Log.d("VTrackWebService", "debugging postStacktrace thread");
			
						Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.hostname,
														Endpoints.STACKTRACE_URL,
														CONTENT_TYPE_JSON,
														stacktrace.toString(), 
														ctx, 
														null);
						if((TiResponse.responseCode+"").startsWith("2"))
							handler.onStacktraceResponse(new String(TiResponse.response, StandardCharsets.UTF_8));
					} 
					catch (VGException e)
					{
						Log.e("VTrackWebService", "postStacktrace", e);
						handler.onApplicationResponse("POST stacktrace error");	
						Config.dbHandler.addLog(Config.troubleshootingId,e.getMessage(), true);
					}
				}
			}
			);
			
			// No uncaught-exception handler is set here, so a runtime failure while posting a
			// stack trace is not turned into another stack-trace upload through logThread.
			postStacktraceThread.setName("postStacktraceThread");
			postStacktraceThread.start();
		}
	}
	
	/**
	 * Blocking form of postStacktrace with the same two gates; VGException goes to the caller and
	 * non-2xx answers are dropped.
	 */
	public void postStacktraceSynchronous(final String stacktrace, final VTrackResponseHandler handler, final Context ctx) 
			throws VGException, IllegalStateException				
	{
		if (Config.managed == 1 && Config.allowSendStacktraceLog==true)
		{
			Log.d("VTrackWebService", "debugging postStacktraceSynchronous");
			Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.hostname,
												Endpoints.STACKTRACE_URL,
												CONTENT_TYPE_JSON,
												stacktrace.toString(), 
												ctx, 
												null);
			if((TiResponse.responseCode+"").startsWith("2"))
				handler.onStacktraceResponse(new String(TiResponse.response, StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Queues the report instead of sending it: the request row is stored first and the service is
	 * enqueued after, so the row already exists when the queued work starts.
	 */
	public void saveActivationThreatReport(final String activationThreatReport, final Context ctx)
	{
		if (Config.managed == 1)
		{
			DatabaseHandler requestsDB = Config.dbHandler;
			// Only the relative endpoint path is stored with the body and the POST method index;
			// the host is not part of the row.
			requestsDB.addRequest(new HttpRequest(Endpoints.ACTIVATIONS_THREATS_URL,activationThreatReport, HttpRequest.HttpMethod.POST.getIndex()));
			ProcessHttpRequestIntentService.enqueueWork(ctx);
		}
	}

	/**
	 * Queues a heartbeat like saveActivationThreatReport; the managed value is logged even when
	 * the gate blocks the save.
	 */
	public void saveHeartBeat(final String heartJSonbody, final Context ctx)
	{
		Config.dbHandler.addLog(Config.troubleshootingId,"Post v-os: postHeartBeatWS Config.managed:"+Config.managed, true);
		if (Config.managed == 1)
		{
			DatabaseHandler requestsDB = Config.dbHandler;
			requestsDB.addRequest(new HttpRequest(Endpoints.HEART_BEAT,heartJSonbody, HttpRequest.HttpMethod.POST.getIndex()));
			ProcessHttpRequestIntentService.enqueueWork(ctx);
		}
	}

	/**
	 * Queued form of postApplication; unlike postApplication, no handler receives the server's
	 * answer.
	 */
	public void saveApplication(final String application, final Context ctx) {
		if (Config.managed == 1)
		{
			DatabaseHandler requestsDB = Config.dbHandler;
			requestsDB.addRequest(new HttpRequest(Endpoints.APPLICATION_URL,application,HttpRequest.HttpMethod.POST.getIndex()));
			ProcessHttpRequestIntentService.enqueueWork(ctx);
		}
	}

	/**
	 * Stores a stack trace for later upload under the same two gates as postStacktrace; logThread
	 * and the OTA thread's uncaught handler call it with crash traces.
	 */
	public void saveStacktrace(final String stacktrace, final Context ctx) {
		if (Config.managed == 1 && Config.allowSendStacktraceLog==true) {
			DatabaseHandler requestsDB = Config.dbHandler;
			requestsDB.addRequest(new HttpRequest(Endpoints.STACKTRACE_URL, stacktrace,HttpRequest.HttpMethod.POST.getIndex()));
			ProcessHttpRequestIntentService.enqueueWork(ctx);
		}
	}

	/**
	 * Sets how many extra attempts getOTAUpdate makes: 0 means one attempt and 5 means six, while
	 * a negative value resets it to the default 2, giving three attempts.
	 */
	public static void setMaximumNetworkRetryTime(int retryTime){
		
		if(retryTime<0)
			maxRetriesTime = 2;
		else
			maxRetriesTime = retryTime;
		
		// Logged with false as the last flag, unlike most log calls in this class.
		Config.dbHandler.addLog(Config.troubleshootingId,
				"setMaximumNetworkRetryTime for VTrackWebService: "+ maxRetriesTime,false);
	}
	
	/** 
	 * check if the downloaded OTA is valid or not 
	 * @param content downloaded OTA
	 * @return boolean return true if the OTA is a base64 format string, false if not.
	 */
	private static boolean isValidContent(String content){
		
		// Whitespace is trimmed only for this emptiness test; the later checks use the untrimmed
		// content.
		if(content == null || content.trim().length() <=0)
			return false;
		String lastTwoChars = "";
		try{
			// A one-character body makes substring throw; lastTwoChars then stays empty and the
			// whole body goes to the base64 check.
			lastTwoChars = content.substring(content.length()-2);
		}catch(IndexOutOfBoundsException e){}
		//strip a trailing "@s" or "@f" marker before the base64 check
		if(lastTwoChars.length() ==2 && (lastTwoChars.equals("@s")||lastTwoChars.equals("@f"))){
			try{
				
				// For example, "abcd@s" is checked as "abcd"; only one trailing marker is removed.
				String subContent = content.substring(0, content.length()-2);
				return Utility.isBase64(subContent);
			}catch(IndexOutOfBoundsException e){
				return Utility.isBase64(content);
			}
		}
		
		// Bodies without a marker are checked unchanged.
		return Utility.isBase64(content);
		
	}
	
	/**
	 * Posts params to download the cuckoo filter signature on a new thread; an empty or null
	 * params string makes the thread exit without any request or callback.
	 */
	public void postDownloadCucKooFilterSignature(final String params, final ThreatIntelligenceResponseHandler handler,final Context ctx)
	{
		if(Config.managed != 1){
			return;
		}
		Thread thread = new Thread(new Runnable() {
			// Holds the endpoint path, which serves as the URL path, the log prefix and, in the
			// failure text, the API name.
			String TAG_API_NAME = Endpoints.DOWNLOAD_CUCKOO_FILTER_SIGNATURE_URL;
			
			@Override
			public void run() {
				Log.d("VTrackWebService", TAG_API_NAME+" thread");
				try {
					if(!TextUtils.isEmpty(params)){
						// This download alone among the three threat-intel downloads uses the
						// postUrlConnectionForTI variant.
						Response TiResponse = SecureHttpUrlConnection.postUrlConnectionForTI(Config.threatIntelligenceServerUR,
								TAG_API_NAME,
								CONTENT_TYPE_JSON,
								params,
								ctx,
								null);
						// A null response is only logged, so the handler receives neither a
						// success nor a failure callback.
						if(TiResponse!=null){
							int responseCode = TiResponse.responseCode;
							Log.d("VTrackWebService", TAG_API_NAME+RESPONSE_CODE+responseCode);
							Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME+RESPONSE_CODE+responseCode, true);
							// Only an exact 200 counts; any other code is reported as
							// "threat-intel/download-cfs:" plus the code, for example
							// "threat-intel/download-cfs:500".
							switch (responseCode) {
							case 200:
								handler.onDownloadCucKooFilterSignatureResponse(new String (TiResponse.response));
								break;

							default:
								handler.onCuckooFilterAPIsFailed("threat-intel/download-cfs:"+responseCode);
								break;
							}
						}else{
							Log.d("VTrackWebService", TAG_API_NAME+RESPONSE_NULL);
							Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME+RESPONSE_NULL, true);
						}
					}
				} catch (VGException e) {
					
					// Transport errors reach the handler through the same failure callback, with
					// the exception message in place of the code.
					Log.e("VTrackWebService", TAG_API_NAME, e);
					handler.onCuckooFilterAPIsFailed("threat-intel/download-cfs:"+e.getMessage());
					Config.dbHandler.addLog(Config.troubleshootingId,e.getMessage(), true);
				}
				
			}
		});
		thread.start();
	}
	
	/**
	 * Same pattern as postDownloadCucKooFilterSignature for the customer exception list, but
	 * through post_urlconnection; failures also go to onCuckooFilterAPIsFailed, prefixed with this
	 * endpoint's path.
	 */
	public void postDownloadCustomerExceptionList(final String params, final ThreatIntelligenceResponseHandler handler,final Context ctx)
	{
		if(Config.managed != 1){
			return;
		}
		Thread thread = new Thread(new Runnable() {
			String TAG_API_NAME = Endpoints.DOWNLOAD_CUSTOMER_EXCEPTION_LIST_URL;
			@Override
			public void run() {
				Log.d("VTrackWebService", TAG_API_NAME+" thread");
				try {
					// Empty or null params end the thread with no request and no callback.
					if(!TextUtils.isEmpty(params)){
						Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerUR,
								TAG_API_NAME,
								CONTENT_TYPE_JSON,
								params,
								ctx,
								null);
						if(TiResponse!=null){
							int responseCode = TiResponse.responseCode;
							Log.d("VTrackWebService", TAG_API_NAME+RESPONSE_CODE+responseCode);
							Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME+RESPONSE_CODE+responseCode, true);
							switch (responseCode) {
							case 200:
								// The body is decoded with the platform default charset here,
								// whereas the OTA downloads decode explicitly as UTF-8.
								handler.onDownloadCustomerExceptionListResponse(new String (TiResponse.response));
								break;

							default:
								handler.onCuckooFilterAPIsFailed("threat-intel/download-exception-list:"+responseCode);
								break;
							}
						}else{
							Log.d("VTrackWebService", TAG_API_NAME+RESPONSE_NULL);
							Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME+RESPONSE_NULL, true);
						}
					}
				} catch (VGException e) {
					handler.onCuckooFilterAPIsFailed("threat-intel/download-exception-list:"+e.getMessage());
					Log.e("VTrackWebService", TAG_API_NAME, e);
					Config.dbHandler.addLog(Config.troubleshootingId,e.getMessage(), true);
				}
			}
		});
		thread.start();
	}
	

	/**
	 * Same pattern for the CFS exception-list update check, through post_urlconnection; an exact
	 * 200 goes to onUpdateCheckCFSExceptionListLResponse and everything else to
	 * onCuckooFilterAPIsFailed.
	 */
	public void postUpdateCheckCFSExceptionList(final String params, final ThreatIntelligenceResponseHandler handler,final Context ctx)
	{
		if(Config.managed != 1){
			return;
		}
		Thread thread = new Thread(new Runnable() {
			String TAG_API_NAME = Endpoints.UPDATE_CHECK_CFS_EXCEPTION_LIST_URL;
			
			@Override
			public void run() {
				Log.d("VTrackWebService", TAG_API_NAME+" thread");
				try {
					if(!TextUtils.isEmpty(params)){
						Response TiResponse = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerUR,
								TAG_API_NAME,
								CONTENT_TYPE_JSON,
								params,
								ctx,
								null);
						if(TiResponse!=null){
							
							int responseCode = TiResponse.responseCode;
							Log.d("VTrackWebService", TAG_API_NAME+RESPONSE_CODE+responseCode);
							Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME+RESPONSE_CODE+responseCode, true);
							
							switch (responseCode) {
							case 200:
								handler.onUpdateCheckCFSExceptionListLResponse(new String (TiResponse.response));
								break;
							default:
								handler.onCuckooFilterAPIsFailed("threat-intel/updatecheck-cfs-exceptionlist:"+responseCode);
								break;
							}
						}else{
							Log.d("VTrackWebService", TAG_API_NAME+RESPONSE_NULL);
							Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME+RESPONSE_NULL, true);
						}
					}
				} catch (VGException e) {
					handler.onCuckooFilterAPIsFailed("threat-intel/updatecheck-cfs-exceptionlist:"+e.getMessage());
					Log.e("VTrackWebService", TAG_API_NAME, e);
					// Unlike the other two downloads, the database log line here starts with the
					// endpoint path.
					Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME+" "+e.getMessage(), true);
				}
			}
		});
		thread.start();
	}
	/**
	 * Shared uncaught-exception handler for the deprecated download threads and postApplication.
	 * It queues the crash trace through saveStacktrace, which drops it unless stack-trace logging
	 * is allowed, and logs the message to both log stores.
	 */
	private void logThread(Thread thread, Throwable ex, final Context ctx)
	{
		Log.e("VTrackWebService", "VG report---------: Cause ---------");
		Log.e("VTrackWebService", "Thread: " + thread.getName(), ex);				
		saveStacktrace( Stacktrace.createStacktrace(ex).toString(),ctx);				
		Log.e("VTrackWebService", "-----------------------------------");			
		Config.dbHandler.addLog(Config.troubleshootingId,ex.getMessage(), true);
		VGLogManager.addErrorLog("Network","VTrackWebService",ex.getMessage(), true);
	}
	
	/**
	 * A single Gson instance shared by the synchronous posts, which may run on different threads;
	 * Gson instances are thread-safe, so sharing one needs no locking.
	 */
	private static final Gson GSON = new Gson();
	
	
	/**
	 * Relative paths with no leading slash, joined to Config.hostname or
	 * Config.threatIntelligenceServerUR by the call that uses them; ACTIVATIONS_THREATS_URL and
	 * APPLICATION_URL carry their own query string, so no further parameters are added to them.
	 */
	public static class Endpoints
	{
		public static final String ACTIVATIONS_THREATS_URL = "activationandthreats?_type=json";
		public static final String FIRMWARE_URL = "firmware/latest";
		public static final String SIGNATURE_URL = "signature/latest";
		public static final String PROFILE_URL = "profile";
		public static final String APPLICATION_URL = "application?_type=json";
		public static final String SEND_APP_INFO="threat-intel/send-app-information";
		public static final String SEND_THREAT_INFO="threat-intel/send-threats-info";
		public static final String DOWNLOAD_CUSTOMER_EXCEPTION_LIST_URL = "threat-intel/download-exception-list";
		public static final String UPDATE_CHECK_CFS_EXCEPTION_LIST_URL = "threat-intel/updatecheck-cfs-exceptionlist";
		public static final String DOWNLOAD_CUCKOO_FILTER_SIGNATURE_URL = "threat-intel/download-cfs";
		public static final String STACKTRACE_URL = "stacktrace";
		public static final String SEND_DEVICE_INFO = "threat-intel/send-device-info";
		public static final String SEND_DATA_SYCN_CHECK = "threat-intel/data-sync-check";
		public static final String HEART_BEAT = "threat-intel/scan-heartbeat";
		public static final String SEND_MICS_INFORMATION = "threat-intel/send-misc-information";
	}
	
	private final static String CLASS_NAME = "VTrackWebService";
}
