/*
 * Holds process-wide SDK state in public static fields: device and OS details, customer key
 * material, alert titles, messages and button labels, server settings, a database handler and a
 * weak reference to the visible Activity. No instance can exist, and code anywhere reads and
 * writes the fields directly. cleanup resets much of this state: it nulls most strings and keys,
 * clears the SSL lookup table and the activity reference, and restores a few defaults.
 */
package com.caldefen.android.internal.vguard.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.vguard.BuildConfig;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public final class Config {
	private Config() {

		// Thrown even when the constructor is invoked reflectively, so the class never has an
		// instance.
		throw new AssertionError();
	}

	/**
	 * Leaves several fields untouched, including dbHandler, runtime, customerId, managed,
	 * deviceModel, deviceType, sdkVer, globalExitApp and dataSyncCheckInterval.
	 */
	public static final void cleanup() {
		troubleshootingId = null;
		appCtx = null;
		btnNext = null;
		btnOk = null;
		btnQuit = null;
		globalCopyPaste = null;

		// Clears the entries before dropping the reference, so any other holder of the same
		// Hashtable also sees it empty.
		if (globalSSLLookup != null) {
			globalSSLLookup.clear();
		}
		globalSSLLookup = null;
		hostname = null;
		customerKey = null;
		password = null;
		msgApplicationFilesInQuestion = null;
		msgAppMismatch = null;
		msgEnableLocationSettings = null;
		msgExpiryDateExceeded = null;
		msgFinalMessage = null;
		msgGeofenceViolation = null;
		msgMissingSignerCertificates = null;
		msgProfileUpdate = null;
		msgProtectedSSLMismatch = null;
		msgTimeLimitOutOfBounds = null;
		others = null;
		titleAlert = null;
		titleApplicationFilesInQuestion = null;
		titleDisable = null;
		titleEnableLocationSettings = null;
		titleExpiryDate = null;
		titleFinalMessage = null;
		titleGeoFence = null;
		titleMissingSignerCertificates = null;
		titleProfileUpdate = null;
		titleQuit = null;
		titleSslMismatch = null;
		titleTimeLimit = null;
		// Reset to "0", while the field starts as "false". Neither value equals
		// Constant.TRUST_PLAY_STORE_ANDROID, which is "1".
		trustPlaystoreAndroid = "0";
		updateCheckInterval = null;
		threatIntelligenceServerUR = "";
		isSslLAlertBypass = false;
		// Clears the referent so the Activity is released even if another copy of this
		// WeakReference is still held.
		if (weakVisibleActivity != null) {
			weakVisibleActivity.clear();
			weakVisibleActivity = null;
		}

	}

	public static final boolean VG_DEBUG = BuildConfig.DEBUG;

	public static final boolean IS_ENCRYPT = true;

	/**
	 * Written into the "os" field of crash reports built by Stacktrace.
	 */
	public static final int ANDROID = 2;

	public static String deviceModel;

	public static String deviceType;

	public static String osVer = Build.VERSION.RELEASE;

	public static int sdkVer;

	public static String vgSdkVer = "4.9.1(721d44a)";

	public static String vgGitHash = "721d44a";

	public static String troubleshootingId;

	public static JSONObject others;

	public static JSONObject runtime;

	public static int customerId;

	public static String signatureKeyLength = "128";

	public static int managed;

	/**
	 * Key that SecurePreferences uses to encrypt and decrypt. While it is null, values are stored
	 * as zero bytes.
	 */
	public static byte[] customerKey;

	public static byte[] password;

	public static String msgEnableLocationSettings;

	public static String titleEnableLocationSettings;

	public static String btnNext = "Next";

	public static String btnOk = "OK";

	public static String btnQuit = "Quit";

	public static boolean globalExitApp;

	public static String titleExpiryDate;

	public static String titleGeoFence;

	public static String titleTimeLimit;

	public static String titleQuit;

	public static String titleFinalMessage;

	public static String titleAlert;

	public static String titleDisable;

	/**
	 * A static Context that lives until cleanup sets it to null.
	 */
	public static Context appCtx;

	public static String hostname;

	public static String msgExpiryDateExceeded;

	public static String msgGeofenceViolation;

	public static String msgTimeLimitOutOfBounds;

	public static String msgAppMismatch;

	public static String msgFinalMessage;

	public static String msgProfileUpdate;

	public static String titleProfileUpdate;

	public static String msgProtectedSSLMismatch;

	public static String msgApplicationFilesInQuestion = "Error encountered, this application will now quit.";

	public static String titleApplicationFilesInQuestion = "1002";

	public static String msgMissingSignerCertificates;

	public static String globalCopyPaste = "";

	public static String titleMissingSignerCertificates;

	public static String titleSslMismatch;

	public static DatabaseHandler dbHandler;

	public static final int MAX_RETRIES_DEFAULT = 2;

	/**
	 * Weak, so holding the visible Activity does not stop it from being garbage-collected.
	 */
	public static WeakReference<Activity> weakVisibleActivity;

	public static String trustPlaystoreAndroid = "false";

	/**
	 * A Hashtable, so each individual call on it is synchronized.
	 */
	public static Hashtable<String, List<String>> globalSSLLookup;

	public static String dataSyncCheckInterval = "60";

	public static String updateCheckInterval = "60";
	public static String threatIntelligenceServerUR = "";

	public static boolean allowSendStacktraceLog = false;

	public static boolean shoudlBlockNetwork = false;

	public static boolean isSslLAlertBypass = false;
	public static boolean isVguardHandleThreatPolicy = true;

}
