/*
 * Connects a Cordova plugin to the V-Guard engine and reports engine events to JavaScript as JSON
 * plugin results. One shared instance, made by getInstance, holds the plugin; setupVGuard stores
 * the callback context, registers a local broadcast receiver, and creates the VGuard manager and
 * its lifecycle hook. Broadcasts, engine exceptions and pause or resume calls each become an
 * {action, values} object sent with keepCallback set, so a single JavaScript callback receives
 * every event. onPause and onResume do their work only after setupVGuard has made the manager and
 * its VOS reports started. sendEmail separately zips the engine's database file and offers it
 * through an e-mail chooser.
 */
package vkey.android.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.vguard.ActivityLifecycleHook;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGExceptionHandler;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vguard.VGuardLifecycleHook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements VGExceptionHandler so that setupVGuard can register this instance to receive engine
 * exceptions through handleException.
 */
public class VGuardSetupPlugin implements VGExceptionHandler {

    // cb
    private static final String CB_VGUARD_INITIALIZE = "cb_vguard_initialize";
    /**
     * Together with the initialize tag above, these strings fill the action field of each result,
     * so the JavaScript side can tell events apart on the one kept callback.
     */
    private static final String CB_SCAN_COMPLETE = "cb_scan_complete";
    private static final String CB_VGUARD_PAUSE = "cb_vguard_pause";
    private static final String CB_VGUARD_RESUME = "cb_vguard_resume";
    private static final String CB_VGUARD_ERROR = "cb_vguard_error";
    private static final String CB_VOS_READY = "cb_vos_ready";

    /**
     * Texts placed in the values field of pause, resume and not-started results.
     */
    private static final String RET_MESSAGE_SUCCESS = "successful";
    private static final String RET_MESSAGE_VGUARD_NOT_STARTED = "vguard is not started..";

    private static final String TAG = VGuardSetupPlugin.class.getName();
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile VGuardSetupPlugin sInstance = null;

    /**
     * Gives access to the Cordova activity used for broadcasts, the engine and the e-mail chooser.
     */
    private CordovaPlugin mPlugin;
    /**
     * Set by setupVGuard and shared by the broadcast receiver and handleException; a later setup
     * call replaces it, so events go to the newest callback.
     */
    private CallbackContext  mCallbackContext = null;

    /**
     * Built from the manager once it exists and passed to the engine's onPause and onResume.
     */
    private VGuardLifecycleHook hook;
    private VGuard vGuardMgr;
    private Activity mActivity;

    private static final String PROFILE_LOADED_ACTION = "vkey.android.vguard.PROFILE_LOADED";
    private static final String PROFILE_THREAT_RESPONSE = "vkey.android.vguard.PROFILE_THREAT_RESPONSE";
    private static final String VOS_READY_ACTION = "vkey.android.vguard.VOS_READY";
    /**
     * Intent extra key read as a long from VOS-ready broadcasts.
     */
    private static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";

    /**
     * Kept so that a repeated setupVGuard call can unregister the previous receiver.
     */
    private VGuardBroadcastReceiver broadcastRvcr;

    private VGuardSetupPlugin(CordovaPlugin plugin) {
        this.mPlugin = plugin;
    }

    /**
     * VGuardPlugin setup, perform the following steps:
     *   1.) Sets up intent filters
     *   2.) Creates the VGuard instance
     *   3.) Sets up the corresponding lifecycle hook
     *   4.) Attaches any necessary event listeners specific to the V-Key VGuard implementation (i.e. VGExceptionHandler).
     */
    public void setupVGuard(final CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
        Activity activity = mPlugin.cordova.getActivity();
        // Unregistering first stops a second setup from leaving two receivers that would each send
        // a result for the same broadcast.
        if (broadcastRvcr != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastRvcr);
        }

        broadcastRvcr = new VGuardBroadcastReceiver(activity) {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The base receiver handles the intent first; the branches below only report it to
                // JavaScript.
                super.onReceive(context, intent);
                if (PROFILE_LOADED_ACTION.equals(intent.getAction())) {
                    JSONObject obj = getSuccessCbValues(CB_VGUARD_INITIALIZE,
                            RET_MESSAGE_SUCCESS);
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, obj);
                    // keepCallback keeps the JavaScript callback alive so later broadcasts can
                    // still use it.
                    pr.setKeepCallback(true);
                    mCallbackContext.sendPluginResult(pr);
                    Log.d(TAG, "adb_test profile loaded..");
                }

                if (VOS_READY_ACTION.equals(intent.getAction())) {
                    // A missing extra gives 0; the code is sent as a string, so 40 becomes "40".
                    long code = intent.getLongExtra(VOS_FIRMWARE_RETURN_CODE_KEY, 0);
                    JSONObject obj = getSuccessCbValues(CB_VOS_READY,
                            code + "");
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, obj);
                    pr.setKeepCallback(true);
                    mCallbackContext.sendPluginResult(pr);
                    Log.d(TAG, "adb_test vos ready..");
                }

                // Scanning results
                if ("vkey.android.vguard.SCAN_COMPLETE".equals(intent.getAction())) {
                    // Each parcelable in the extra is cast to BasicThreatInfo and the list is
                    // serialized as a JSON array by the list overload of getSuccessCbValues.
                    ArrayList<Parcelable> detectedThreats =
                            intent.getParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT");
                    List<BasicThreatInfo> list = new ArrayList<>();
                    BasicThreatInfo threatinfo;
                    for (Parcelable parcel : detectedThreats) {
                        threatinfo = (BasicThreatInfo) parcel;
                        list.add(threatinfo);
                    }
                    JSONObject obj = getSuccessCbValues(CB_SCAN_COMPLETE, list);
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, obj);
                    pr.setKeepCallback(true);
                    mCallbackContext.sendPluginResult(pr);
                    Log.d(TAG, "adb_test scan completed..");
                }

                // 'PROFILE_THREAT_RESPONSE'
                if (PROFILE_THREAT_RESPONSE.equals(intent.getAction())) {
                    // This action is only logged; no result is sent to JavaScript.
                    Log.d(TAG, "-- profile threat response..");
                }
            }
        };

        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(activity);
        // The Finish action has no branch of its own in onReceive, so only the base receiver's
        // handling applies to it.
        localBroadcastMgr.registerReceiver(broadcastRvcr, new IntentFilter(
                "vkey.android.vguard.Finish"));
        localBroadcastMgr.registerReceiver(broadcastRvcr, new IntentFilter(
                "vkey.android.vguard.SCAN_COMPLETE"));
        localBroadcastMgr.registerReceiver(broadcastRvcr, new IntentFilter(
                PROFILE_LOADED_ACTION));
        localBroadcastMgr.registerReceiver(broadcastRvcr, new IntentFilter(
                VOS_READY_ACTION));
        localBroadcastMgr.registerReceiver(broadcastRvcr, new IntentFilter(
                PROFILE_THREAT_RESPONSE));

        try {
            // Set before getVGuard so that the manager is created with the flag already off.
            VGuardFactory.debug = false;
            vGuardMgr = new VGuardFactory().getVGuard(activity);
            // Routes exceptions raised inside the engine to handleException, which forwards them
            // to the stored callback.
            vGuardMgr.setVGExceptionHandler(this);
            hook = new ActivityLifecycleHook(vGuardMgr);
        } catch (Exception e) {
            String msg = "A serious exception has occurred in V-Guard: (" + e.getMessage() + ")";
            // mCallbackContext was assigned at the start, so this is null only when the caller
            // passed null.
            if (mCallbackContext != null) {
                JSONObject obj = getSuccessCbValues(CB_VGUARD_ERROR, msg);
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, obj);
                pr.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pr);
            }
            Log.e(TAG, msg);
        }
    }

    /**
     * Zips the V-Guard log files and attaches them to an e-mail.
     */
    public void sendEmail(final String email,final CallbackContext callbackContext){
        Log.d("sendEmail","Send Email in VGuard Setup Plugin");
        mActivity = mPlugin.cordova.getActivity();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Troubleshooting Logs for Device");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please find attached troubleshooting logs of App protection VGuard ");

        // These grants let the app picked in the chooser open the content URI of the attachment.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String outputDbFilePath = mActivity.getExternalFilesDir(null) + File.separator + "VGuard_Troubleshooting_Logs.zip";
        File logsZipFile = new File( outputDbFilePath );
        Log.d("send email", outputDbFilePath);
        // An old archive is removed so that the zip is written fresh each time.
        if (logsZipFile.exists()) {
            logsZipFile.delete();
        }
        String[] inputFiles = new String[1];
        // The only input is the database file named vguard.
        inputFiles[0] = mActivity.getDatabasePath("vguard").getAbsolutePath();
        Compress compress = new Compress(inputFiles, outputDbFilePath);
        compress.zip();
        logsZipFile = new File( outputDbFilePath );
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared under that authority in the manifest or getUriForFile throws.
        Uri content = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", logsZipFile);
        try {
            // The stream is attached only when the zip exists; otherwise the mail is offered
            // without an attachment.
            if (logsZipFile.exists()){
                Log.d("send email","error");
                Log.d("send email", "android 8 used ");
                emailIntent.putExtra(Intent.EXTRA_STREAM, content);
            }
        }
        catch(Exception e){
            Log.d("send email",e.toString());
        }


        emailIntent.setType("text/plain");
        // Shows the chooser, then finishes the current activity.
        mActivity.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
        mActivity.finish();
    }

    /**
     * V-Guard equivalence of onPause within a standard Activity.
     * @param callbackContext callbackContext
     */
    public void onPause(final CallbackContext callbackContext) {
        try {
            // False when setupVGuard has not yet made a manager or when the engine reports its VOS
            // as not started.
            if (this.getIsVosStarted()) {
                vGuardMgr.onPause(hook);
                // With a null callback, the pause still reaches the engine and no result is sent.
                if (callbackContext != null) {
                    JSONObject obj = getSuccessCbValues(CB_VGUARD_PAUSE, RET_MESSAGE_SUCCESS);
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, obj);
                    pr.setKeepCallback(true);
                    callbackContext.sendPluginResult(pr);
                }
            } else {
                JSONObject cb = getSuccessCbValues(CB_VGUARD_ERROR, RET_MESSAGE_VGUARD_NOT_STARTED);
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, cb);
                pr.setKeepCallback(true);
                callbackContext.sendPluginResult(pr);
            }
        } catch (Exception e) {
            // Any exception becomes an error result carrying the exception's message as its
            // values.
            if (callbackContext != null) {
                JSONObject obj = getSuccessCbValues(CB_VGUARD_ERROR, e.getMessage());
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, obj);
                pr.setKeepCallback(true);
                callbackContext.sendPluginResult(pr);
            }
        }
    }


    /**
     * V-Guard equivalence of onResume within a standard Activity.
     * @param callbackContext Callback context
     */
    public void onResume(final CallbackContext callbackContext) {
        try {
            // Same flow as onPause, but the engine's onResume is called and CB_VGUARD_RESUME is
            // reported.
            if (this.getIsVosStarted()) {
                vGuardMgr.onResume(hook);
                if (callbackContext != null) {
                    JSONObject obj = getSuccessCbValues(CB_VGUARD_RESUME, RET_MESSAGE_SUCCESS);
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, obj);
                    pr.setKeepCallback(true);
                    callbackContext.sendPluginResult(pr);
                }
            } else {
                JSONObject cb = getSuccessCbValues(CB_VGUARD_ERROR, RET_MESSAGE_VGUARD_NOT_STARTED);
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, cb);
                pr.setKeepCallback(true);
                callbackContext.sendPluginResult(pr);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                JSONObject obj = getSuccessCbValues(CB_VGUARD_ERROR, e.getMessage());
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, obj);
                pr.setKeepCallback(true);
                callbackContext.sendPluginResult(pr);
            }
        }
    }

    // json

    private JSONObject getSuccessCbValues(String action, String value) {
        // Builds {"action": action, "values": value}; a JSONException is logged and the object is
        // returned as far as it was filled.
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", action);
            obj.put("values", value);
        } catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return obj;
    }

    /**
     * Null or empty input gives an empty values array; two threats where one is null give an array
     * holding one object with threatClass, threatName and threatInfo.
     */
    private JSONObject getSuccessCbValues(String action, List<BasicThreatInfo> values) {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        if (values != null && values.size() > 0) {
            for (BasicThreatInfo ti : values) {
                if (ti != null) {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("threatClass", ti.getThreatClass());
                        js.put("threatName", ti.getThreatName());
                        js.put("threatInfo", ti.getThreatInfo());
                        arr.put(js);
                    } catch (JSONException e) {
                        // threats that cannot be serialized are skipped
                    }
                }
            }
        }
        try {
            obj.put("action", action);
            obj.put("values", arr);
        } catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return obj;
    }

    @Override
    public void handleException(Exception e) {
        // Uses the callback stored by setupVGuard; before any setup only the log line is written.
        String msg = "An exception has occurred in V-Guard: (" + e.getMessage() + ")";
        if (mCallbackContext != null) {
            JSONObject obj = getSuccessCbValues(CB_VGUARD_ERROR, msg);
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, obj);
            pr.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pr);
        }
        Log.e(TAG, msg);

    }

    /**
     * Returns false while no manager exists, so callers need no null check of their own.
     */
    public boolean getIsVosStarted() {
        boolean result = false;
        if (vGuardMgr != null) {
            result = vGuardMgr.getIsVosStarted();
        }
        return result;
    }


    // singleton
    public static VGuardSetupPlugin getInstance(CordovaPlugin plugin) {
        // Double-checked locking: only the first call creates the instance, and later calls return
        // it with the plugin from that first call, ignoring their argument.
        if (sInstance == null) {
            synchronized (VGuardSetupPlugin.class) {
                if (sInstance == null) {
                    sInstance = new VGuardSetupPlugin(plugin);
                }
            }
        }
        return sInstance;
    }
}
