/*
 * Cordova entry point that dispatches JavaScript actions by name to three helpers:
 * VGuardSetupPlugin for setup, pause, resume and email, PreferencePlugin for key-value storage,
 * and SecureHTTPConnectionPlugin for the two request actions. pluginInitialize obtains the
 * helpers, so it must run before execute. Arguments arrive as a raw JSON array string that each
 * action converts into a list of strings. Unmatched actions return false, and showTestAlert builds
 * a native dialog and shows it on the UI thread.
 */
package vkey.android.cordova;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import vkey.android.cordova.preference.PreferencePlugin;

public class VGuardPlugin extends CordovaPlugin {
    private static final String TAG = VGuardPlugin.class.getSimpleName();
	private static final String ACT_SETUP_VGUARD = "act_setup_vguard";
	private static final String ACT_VGUARD_PAUSE = "act_vguard_pause";
	private static final String ACT_VGUARD_RESUME = "act_vguard_resume";
	private static final String ACT_SEND_EMAIL = "act_send_email";
    private static final String ACT_MTLS_GET = "act_mtls_get";
    private static final String ACT_MTLS_POST = "act_mtls_post";
    private static final String ACT_SP_PUT = "act_sp_put";
    private static final String ACT_SP_GET = "act_sp_get";
    private static final String ACT_SP_REMOVE = "act_sp_remove";
    private static final String ACT_SP_CONTAINS_KEY = "act_sp_contains_key";
    private static final String ACT_SP_CLEAR = "act_sp_clear";
	private static final String ACT_ALERT_TEST = "act_alert_test";
    private static final String ACT_OPEN_DB = "open";
    private static final String ACT_CLOSE_DB = "close";
    private static final String ACT_DELETE_DB = "delete";
    private static final String ACT_EXEC_SQL_BATCH = "executeSqlBatch";
    private static final String ACT_BG_EXEC_SQL_BATCH = "backgroundExecuteSqlBatch";
	private static final String ACT_ECHO_STRING = "echoStringValue";

	/**
	 * Set in pluginInitialize; execute dereferences them, so they are null until that runs.
	 */
	private VGuardSetupPlugin mVgPlugin;
	private SecureHTTPConnectionPlugin mtlsPlugin;
	private PreferencePlugin mPrefPlugin;

	@Override
	protected void pluginInitialize() {
        this.mPrefPlugin = PreferencePlugin.getInstance(this);
        this.mVgPlugin = VGuardSetupPlugin.getInstance(this);
        this.mtlsPlugin = SecureHTTPConnectionPlugin.getInstance(this);
    }

	@Override
	public boolean execute(String action, final String rawArgs,
			final CallbackContext callbackContext) {
		try {
			// The parsed array is discarded and malformed input is only logged; each branch parses
			// rawArgs again when it needs the arguments.
			new JSONArray(rawArgs);
		} catch (JSONException e) {
			Log.d(TAG, "-- execute " + e.getMessage());
		}
		// A null action gets an explicit error result, while an unknown non-null action falls
		// through to return false without sending any result.
		if (action == null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Action can not be null"));
			return false;
		}
		if (action.equals(ACT_ALERT_TEST)) {
			showTestAlert(rawArgs, callbackContext);
		} else if (action.equals(ACT_SETUP_VGUARD)) {
			mVgPlugin.setupVGuard(callbackContext);
		} else if (action.equals(ACT_VGUARD_PAUSE)) {
			mVgPlugin.onPause(callbackContext);
		} else if (action.equals(ACT_VGUARD_RESUME)) {
			mVgPlugin.onResume(callbackContext);
		} else if (action.equals(ACT_SEND_EMAIL)) {
			Log.d("send email", "send email in Vguard Plugin");
			// A missing first argument becomes an empty string rather than null, so sendEmail
			// receives "".
			List<String> args = getArgsList(rawArgs);
			String toAddress = getArgAtIndex(args, 0);
			mVgPlugin.sendEmail(toAddress,callbackContext);
		} else if (action.equals(ACT_SP_PUT)) {
			List<String> args = getArgsList(rawArgs);
			String key = getArgAtIndex(args, 0);
			String value = getArgAtIndex(args, 1);
			// A missing key or value reaches the preference helper as an empty string.
			mPrefPlugin.spput(callbackContext, key, value);
		} else if (action.equals(ACT_SP_GET)) {
			List<String> args = getArgsList(rawArgs);
			String key = getArgAtIndex(args, 0);
			mPrefPlugin.spget(callbackContext, key);
		} else if (action.equals(ACT_SP_REMOVE)) {
			List<String> args = getArgsList(rawArgs);
			String key = getArgAtIndex(args, 0);
			mPrefPlugin.spremove(callbackContext, key);
		} else if (action.equals(ACT_SP_CONTAINS_KEY)) {
			List<String> args = getArgsList(rawArgs);
			String key = getArgAtIndex(args, 0);
			mPrefPlugin.spcontainskey(callbackContext, key);
		} else if (action.equals(ACT_SP_CLEAR)) {
			mPrefPlugin.spclear(callbackContext);
        } else if (action.equals(ACT_MTLS_GET) || action.equals(ACT_MTLS_POST)) {
            List<String> args = getArgsList(rawArgs);
            this.mtlsPlugin.execute(action, args, callbackContext);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		
	}

	/**
	 * Show a native alert.
	 *
	 * @param args
	 * @param callbackContext
	 */
	public synchronized void showTestAlert(final String args,
			final CallbackContext callbackContext) {
		// The defaults stay empty when the arguments are missing or malformed; a failure partway
		// keeps the values already read, so a two-element array gives a title and a message but an
		// empty button label.
		String message = "";
		String title = "";
		String buttonLabel = "";

		try {
			JSONArray arguments = new JSONArray(args);
			title = arguments.getString(0);
			message = arguments.getString(1);
			buttonLabel = arguments.getString(2);
		} catch (JSONException e) {
		}

		// The builder is prepared on the calling thread; only create and show are posted to the UI
		// thread below.
		final AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
		dlg.setTitle(title).setMessage(message).setCancelable(false)
				.setNeutralButton(buttonLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The callback completes only when the button is pressed, with
								// status OK and value 0, because setCancelable(false) leaves no
								// other way to close the dialog.
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,0));
							}
						});
		// execute runs on the bridge thread; the dialog is created and shown on the main thread.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dlg.create().show();
			}
		});
	}

	/**
	 * Returns an empty list for malformed JSON, so callers then see empty strings from
	 * getArgAtIndex.
	 */
	private List<String> getArgsList(String args) {
		List<String> result = new LinkedList<>();
		try {
			JSONArray arguments = new JSONArray(args);
			if (arguments.length() > 0) {
				for (int i = 0; i < arguments.length(); i++) {
					// Every element is read as text, so numbers become strings such as "443",
					// which the request helper parses back.
					result.add(arguments.getString(i));
				}
			}
		} catch (JSONException e) {
			Log.d(TAG,"-- getArgsList" + e.getMessage());
		}
		return result;
	}

	/**
	 * Unlike the helper in SecureHTTPConnectionPlugin, this one keeps the text "null" as it is and
	 * maps only an out-of-range index to an empty string.
	 */
	private String getArgAtIndex(List<String> args,int index) {
		String ret = "";
		try {
			ret = args.get(index);
		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}
}
