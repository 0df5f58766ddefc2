/*
 * Holds one shared instance bound to a CordovaPlugin and routes each JavaScript action to
 * SecurePreferences, looked up afresh on every call from the activity's application context. Every
 * action method runs the lookup and the store call inside one try, so a failure anywhere on that
 * path, including in reaching the context, ends as an error callback rather than an exception to
 * the caller.
 */
package vkey.android.cordova.preference;

import android.content.Context;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

/**
 * Key/value store for JavaScript, kept in the V-Guard secure preferences. Each action answers its
 * callback once: put, remove and clear with "successful", get with the stored value (null when the
 * key is absent), containsKey with a boolean. A failure is reported as ERROR with its message.
 */
public class PreferencePlugin {
    private static final String RET_MESSAGE_SUCCESS = "successful";

    /**
     * Guarded by the class lock in getInstance; replaced whenever a different plugin asks.
     */
    private static PreferencePlugin sInstance;
    private final CordovaPlugin mPlugin;

    private PreferencePlugin(CordovaPlugin plugin) {
        this.mPlugin = plugin;
    }

    public static synchronized PreferencePlugin getInstance(CordovaPlugin plugin) {
        // Compares by reference, so a new CordovaPlugin object, for example after the web view is
        // rebuilt, gets a fresh instance while an equal-but-distinct one does not reuse the old.
        if (sInstance == null || sInstance.mPlugin != plugin) {
            sInstance = new PreferencePlugin(plugin);
        }
        return sInstance;
    }

    public void spput(CallbackContext callbackContext, String key, String value) {
        try {
            getPreferences().put(key, value);
            callbackContext.success(RET_MESSAGE_SUCCESS);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    public void spget(CallbackContext callbackContext, String key) {
        try {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, getPreferences().get(key)));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    public void spremove(CallbackContext callbackContext, String key) {
        try {
            getPreferences().remove(key);
            callbackContext.success(RET_MESSAGE_SUCCESS);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    public void spcontainskey(CallbackContext callbackContext, String key) {
        try {
            // Uses the boolean PluginResult constructor so JavaScript receives true or false, not
            // a string.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, getPreferences().containsKey(key)));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    public void spclear(CallbackContext callbackContext) {
        try {
            getPreferences().clear();
            callbackContext.success(RET_MESSAGE_SUCCESS);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private SecurePreferences getPreferences() {
        // Not cached: each action resolves the activity and preferences again, so a null activity
        // throws here and is caught by the calling method's try.
        Context ctx = mPlugin.cordova.getActivity().getApplicationContext();
        return SecurePreferences.getInstance(ctx);
    }
}
