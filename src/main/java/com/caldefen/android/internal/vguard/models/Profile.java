/*
 * Parses the security profile JSON and copies its settings into static fields of Config, returning
 * the parsed object for later Policy creation. create first builds a table from normalized host
 * name to the certificate fingerprints listed under "ssls" and publishes it to
 * Config.globalSSLLookup. It then copies the required message and title texts and any optional
 * flags. The table lives in a static field, so each create call replaces what getSSLLookup returns
 * for every Profile instance. The key constants name the JSON fields read here and by Policy.
 */
package com.caldefen.android.internal.vguard.models;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * holder for security profile content from security profile data passed by customer app.
 */
public final class Profile extends JSONObject {
	private static final String TAG = "Profile";
	public static final String FIELD_PROFILE = "profile";
	
	public static final String NAME = "name";
	public static final String FINGERPRINT = "fingerprint";

	public static final String PROFILE_ID = "profileId";
	public static final String CREATED = "created";
	public static final String CLIPBOARD = "clipboard";
	public static final String SSLS = "ssls";

	public static final String HOST = "host";
	public static final String SSL_ID = "sslId";
	/**
	 * Same key text as NAME; meant for entries inside the ssls array.
	 */
	public static final String CERT_NAME = "name";
	/**
	 * Same key text as FINGERPRINT; read from each ssls entry to fill the host table.
	 */
	public static final String CERT_FINGERPRINT = "fingerprint";
	public static final String CERT = "cert";
	
	public static final String TITLE_EXPIRY_DATE = "titleExpiryDate";
	public static final String EXPIRY_DATE = "expiryDate";

	public static final String TITLE_SSL_MISMATCH = "titleSslMismatch";
	public static final String MSG_SSL_MISMATCH = "msgSslMismatch";
	public static final String MSG_EXPIRY_DATE = "msgExpiryDate";
	
	public static final String TITLE_GEO_FENCE = "titleGeoFence";
	public static final String MSG_GEOFENCE = "msgGeoFence";
	public static final String GEOFENCE = "geoFence";
	public static final String GEOFENCE_LAT = "geoFenceLat";
	public static final String GEOFENCE_LNG = "geoFenceLng";
	public static final String GEOFENCE_RAD = "geoFenceRad";
	
	public static final String TITLE_TIME_LIMIT = "titleTimeLimit";
	public static final String MSG_TIME_LIMIT = "msgTimeLimit";
	public static final String TIMELIMIT = "timeLimit";
	public static final String TIMELIMIT_BEGIN = "timeLimitBegin";
	public static final String TIMELIMIT_END = "timeLimitEnd";
	public static final String TIMELIMIT_ZONE = "timeLimitZone";
	public static final String TIMELIMIT_COUNTRY = "timeLimitCountry";
	
	public static final String MSG_PROFILE_UPDATE = "msgProfileUpdate";
	public static final String TITLE_PROFILE_UPDATE = "titleProfileUpdate";
	
	public static final String MSG_BLOCK_NEWORK = "msgBlkNetwork";
	public static final String MSG_ALERT = "msgAlert";
	
	public static final String TITLE_DISABLE = "titleDisable";
	public static final String MSG_DISABLE = "msgDisable";
	public static final String DISABLE_TIME = "disableTime";

	public static final String BTN_OK = "btnOk";
	public static final String BTN_QUIT = "btnQuit";
	public static final String BTN_NEXT = "btnNext";
	public static final String TITLE_ALERT = "titleAlert";
	public static final String MSG_QUIT = "msgQuit";
	public static final String TITLE_QUIT = "titleQuit";
	public static final String MSG_FINAL_MESSAGE = "msgFinalMessage";
	public static final String TITLE_FINAL_MESSAGE = "titleFinalMessage";

	public static final String TITLE_APPLICATION_FILES_IN_QUESTION = "titleApplicationFilesInQuestion";
	public static final String MSG_APPLICATION_FILES_IN_QUESTION = "msgApplicationFilesInQuestion";
	public static final String TITLE_ENABLE_LOCATION_SETTINGS = "titleEnableLocationSettings";
	public static final String MSG_ENABLE_LOCATION_SETTINGS = "msgEnableLocationSettings";
	
	public static final String POLICY_NAME = "policyName";
	public static final String POLICY_VALUE = "policyValue";
	public static final String THREAT_NAME = "threatName";
	public static final String THREAT_VALUE = "threatValue";
	public static final String THREAT_BEHAVIOURS = "behaviors";

	public static final String ENABLED = "enabled";
	public static final String VTRACK_URL = "vtrackUrl";
	public static final String PF_SYNC_CHECK_TIME = "dataSyncCheckInterval";
	public static final String PROFILE_MODIFIED = "profileModified";
	public static final String UPDATE_CHECK_INTERVAL = "updateCheckInterval";

	public static final String VGUARD_HANDLE_THREAT_POLICY = "vguardHandleThreatPolicy";

	public static final String TRUST_PLAY_STORE_ANDROID = "trustPlaystoreAndroid";
	public static final String SSL_ALERT_BYPASS = "sslAlertBypass";
	/**
	 * Shared by all instances, rebuilt by each create call and handed to Config as the same
	 * object.
	 */
	private static Hashtable<String, List<String>> mSSLLookup;
	
	/**
	 * Throws JSONException if the text is not an object, ssls is missing, or a required message
	 * key is absent. By that point the SSL table and clipboard setting may already be published to
	 * Config, since those steps run first.
	 */
	public static Profile create(final String now) throws JSONException {
		Profile profile = new Profile(now);
		
		/* note: this is where host and ssl cert fingerprints are mapped */
		JSONArray ssls = profile.getJSONArray(SSLS);
		// A fresh table per call, so hosts from an earlier profile do not carry over.
		mSSLLookup = new Hashtable<String, List<String>>();
		
		for (int i = 0; i < ssls.length(); i++) {
			JSONObject ssl = ssls.getJSONObject(i);

			// Lowercased with a fixed locale so the key does not depend on the device language.
			String host = ssl.getString(HOST).toLowerCase(Locale.ENGLISH).intern();
			/* note: removing port information */
			try {
				URL u = null;
				Log.i(TAG, "**********");
				Log.d(TAG, "key: " + host);
				if (host.startsWith("https://")) {
					u = new URL(host);
				} else {
					u = new URL("https://" + host);
				}
				Log.i(TAG, "host from url: " + u.getHost());
				Log.i(TAG, "port from url: " + u.getPort());
				Log.i(TAG, "default port from url: " + u.getDefaultPort());
				Log.i(TAG, "protocol from url: " + u.getProtocol());
				Log.i(TAG, "external form: " + u.toExternalForm());
				Log.i(TAG, "**********");
				host = u.getHost().intern();
			} catch (MalformedURLException mue) {
				// On a malformed entry the lowercased text is kept as the key as it is.
				Log.e(TAG, TAG, mue);
			}
			
			// A repeated host collects all its fingerprints in one list, in array order, without
			// removing repeats.
			if (mSSLLookup.containsKey(host)) {
				Log.w(TAG, "Lookup already contains " + host);
				List<String> values = mSSLLookup.get(host);
				String certFingerprint = ssl.getString(CERT_FINGERPRINT).intern();
				values.add(certFingerprint);
				Log.i(TAG, "Adding cert (" + certFingerprint + ") for " + host);
			} else {
				Log.e(TAG, "Lookup doesn't contains " + host);
				List<String> values = new ArrayList<String>();
				String certFingerprint = ssl.getString(CERT_FINGERPRINT).intern();
				values.add(certFingerprint);
				Log.i(TAG, "Adding cert (" + certFingerprint + ") for " + host);
				mSSLLookup.put(host, values);
				Log.i(TAG, "Putting " + host + " into lookup");
			}
		}
		// Config receives this same table object, so later changes to either are seen by both.
		Config.globalSSLLookup = mSSLLookup;
		
		// isNull is true for a missing key and for JSON null, so either case leaves the earlier
		// globalCopyPaste in place.
		if (!profile.isNull(CLIPBOARD)) {
			Config.globalCopyPaste = profile.getString(CLIPBOARD).intern();
			Log.i(TAG, "debugging secureclipboard Policy globalCopyPaste: " + Config.globalCopyPaste);
		}
		
		// These keys are read with getString without a check, so each is required; a missing one
		// ends create with a JSONException partway through, after the assignments above it have
		// taken effect.
		Config.msgProtectedSSLMismatch = profile.getString(MSG_SSL_MISMATCH).intern();
		Config.msgExpiryDateExceeded = profile.getString(MSG_EXPIRY_DATE).intern();
		Config.msgGeofenceViolation = profile.getString(MSG_GEOFENCE).intern();
		Config.msgTimeLimitOutOfBounds = profile.getString(MSG_TIME_LIMIT).intern();
		Config.btnOk = profile.getString(BTN_OK).intern();
		Config.btnQuit = profile.getString(BTN_QUIT).intern();
		Config.btnNext = profile.getString(BTN_NEXT).intern();
		Config.msgApplicationFilesInQuestion = profile.getString(MSG_APPLICATION_FILES_IN_QUESTION).intern();
		Config.msgEnableLocationSettings = profile.getString(MSG_ENABLE_LOCATION_SETTINGS).intern();
		Config.msgProfileUpdate = profile.getString(MSG_PROFILE_UPDATE).intern();
		Config.msgFinalMessage = profile.getString(MSG_FINAL_MESSAGE).intern();
		Config.titleAlert = profile.getString(TITLE_ALERT).intern();
		Config.titleApplicationFilesInQuestion = profile.getString(TITLE_APPLICATION_FILES_IN_QUESTION).intern();
		Config.titleDisable = profile.getString(TITLE_DISABLE).intern();
		Config.titleEnableLocationSettings = profile.getString(TITLE_ENABLE_LOCATION_SETTINGS).intern();
		Config.titleExpiryDate = profile.getString(TITLE_EXPIRY_DATE).intern();
		Config.titleGeoFence = profile.getString(TITLE_GEO_FENCE).intern();
		Config.titleProfileUpdate = profile.getString(TITLE_PROFILE_UPDATE).intern();
		Config.titleQuit = profile.getString(TITLE_QUIT).intern();
		Config.titleFinalMessage = profile.getString(TITLE_FINAL_MESSAGE).intern();
		Config.titleSslMismatch = profile.getString(TITLE_SSL_MISMATCH).intern();
		Config.titleTimeLimit = profile.getString(TITLE_TIME_LIMIT).intern();
		// Optional settings: when a key is absent the earlier Config value stays.
		if (profile.has(TRUST_PLAY_STORE_ANDROID)) {
			Config.trustPlaystoreAndroid = profile.getString(TRUST_PLAY_STORE_ANDROID).intern();
		}
		if (profile.has(PF_SYNC_CHECK_TIME)) {
			Config.dataSyncCheckInterval = profile.getString(PF_SYNC_CHECK_TIME).intern();
		}
		if (profile.has(UPDATE_CHECK_INTERVAL)) {
			Config.updateCheckInterval = profile.getString(UPDATE_CHECK_INTERVAL).intern();
		}
		
		// Reset to false on every profile load, whatever the profile contains.
		Config.shoudlBlockNetwork = false;

		// getBoolean accepts a JSON boolean or the strings "true" and "false" in any case; other
		// values throw JSONException.
		if (profile.has(VGUARD_HANDLE_THREAT_POLICY)) {
			Config.isVguardHandleThreatPolicy = profile.getBoolean(VGUARD_HANDLE_THREAT_POLICY);
		}

		if (profile.has(SSL_ALERT_BYPASS)){
			Config.isSslLAlertBypass = profile.getBoolean(SSL_ALERT_BYPASS);
		}

		return profile;
	}
	
	/**
	 * constructor. 
	 * 
	 * @param name profile json content.
	 * @throws JSONException json exception
	 */
	private Profile(final String name) throws JSONException {
		super(name);
	}
	
	/**
	 * Each call builds a new Policy from this object's top-level geofence and time-limit keys, and
	 * throws IllegalArgumentException if one of them has the wrong type.
	 */
	public Policy getPolicy(final Context ctx) {
		return new Policy(ctx, this);
	}
	
	/**
	 * Returns the static table from the latest create call, which may come from a different
	 * profile than this one.
	 */
	public Hashtable<String, List<String>> getSSLLookup() {
		return mSSLLookup;
	}
}
