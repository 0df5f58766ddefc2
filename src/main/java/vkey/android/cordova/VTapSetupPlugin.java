/*
 * Bridges Cordova JavaScript calls to the native VTapInterface SDK: one shared instance, obtained
 * through getsInstance, wraps each SDK call, maps its return value to a PluginResult and sends it
 * on the caller's callback context. getInstance must run first, because it fetches iVTapManager
 * from VTapFactory and every other method calls through that field. setUpVTap then stores its
 * callback in mCallbackContext, registers three local broadcast receivers and starts setup. Setup
 * status, push notifications and threat scan results arrive later through those receivers and all
 * go to that stored callback. Every result is sent with keepCallback set, so one JavaScript
 * callback can take many results over time.
 */
package vkey.android.cordova;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vtap.VTapFactory;
import com.caldefen.android.vtap.VTapInterface;
import com.caldefen.android.vtap.pki.DistinguishedName;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the logic for V-Tap Cordova plug-in.
 * Results are returned using an asynchronous callback.
 *
 */
public class VTapSetupPlugin{
    /**
     * Log tag shared by the receivers, closeQuietly and the getSuccessCbValues helpers.
     */
    private static String TAG = VTapSetupPlugin.class.getSimpleName();
    /**
     * Set once by the constructor; its cordova Activity supplies the assets, the files directory
     * and the LocalBroadcastManager used throughout.
     */
    private CordovaPlugin mPlugin;


    /* Reference to V-Tap native SDK interface */
    private VTapInterface iVTapManager;

    /* Return callback used for JS callback */
    private CallbackContext mCallbackContext;
    /**
     * True from the point setUpVTap registers the receivers until unRegisterBroadcastReceivers
     * removes them; it guards against unregistering receivers that were never registered.
     */
    private boolean isRegistered;
    /**
     * Holds the scan receiver that setUpVTap builds on each call, so a later
     * unRegisterBroadcastReceivers can remove that exact object; it is null whenever no scan
     * receiver is registered.
     */
    private BroadcastReceiver mVguardRcvr;

    /* Callback id definitions */
    private static final String CB_VTAP_SUCCESS = "cb_vtap_success";
    private static final String CB_VTAP_ERROR = "cb_vtap_error";
    private static final String CB_PROVISIONING_DONE = "cb_provisioning_done";
    private static final String CB_TOKEN_TYPE = "cb_token_type";
    private static final String CB_ALL_PROVISIONED_TOKEN = "cb_all_provisioned_token";
    private static final String CB_LOAD_TOKEN_FIRMWARE = "cb_load_token_firmware";
    private static final String CB_VALIDATE_CHECKSUM = "cb_validate_checksum_true";
    private static final String CB_GET_ADDITIONAL_DATA = "cb_get_additional_data";
    private static final String CB_SET_ADDITIONAL_DATA = "cb_set_additional_data";
    private static final String CB_DISABLE_ADDITIONAL_DATA = "cb_disable_additional_data";
    private static final String CB_GET_TOKEN_SERIAL = "cb_get_token_serial";
    private static final String CB_TOKEN_FIRMWARE_VERSION = "cb_token_firmware_version";
    private static final String CB_REMOVE_TOKEN_FIRMWARE = "cb_remove_token";
    private static final String CB_LOAD_TOKEN = "cb_load_token";
    private static final String CB_UNLOAD_TOKEN = "cb_unload_token";
    private static final String CB_TOKEN_PIN_REMEMBERED = "cb_token_pin_remembered";
    private static final String CB_CREATE_TOKEN_PIN = "cb_set_token_pin";
    private static final String CB_CHECK_TOKEN_PIN = "cb_check_token_pin";
    private static final String CB_CHANGE_TOKEN_PIN = "cb_change_token_pin";
    private static final String CB_TOKEN_REGISTERED = "cb_token_registered";
    private static final String CB_SET_OTP_LENGTH = "cb_set_otp_length";
    private static final String CB_GENERATE_TOTP = "cb_generate_totp";
    private static final String CB_GENERATE_CR = "cb_generate_cr";
    private static final String CB_GENERATE_TXS = "cb_generate_txs";
    private static final String CB_GENERATE_CSR_AND_SEND = "cb_generate_csr_and_send";
    private static final String CB_PKI_FUNCTION_PIN_REMEMBERED = "cb_pki_function_pin_remembered";
    private static final String CB_PKI_FUNCTION_CHECK_PIN = "cb_pki_function_check_pin";
    private static final String CB_REMOVE_PKI_FUNCTION = "cb_remove_pki_function";
    /**
     * Action id of the envelope that mPushRcvr sends for message types other than the three
     * certificate types.
     */
    private static final String CB_PUSH_NOTIFICATION = "cb_push_notification";
    private static final String CB_TRIGGER_CERT_PUSH_NOTIFICATION = "cb_trigger_cert_push_notification";
    private static final String CB_PKI_CERT_DOWNLOAD = "cb_pki_cert_download";
    /**
     * Action id of the envelope that mPushRcvr sends for certificate download results, on success
     * and on failure alike.
     */
    private static final String CB_CERT_DOWNLOAD = "cb_cert_download";
    private static final String CB_GENERATE_CSR_AND_SEND_SYNC ="cb_generate_csr_and_send_sync";
    private static final String CB_PKI_FUNCTION_REGISTERED = "cb_pki_function_registered";
    private static final String CB_PKI_FUNCTION_AUTHENTICATE = "cb_pki_function_authenticate";
    private static final String CB_REGISTERED_DEVICE_ID = "cb_registered_device_id";
    private static final String CB_REGISTERED_USER_ID = "cb_registered_user_id";
    private static final String CB_VMESSAGE_DECRYPT = "cb_vmessage_decrypt";
    private static final String CB_VMESSAGE_DOWNLOAD = "cb_vmessage_download";
    private static final String CB_VMESSAGE_ACK = "cb_message_ack";
    private static final String CB_SET_MESSAGE_DATA_TYPE = "cb_set_message_data_type";
    private static final String CB_VTAP_PAUSE = "cb_vtap_pause";
    private static final String CB_VTAP_RESUME = "cb_vtap_resume";
    private static final String CB_VTAP_DESTROY = "cb_vtap_destroy";
    /**
     * Action id of the envelope carrying the threat list from the scan receiver built in
     * setUpVTap.
     */
    private static final String CB_SCAN_COMPLETE = "cb_scan_complete";
    private static final String CB_DEVICE_COMPATIBILITY = "cb_device_compatibility";
    private static final String CB_SEND_DEVICE_INFO = "cb_send_device_info";
    private static final String CB_VTAP_FAILED = "cb_vtap_failed";
    private static final String CB_GET_TROUBLESHOOTING_ID = "cb_get_troubleshooting_id";
    private static final String CB_SEND_TROUBLESHOOTING_LOGS = "cb_send_troubleshooting_logs";
    private static final String CB_SET_HOSTNAME = "cb_set_hostname";
    private static final String CB_GET_TRUSTED_TIME = "cb_get_trusted_time";
    private static final String CB_GET_LOAD_ACK_TOKEN_FIRMWARE = "cb_get_load_ack_token_firmware";
    private static final String CB_GET_PKI_TOKEN_SERIAL = "get_pki_token_serial";
    private static final String CB_DFP_HASH = "cb_dfp_hash";


    /**
     * Reports the outcome of setupVTap back to the stored callback. Only a status of 40200 is sent
     * as OK; any other value is sent as ERROR, and both carry the raw number. A broadcast without
     * the status extra reads as 0 and takes the error path. If mCallbackContext is null nothing is
     * sent, and only the failure is logged.
     */
    private BroadcastReceiver mVtapRcvr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VTAP_SETUP_ACTION.equalsIgnoreCase(intent.getAction())) {
                int status = intent.getIntExtra(VTAP_SETUP_STATUS, 0);
                if (status == 40200) {
                    if (mCallbackContext != null) {
                        sendPluginResult(mCallbackContext,PluginResult.Status.OK, status);
                        Log.d(TAG, "adb_test vtap setup success..");
                    }
                }else {
                        if (mCallbackContext != null) {
                            sendPluginResult(mCallbackContext,PluginResult.Status.ERROR, status);
                            Log.e(TAG, "V-Tap initialization failed"+status);
                        }
                    }
            }
        }
    };
    /**
     * Used both by the IntentFilter in setUpVTap and by the action check in mVtapRcvr, so the two
     * must keep the same value.
     */
    private static final String VTAP_SETUP_ACTION = "vkey.android.vtap.VTAP_SETUP";
    private static final String RET_MESSAGE_SUCCESS = "successful";
    private static final String VOS_READY_ACTION = "vkey.android.vguard.VOS_READY";
    private static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";
    /**
     * Intent extra holding the integer setup status that mVtapRcvr reads.
     */
    private static final String VTAP_SETUP_STATUS = "vkey.android.vtap.VTAP_SETUP_STATUS";
    private static final String PROFILE_LOADED_ACTION = "vkey.android.vguard.PROFILE_LOADED";

    /**
     * Marked volatile so the double-checked lock in getsInstance cannot publish a partly
     * constructed instance to another thread.
     */
    private static volatile VTapSetupPlugin sInstance;
    // Push Notification messageType
    public static final String MESSAGE_TYPE_ASP_CERT = "ASP_CERT" ;
    public static final String MESSAGE_TYPE_SMP_CERT = "SMP_CERT" ;
    public static final String MESSAGE_TYPE_TOKEN_REPROV = "TOKEN_REPROV" ;
    public static final String MESSAGE_TYPE_AUTH = "AUTH" ;
    public static final String MESSAGE_TYPE_SMP_MSG = "SMP_MSG" ;
    public static final String MESSAGE_TYPE_ASP_CERT_RENEW = "ASP_CERT_RENEW" ;
    public static final String MESSAGE_TYPE_SMP_CERT_RENEW = "SMP_CERT_RENEW" ;
    public static final String MESSAGE_TYPE_DOC_SIGN = "DOCSIGN" ;
    public static final String MESSAGE_TYPE_ASP_DOC_CERT = "ASP_DOC_CERT" ;
    public static final String MESSAGE_TYPE_ASP_DOC_CERT_RENEW = "ASPDOC_CERT_RENEW";

    //MsgFlag
    public static final String NOTIFY_MSG_FLAG_CLEAR = "0";
    public static final String NOTIFY_MSG_FLAG_ENCRYPTED = "1";

    // PASS Type
    public static final String PASS_TYPE_1 ="1";
    public static final String PASS_TYPE_2 ="2";

    /**
     * Action that mPushRcvr listens for; the receiver also compares it case-insensitively before
     * reading any extras.
     */
    public static final String PUSH_NOTIFICATION_BROADCAST = "push_notification";

    public static final String PUSH_NOTIFICATION_MESSAGE_ID_KEY = "messageId";
    public static final String PUSH_NOTIFICATION_MESSAGE_TYPE_KEY = "messageType";
    public static final String PUSH_NOTIFICATION_NOTIFY_MSG_FLAG_KEY = "notifyMsgFlag";
    public static final String PUSH_NOTIFICATION_NOTIFY_MSG_KEY = "notifyMsg";
    public static final String PUSH_NOTIFICATION_MSG_FLAG_KEY = "msgFlag";
    public static final String PUSH_NOTIFICATION_PASS_TYPE_KEY = "passType";


    public static final String TEXT_TO_DISPLAY = "textToDisplay";
    public static final String DATA_TO_BE_SIGNED =  "dataToBeSigned";
    /**
     * Extra read only for certificate message types; it arrives as a decimal string and is parsed
     * to an int.
     */
    public static final String CERT_DOWNLOAD_RESULT =  "certDownloadResult";
    public static final String REGISTRATION_TOKEN =  "registrationToken";
    public static final String NOTIFY_MSG_BYTES =  "notifyMsgBytes";


    public static final String PROFILE_THREAT_RESPONSE = "vkey.android.vguard.PROFILE_THREAT_RESPONSE";
    static final int DEVICE_CHECK = 100;
    static final int PROVISIONING = 101;
    static final int PROVISIONING_DATA = 102;


    // Push Notification message Parameters
    private String mMessageId;
    /**
     * Fields of the most recent push broadcast. Each broadcast overwrites every one of them, and
     * an extra the intent lacks becomes null, so a field never carries over a value from an
     * earlier message.
     */
    private String mMessageType;
    private String mNotifyMsg;
    private String mNotifyMsgFlag;
    private String mMsgFlag;
    private String mPassType;
    private byte [] mNotifyMsgBytes;
    private String mDataToBeSigned;

    private ArrayList<String> provisioningInfo = new ArrayList<String>();


    /**
     * Turns a push broadcast into a callback result on mCallbackContext. The three certificate
     * message types are reported through a certificate download envelope, and a failed download
     * also removes the matching PKI function. Every other type is repackaged as a JSON object of
     * the message fields. The message type is compared case-insensitively, so "asp_cert" counts
     * the same as "ASP_CERT".
     */
    private BroadcastReceiver mPushRcvr = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (PUSH_NOTIFICATION_BROADCAST.equalsIgnoreCase(intent.getAction())) {
                 mMessageId = intent.getStringExtra(PUSH_NOTIFICATION_MESSAGE_ID_KEY);
                 mMessageType = intent.getStringExtra(PUSH_NOTIFICATION_MESSAGE_TYPE_KEY);
                 mNotifyMsgFlag = intent.getStringExtra(PUSH_NOTIFICATION_NOTIFY_MSG_FLAG_KEY);
                 mNotifyMsg = intent.getStringExtra(PUSH_NOTIFICATION_NOTIFY_MSG_KEY);
                 mMsgFlag = intent.getStringExtra(PUSH_NOTIFICATION_MSG_FLAG_KEY);
                 mPassType = intent.getStringExtra(PUSH_NOTIFICATION_PASS_TYPE_KEY);
                 mNotifyMsgBytes = intent.getByteArrayExtra(NOTIFY_MSG_BYTES);
                 mDataToBeSigned = intent.getStringExtra(DATA_TO_BE_SIGNED);

                 Log.d(TAG, "mMessageId: " + mMessageId);
                 Log.d(TAG, "mMessageType: " + mMessageType);
                 Log.d(TAG, "mNotifyMsgFlag: " + mNotifyMsgFlag);
                 Log.d(TAG, "mNotifyMsg: " + mNotifyMsg);
                 Log.d(TAG, "mMsgFlag: " + mMsgFlag);
                 Log.d(TAG, "mPassType: " + mPassType);
                 Log.d(TAG,"mNotifyMsgBytes: " + mNotifyMsgBytes);
                 Log.d(TAG, "mDataToBeSigned: " + mDataToBeSigned);

                // Certificate types take this branch; all others, including a null message type,
                // go to the generic push path below.
                if (MESSAGE_TYPE_ASP_CERT.equalsIgnoreCase(mMessageType) || MESSAGE_TYPE_SMP_CERT.equalsIgnoreCase(mMessageType) ||
                        MESSAGE_TYPE_ASP_DOC_CERT.equalsIgnoreCase(mMessageType) ) {
                    String sCertDownloadResult = intent.getStringExtra(CERT_DOWNLOAD_RESULT);
                    // The extra is parsed as a decimal, so "41112" becomes 41112. A missing or
                    // non-numeric value makes parseInt throw, and onReceive then ends before any
                    // callback is sent.
                    int certDownloadResult = Integer.parseInt(sCertDownloadResult);

                    // 41112 is the only value treated as success; the reply is
                    // {"action":"cb_cert_download","values":"41112"}, with the number kept as a
                    // string.
                    if (certDownloadResult == 41112) {
                        JSONObject obj = getSuccessCbValues(CB_CERT_DOWNLOAD, String.valueOf(certDownloadResult));
                        sendPluginResult(mCallbackContext, PluginResult.Status.OK, obj);
                    } else {
                        // Cert download failed: remove the PKI function that belongs to this message type
                        if (MESSAGE_TYPE_ASP_CERT.equalsIgnoreCase(mMessageType)) {
                            // Maps the message type to the PKI server id passed to
                            // removePKIFunction: ASP_CERT to 0, SMP_CERT to 1 and ASP_DOC_CERT to
                            // 2.
                            iVTapManager.removePKIFunction(0);
                        }
                        if (MESSAGE_TYPE_SMP_CERT.equalsIgnoreCase(mMessageType)) {
                            iVTapManager.removePKIFunction(1);
                        } else if (MESSAGE_TYPE_ASP_DOC_CERT.equalsIgnoreCase(mMessageType)) {
                            iVTapManager.removePKIFunction(2);
                        }

                        // The failure reply uses the same envelope as success, so JavaScript tells
                        // the two apart by the result status and by the number in values.
                        JSONObject obj = getSuccessCbValues(CB_CERT_DOWNLOAD, String.valueOf(certDownloadResult));
                        sendPluginResult(mCallbackContext, PluginResult.Status.ERROR, obj);
                    }

                } else {

                    // Keys carry an "m" prefix matching the field names. A JSONException stops
                    // filling the object partway, but the partly filled object is still sent.
                    JSONObject obj = new JSONObject();
                    try{
                     obj.put("mMessageId",mMessageId);
                    obj.put("mMessageType",mMessageType);
                    obj.put("mNotifyMsgFlag",mNotifyMsgFlag);
                    obj.put("mNotifyMsg",mNotifyMsg);
                    obj.put("mMsgFlag",mMsgFlag);
                    obj.put("mPassType",mPassType);
                    obj.put("mNotifyMsgBytes", mNotifyMsgBytes);
                    // The Base64 string replaces the raw byte array under the same key, so
                    // JavaScript receives text. With DEFAULT flags the encoder inserts line breaks
                    // into long output.
                    String encodedString = Base64.encodeToString(mNotifyMsgBytes,Base64.DEFAULT);
                    obj.put("mNotifyMsgBytes",encodedString);
                    obj.put("mDataToBeSigned", mDataToBeSigned);

                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                     // Wraps the message fields as
                     // {"action":"cb_push_notification","values":{...}} before sending with OK
                     // status.
                     obj = getSuccessCbValues(CB_PUSH_NOTIFICATION, obj);
                    sendPluginResult(mCallbackContext,PluginResult.Status.OK, obj);
                }


            }
        }
    };


    /**
     * Private, so the only way to build an instance is getsInstance; the plugin given there is
     * kept for the instance's whole life.
     */
    private VTapSetupPlugin(final CordovaPlugin plugin) {
        this.mPlugin = plugin;


    }

    /**
     * Must run before any other SDK method, because it is the only place iVTapManager is assigned.
     * A failure from VTapFactory is sent as a callback error carrying the exception message, and
     * the field then keeps whatever value it held before.
     */
    public void getInstance(final CallbackContext callbackContext) {
        Activity activity = mPlugin.cordova.getActivity();
        try {

            iVTapManager = VTapFactory.getInstance(activity);

            if (callbackContext != null) {
                sendPluginResult(callbackContext,  PluginResult.Status.OK, RET_MESSAGE_SUCCESS);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Starts SDK setup and wires up the asynchronous results. The callback passed here becomes
     * mCallbackContext, so it later receives the setup status, every push notification and every
     * scan result. Calling this again replaces both the stored callback and the scan receiver.
     * Unlike most methods it has no try block, so an exception from the SDK reaches the caller.
     */
    public void setUpVTap(final CallbackContext callbackContext, String provServer, String vtapServer,String pkiServer) {
        mCallbackContext = callbackContext;

        Activity activity = mPlugin.cordova.getActivity();

        // A new scan receiver is built on each call because it is an anonymous subclass that
        // captures this call's Activity.
        VGuardBroadcastReceiver vguardRcvr = new VGuardBroadcastReceiver(activity) {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The base receiver runs first, so its own handling of the broadcast happens
                // before the scan result is forwarded to JavaScript.
                super.onReceive(context, intent);

                if ("vkey.android.vguard.SCAN_COMPLETE".equals(intent.getAction())) {

                    // Each parcelable is cast to BasicThreatInfo, so the scan result list must
                    // hold only that type, otherwise the cast throws.
                    ArrayList<Parcelable> detectedThreats = intent.getParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT");

                    // DETECTED THREATS!
                    List<BasicThreatInfo> list = new ArrayList<BasicThreatInfo>();
                    for (Parcelable info : detectedThreats) {
                        BasicThreatInfo threatinfo = (BasicThreatInfo) info;

                        list.add(threatinfo);

                    }


                    // Builds {"action":"cb_scan_complete","values":[{threatClass, threatName,
                    // threatInfo}, ...]}; a scan with no threats sends an empty values array.
                    JSONObject obj = getSuccessCbValues(CB_SCAN_COMPLETE, list);
                    sendPluginResult(mCallbackContext, PluginResult.Status.OK, obj);

                    Log.d(TAG, "adb_test scan completed..");

                }

            }
        };

        // The receivers are registered before setupVTap starts. This way a setup result, push or
        // scan broadcast sent from that point on already has a listener.
        unRegisterBroadcastReceivers();
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(activity);
        broadcastMgr.registerReceiver(mVtapRcvr, new IntentFilter(VTAP_SETUP_ACTION));
        broadcastMgr.registerReceiver(mPushRcvr, new IntentFilter(PUSH_NOTIFICATION_BROADCAST));
        broadcastMgr.registerReceiver(vguardRcvr, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
        // Keeps the new scan receiver so unRegisterBroadcastReceivers can remove it later.
        mVguardRcvr = vguardRcvr;

        // Recorded before setup starts, so a later unregister call removes all three receivers
        // even if the SDK calls below throw.
        isRegistered = true;
        // Host names are given to the SDK before setupVTap, so setup runs against these servers
        // and not against any earlier configuration.
        iVTapManager.setHostName(provServer, vtapServer);
        iVTapManager.setPKIHostName(pkiServer);
        iVTapManager.setupVTap();
    }

    /**
     * Changes the server host names on the existing SDK instance; unlike setUpVTap it registers no
     * receivers and starts no setup. On success it replies with the text "successful".
     */
    public void setHostName(final CallbackContext callbackContext, String provServer, String vtapServer) {

        try {
          iVTapManager.setHostName(provServer,vtapServer);
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, RET_MESSAGE_SUCCESS);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Changes only the PKI server host name, with the same reply and error handling as
     * setHostName.
     */
    public void setPKIHostName(final CallbackContext callbackContext, String pkiServer) {

        try {
            iVTapManager.setPKIHostName(pkiServer);
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, RET_MESSAGE_SUCCESS);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only a positive status other than 42031 is sent as OK. For example 0, -1 and 42031 all go
     * out as ERROR, each carrying the raw number so JavaScript can still read it.
     */
    public void getTrustedTime(final CallbackContext callbackContext) {
        try {
            int status = iVTapManager.getTrustedTime();
            if (callbackContext != null) {
                if(status > 0 && status != 42031){
                    sendPluginResult(callbackContext,PluginResult.Status.OK, status);
                }else{
                    sendPluginResult(callbackContext,PluginResult.Status.ERROR , status);
                }
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }

    }

    /**
     * The compatibility status is always sent as OK, whatever its value, so JavaScript has to
     * interpret the number itself.
     */
    public void checkDeviceCompatibility(final CallbackContext callbackContext) {
        try{
            int status = iVTapManager.checkDeviceCompatibility();
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, status);
            }
        }catch (Exception e){
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }

    }

    /**
     * Only 40400 counts as success; every other status is sent as ERROR with the code.
     */
    public void sendDeviceInfo(final CallbackContext callbackContext,String deviceInfo, int deviceStatus) {
        try{
            int status = iVTapManager.sendDeviceInfo(deviceInfo,deviceStatus);
            if (callbackContext != null) {
                if(status == 40400){
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
                }else {
                    sendPluginResult(callbackContext,PluginResult.Status.ERROR,status);
                }

            }
        }catch (Exception e){
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }

    }
    /**
     * There is no null check here: with a null callbackContext the send throws inside the try, the
     * catch then skips reporting, and the call ends without a result.
     */
    public void isProvisioningDone(final CallbackContext callbackContext) {
        try {
            boolean result = iVTapManager.isProvisioningDone();
            sendPluginResult(callbackContext,result);
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * A null token array from the SDK is sent as an empty JSON array, so JavaScript always
     * receives an array and never null.
     */
    public void getAllProvisionedTokens(final CallbackContext callbackContext) {
        try {
            String[] tokens = iVTapManager.getAllProvisionedTokens();
            if (callbackContext != null) {
                JSONArray arr;
                if(tokens != null){
                    arr = new JSONArray(Arrays.asList(tokens));

                }else{
                    arr = new JSONArray();
                }
                sendPluginResult(callbackContext,PluginResult.Status.OK, arr);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }


    /**
     * Sends the value of the returned TokenType. A null TokenType throws on getValue and is
     * reported as an error with the exception message.
     */
    public void getTokenType(final CallbackContext callbackContext, String tokenSerial) {
        try {
            VTapInterface.TokenType tokenType = iVTapManager.getTokenType(tokenSerial);
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, tokenType.getValue());
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Sends the hash string as returned, with OK status.
     */
    public void getDFPHash(final CallbackContext callbackContext) {
        try {
            String DFPHash = iVTapManager.getDFPHash();
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, DFPHash);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }



    /**
     * Both 40608 and 40600 count as success; any other status is sent as ERROR with the code.
     */
    public void getLoadAckTokenFirmware(final CallbackContext callbackContext, ArrayList<String> arrayList) {
        try {

            int status = iVTapManager.getLoadAckTokenFirmware(arrayList);
            if (callbackContext != null) {
                if(status == 40608  || status == 40600 ){
                    sendPluginResult(callbackContext,PluginResult.Status.OK, status);
                }else{
                    sendPluginResult(callbackContext,PluginResult.Status.ERROR, status);
                }
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Copies a bundled asset into app storage and then hands the copied file's path to the SDK.
     * The asset name doubles as the relative target path, so the first step must finish before the
     * SDK call. arrayList supplies the first two SDK arguments. Any failure while copying returns
     * early with a callback error, and the SDK is then never called.
     */
    public void loadTokenFirmware(final CallbackContext callbackContext, ArrayList<String> arrayList, String path) {
        Activity activity = mPlugin.cordova.getActivity();
        // For example, a path of "fw/token.bin" is written to the app files directory under
        // fw/token.bin. FileOutputStream creates no folders, so a missing subdirectory ends in
        // FileNotFoundException.
        String tokenFile = activity.getFilesDir().getPath() + File.separator + path;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            outputStream = new FileOutputStream(tokenFile);
            byte[] buffer = new byte[1024];
            int length;

            inputStream = activity.getAssets().open(path);
            // Copies in 1 KB chunks until read returns -1 at end of stream; an empty asset yields
            // an empty file.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            // Closing here covers the normal path. The finally block repeats the close through
            // closeQuietly, so the streams are also released when an exception skips these lines.
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
            return;
        } catch (IOException e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
            return;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }

        try{
            // arrayList must hold at least two entries. A shorter list throws
            // IndexOutOfBoundsException, which is reported as a callback error. The status from
            // the SDK is sent as OK whatever its value.
            int status = iVTapManager.loadTokenFirmware(arrayList.get(0), arrayList.get(1), tokenFile);
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, status);
            }
        }catch (Exception e){
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * The boolean from the SDK is always sent with OK status; with a null callbackContext the send
     * throws and the catch stays silent.
     */
    public void validateCheckSum(final CallbackContext callbackContext, ArrayList<String> arrayList) {

        try {
            boolean status = iVTapManager.validateCheckSum(arrayList);

            sendPluginResult(callbackContext,status);
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Returns the PKI token serial string with OK status; no value is treated as an error here.
     */
    public void getPKITokenSerial(final CallbackContext callbackContext) {

        try {
            String status = iVTapManager.getPKITokenSerial();
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, status);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Returns the token serial string as given by the SDK, with OK status.
     */
    public void getTokenSerial(final CallbackContext callbackContext) {
        try {
            String token = iVTapManager.getTokenSerial();
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, token);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Returns the firmware version string for the given serial, with OK status.
     */
    public void getTokenFirmwareVersion(final CallbackContext callbackContext, String tokenSerial) {
        try {
            String firmwareVersion = iVTapManager.getTokenFirmwareVersion(tokenSerial);
            if (callbackContext != null) {
                sendPluginResult(callbackContext,PluginResult.Status.OK, firmwareVersion);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 40618 counts as success; any other status is sent as ERROR with the code.
     */
    public void removeTokenFirmware(final CallbackContext callbackContext, String tokenSerial) {
        try {
            int status = iVTapManager.removeTokenFirmware(tokenSerial);
            if (callbackContext != null) {
                if(status == 40618){
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
            }else {
                    sendPluginResult(callbackContext,PluginResult.Status.ERROR,status);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 40612 counts as success; any other status is sent as ERROR with the code.
     */
    public void loadToken(final CallbackContext callbackContext, String tokenSerial) {
        try {
           int status = iVTapManager.loadToken(tokenSerial);
            if (callbackContext != null) {
                if(40612 == status) {
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
            }else {
                    sendPluginResult(callbackContext,PluginResult.Status.ERROR,status);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 40614 counts as success; any other status is sent as ERROR with the code.
     */
    public void unloadToken(final CallbackContext callbackContext, String tokenSerial) {
        try {
            int status = iVTapManager.unloadToken(tokenSerial);
            if (callbackContext != null) {
                if(40614 == status){
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, status);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Both 40700 and 40702 count as success; every other status is sent as ERROR.
     */
    public void createTokenPin(final CallbackContext callbackContext, String pin, String tokenSerial) {
        try {
            int status = iVTapManager.createTokenPIN(pin, tokenSerial);
            if (callbackContext != null) {
                if(status == 40700 || status == 40702) {
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
            }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR,status);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Sends the boolean with OK status, so a false result still reaches the success callback.
     */
    public void isTokenPinRemembered(final CallbackContext callbackContext, String tokenSerial) {
        try {
            boolean status = iVTapManager.isTokenPINRemembered(tokenSerial);
            if (callbackContext != null) {
                sendPluginResult(callbackContext,status);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 40800 counts as success. The boolean b is passed unchanged to checkTokenPIN.
     */
    public void checkTokenPin(final CallbackContext callbackContext, String pin, boolean b, String tokenSerial) {
        try {
           int status = iVTapManager.checkTokenPIN(pin, b, tokenSerial);
            if (callbackContext != null) {
                if(40800 == status) {
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR,status);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Same as the four-argument overload, except that SEED_Number is also passed to the SDK;
     * success is still only 40800.
     */
    public void checkTokenPin(final CallbackContext callbackContext, String pin, boolean b, String tokenSerial, int SEED_Number) {
        try {
            int status = iVTapManager.checkTokenPIN(pin, b, tokenSerial,SEED_Number);
            if (callbackContext != null) {
                if(40800 == status) {
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR,status);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 40900 counts as success; the old and new PINs are passed unchanged to the SDK.
     */
    public void changeTokenPin(final CallbackContext callbackContext, String oldPin, String newPin, String tokenSerial) {
        try {
            int status = iVTapManager.changeTokenPIN(oldPin, newPin, tokenSerial);
            if (callbackContext != null) {
                if(status == 40900){
                    sendPluginResult(callbackContext,PluginResult.Status.OK,status);
                }else {
                    sendPluginResult(callbackContext,PluginResult.Status.ERROR, status);
                }
                }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Sends the registration flag with OK status, whether it is true or false.
     */
    public void isTokenRegistered(final CallbackContext callbackContext, String tokenSerial) {
        try {
            boolean status = iVTapManager.isTokenRegistered(tokenSerial);
            if (callbackContext != null) {
                sendPluginResult(callbackContext,status);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41000 counts as success; otherwise the result code is sent as ERROR.
     */
    public void setOtpLength(final CallbackContext callbackContext, int otpLength) {
        try {
            int result = iVTapManager.setOtpLength(otpLength);
            if (callbackContext != null) {
                if(41000 == result) {
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }else {
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR,result);
                }
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * The list of strings from the SDK is sent as a JSON array in the order the SDK returned it.
     */
    public void generateTOTP(final CallbackContext callbackContext, int tokenSerial) {
        try {
            ArrayList<String> totp = iVTapManager.generateTOTP(tokenSerial);
            JSONArray arr = new JSONArray(totp);
            if (callbackContext != null) {
               sendPluginResult(callbackContext, PluginResult.Status.OK, arr);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * The challenge string goes straight to the SDK, and its list result is sent as a JSON array.
     */
    public void generateCR(final CallbackContext callbackContext, String sChallenge) {
        try {
            ArrayList<String> cr = iVTapManager.generateCR(sChallenge);
            JSONArray arr = new JSONArray(cr);
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, arr);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Both strings go straight to the SDK, and its list result is sent as a JSON array.
     */
    public void generateTxS(final CallbackContext callbackContext, String sTrx, String sAmount) {
        try {
            ArrayList<String> txs = iVTapManager.generateTxS(sTrx, sAmount);
            JSONArray arr = new JSONArray(txs);
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, arr);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41100 counts as success. generateCsrAndSendSync below checks for the same code.
     */
    public void generateCsrAndSend(final CallbackContext callbackContext, int pkiServerId, DistinguishedName distinguishedName, String sPin, boolean needSave) {
        try {
            int result = iVTapManager.generateCsrAndSend(pkiServerId, distinguishedName, sPin, needSave);
            if (callbackContext != null) {
                if(result == 41100){
                    sendPluginResult(callbackContext,PluginResult.Status.OK, result);
                }else {
                    sendPluginResult(callbackContext,PluginResult.Status.ERROR, result);
                }
               }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41140 counts as success; every other result is sent as ERROR.
     */
    public void triggerCertPushNotification(final CallbackContext callbackContext, int Server_ID) {
        try {
            int result = iVTapManager.triggerCertPushNotification(Server_ID);
            if (callbackContext != null) {
                if(result == 41140){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                }
              }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41112 counts as success, the same value mPushRcvr treats as a successful certificate
     * download.
     */
    public void pkiCertDownload(final CallbackContext callbackContext, int pkiServerId, String messageId, String messageType) {
        try {
            int result = iVTapManager.pkiCertDownload(pkiServerId, messageId, messageType);
            if (callbackContext != null) {
                if(result == 41112){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }else {
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                }
                             }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Same success rule as generateCsrAndSend (41100 only), but it calls the SDK's Sync variant.
     */
    public void generateCsrAndSendSync(final CallbackContext callbackContext, int pkiServerId, DistinguishedName distinguishedName, String sPin, boolean needSave) {
        try {
            int result = iVTapManager.generateCsrAndSendSync(pkiServerId, distinguishedName, sPin, needSave);
            if (callbackContext != null) {
                if(result == 41100){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }else {
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                }
                }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }



    /**
     * Sends the flag with OK status for both true and false.
     */
    public void isPKIFunctionRegistered(final CallbackContext callbackContext, int pkiServerID) {
        try {
            boolean status = iVTapManager.isPKIFunctionRegistered(pkiServerID);
            if (callbackContext != null) {
                sendPluginResult(callbackContext, status);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Sends the flag with OK status for both true and false.
     */
    public void isPKIFunctionPinRemembered(final CallbackContext callbackContext, int pkiServerId) {
        try {
            boolean status = iVTapManager.isPKIFunctionPINRemembered(pkiServerId);
            if (callbackContext != null) {
                sendPluginResult(callbackContext, status);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }



    /**
     * Only 41114 counts as success; the boolean b is passed unchanged to the SDK.
     */
    public void pkiFunctionCheckPin(final CallbackContext callbackContext, int pkiServerId, String pin, boolean b) {
        try {
            int result = iVTapManager.pkiFunctionCheckPIN(pkiServerId, pin, b);
            if (callbackContext != null) {
                if(result == 41114){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }else {
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                }
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41116 counts as success; every other result is sent as ERROR.
     */
    public void pkiFunctionChangePin(final CallbackContext callbackContext, int pkiServerId, String oldpin, String newpin) {
        try {
            int result = iVTapManager.pkiFunctionChangePIN(pkiServerId, oldpin, newpin);
            if (callbackContext != null) {
                if(result == 41116){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * removePKIFunction returns nothing that is checked here, so any call that does not throw is
     * answered with "successful".
     */
    public void removePKIFunction(final CallbackContext callbackContext, int pkiServerId) {
        try {
            iVTapManager.removePKIFunction(pkiServerId);
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, RET_MESSAGE_SUCCESS);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41014 counts as success; every other result is sent as ERROR.
     */
    public void pushNotificationRegister(final CallbackContext callbackContext, String userId, String deviceId, String pushToken) {
        try {
            int result = iVTapManager.pushNotificationRegister(userId, deviceId, pushToken);
            if (callbackContext != null) {
                if(result == 41014){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                }
                            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }


    /**
     * Sends the registered user id string with OK status.
     */
    public void getRegisteredUserId(final CallbackContext callbackContext) {
        try {
            String userId = iVTapManager.getRegisteredUserId();
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, userId);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }


    /**
     * Sends the registered device id string with OK status.
     */
    public void getRegisteredDeviceId(final CallbackContext callbackContext) {
        try {
            String deviceId = iVTapManager.getRegisteredDeviceId();
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, deviceId);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }


    /**
     * Only 41102 counts as success; isRejected is passed unchanged to the SDK.
     */
    public void pkiFunctionAuthenticate(final CallbackContext callbackContext, String messageId, String dataToBeSigned, boolean isRejected) {
        try {
            int status = iVTapManager.pkiFunctionAuthenticate(messageId, dataToBeSigned, isRejected);
            if (callbackContext != null) {
                if(status == 41102){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, status);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, status);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41106 counts as success; isRejected is passed unchanged to the SDK.
     */
    public void pkiFunctionDocSign(final CallbackContext callbackContext, String messageId, String dataToBeSigned, boolean isRejected) {
        try {
            int out = iVTapManager.pkiFunctionDocSign(messageId, dataToBeSigned, isRejected);
            if (callbackContext != null) {
                if(out == 41106){
                    sendPluginResult(callbackContext, PluginResult.Status.OK, out);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, out);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * The SDK returns either the decrypted text or a status code as a string. Exactly "41125",
     * "41011" and "41013" are sent as ERROR, and any other string, including text that happens to
     * be numeric, is sent as OK.
     */
    public void vMessageDecrypt(final CallbackContext callbackContext, byte[] vMessageEncrypted) {
        try {
            String result = iVTapManager.vMessageDecrypt(vMessageEncrypted);
            if (callbackContext != null) {

                if("41125".equalsIgnoreCase(result) || "41011".equalsIgnoreCase(result) || "41013".equalsIgnoreCase(result) ) {
                    sendPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                }else{
                    sendPluginResult(callbackContext, PluginResult.Status.OK, result);
                }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * The JSON array is built before the status check, so both outcomes send the whole result
     * array. A null result array makes Arrays.asList throw, and that is reported through the
     * catch.
     */
    public void vMessageDownload(final CallbackContext callbackContext, String messageId, String messageType, String messageFlag) {
        try {
            String[] result = iVTapManager.vMessageDownload(messageId,messageType,messageFlag   );
            JSONArray arr = new JSONArray(Arrays.asList(result));
            if (callbackContext != null) {

            // The first element decides the outcome: null, "41111", "41011" or "41012" mean ERROR.
            // For example ["41011", ...] is an error, while any other first value is sent as OK.
            if (result[0] == null || "41111".equals(result[0]) || "41011".equals(result[0]) || "41012".equals(result[0]) ) {
                sendPluginResult(callbackContext, PluginResult.Status.ERROR, arr);
            }else{
                sendPluginResult(callbackContext, PluginResult.Status.OK, arr);
            }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41126 counts as success; every other status is sent as ERROR.
     */
    public void vMessageAck(final CallbackContext callbackContext, String messageId) {
        try {
            int status = iVTapManager.vMessageAck(messageId);
            if (callbackContext != null) {
               if(status == 41126) {
                   sendPluginResult(callbackContext, PluginResult.Status.OK, status);
               }else {
                   sendPluginResult(callbackContext, PluginResult.Status.ERROR, status);
               }
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41020 counts as success; the same code is used by setMessageDataType.
     */
    public void setAdditionalData(final CallbackContext callbackContext, VTapInterface.AdditionDataType additionDataType, String sData) {
        try {
            int status = iVTapManager.setAdditionalData(additionDataType, sData);
            if (callbackContext != null) {

               if(41020 == status){
                   sendPluginResult(callbackContext, PluginResult.Status.OK, status);
               }else {
                sendPluginResult(callbackContext, PluginResult.Status.ERROR, status);
               }

            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Sends the stored value for the given type with OK status.
     */
    public void getAdditionalData(final CallbackContext callbackContext, VTapInterface.AdditionDataType additionDataType) {
        try {
            String value = iVTapManager.getAdditionalData(additionDataType);
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, value);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 41019 counts as success; every other status is sent as ERROR.
     */
    public void disableAdditionalData(final CallbackContext callbackContext, VTapInterface.AdditionDataType additionDataType) {
        try {
            int status = iVTapManager.disableAdditionalData(additionDataType);
            if (callbackContext != null) {
               if(status == 41019){
                   sendPluginResult(callbackContext, PluginResult.Status.OK, status);
               }else{
                   sendPluginResult(callbackContext, PluginResult.Status.ERROR, status);
               }
                           }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }
    // return int error/success code
    public void setMessageDataType( final CallbackContext callbackContext, final String messageType){

        try {
            // Calls the SDK's setMessageTypeData; only 41020 counts as success.
            int status = iVTapManager.setMessageTypeData(messageType);
          if(callbackContext != null){
                    if(status == 41020){
                        sendPluginResult(callbackContext, PluginResult.Status.OK, status);
                    }else
                    {
                        sendPluginResult(callbackContext, PluginResult.Status.ERROR, status);
                    }
               }
        }catch (Exception e){
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }

        }
    }

    /**
     * Passes the pause to the SDK and replies "successful" if it does not throw.
     */
    public void onPause(final CallbackContext callbackContext) {
        try {
            iVTapManager.onPause();
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, RET_MESSAGE_SUCCESS);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Passes the resume to the SDK and replies "successful" if it does not throw.
     */
    public void onResume(final CallbackContext callbackContext) {
        try {
            iVTapManager.onResume();
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, RET_MESSAGE_SUCCESS);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Has no callback and no try block, so an SDK exception reaches the caller. It does not
     * unregister the broadcast receivers; that needs a separate call to
     * unRegisterBroadcastReceivers.
     */
    public void onDestroy(){
        iVTapManager.onDestroy();
    }

    /**
     * Sends the troubleshooting id string with OK status.
     */
    public void getTroubleShootingId (final CallbackContext callbackContext) {
        try {
            String troubleshootingId = iVTapManager.getTroubleshootingId();
            if (callbackContext != null) {
                sendPluginResult(callbackContext, PluginResult.Status.OK, troubleshootingId);
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Only 40502 counts as success. As in isProvisioningDone, a null callbackContext throws on
     * send and the catch then reports nothing.
     */
    public void sendTroubleShootingLogs(final CallbackContext callbackContext) {
        try {
           int status =  iVTapManager.sendTroubleshootingLogs();
            if(status == 40502){
                sendPluginResult(callbackContext, PluginResult.Status.OK, status);
            }else{
                sendPluginResult(callbackContext, PluginResult.Status.ERROR, status);
            }

        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }



    /**
     * Every overload sets keepCallback, which keeps the JavaScript callback open so the same
     * context can receive more results, such as the many broadcasts sent to mCallbackContext.
     */
    private void sendPluginResult(CallbackContext callbackContext, PluginResult.Status status, JSONObject obj) {
        PluginResult result = new PluginResult(status, obj);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

    }

    /**
     * JSONArray form of the shared send; it also keeps the callback open.
     */
    private void sendPluginResult(CallbackContext callbackContext, PluginResult.Status status, JSONArray obj) {
        PluginResult result = new PluginResult(status, obj);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

    }

    /**
     * Always sends OK status, so a false value still reaches the success callback.
     */
    private void sendPluginResult(CallbackContext callbackContext,  boolean b) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, b);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

    }

    /**
     * String form; a null outStr is handed to PluginResult as it is.
     */
    private void sendPluginResult(CallbackContext callbackContext,  PluginResult.Status status, String outStr) {
        PluginResult result = new PluginResult(status, outStr);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

    }

    /**
     * Integer form, used for the status codes; ERROR results still carry the number.
     */
    private void sendPluginResult(CallbackContext callbackContext,    PluginResult.Status status, int i) {
        PluginResult result = new PluginResult(status, i);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

    }



    /**
     * unregister BroadCastReceivers from Activity
     */
    public void unRegisterBroadcastReceivers(){
        // The isRegistered flag makes repeated calls, or calls made before setUpVTap, do nothing.
        // The scan receiver is nulled after removal so it is never unregistered twice.
        if(isRegistered){
            Activity activity = mPlugin.cordova.getActivity();
            LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(activity);
            broadcastMgr.unregisterReceiver(mVtapRcvr);
            broadcastMgr.unregisterReceiver(mPushRcvr);
            if (mVguardRcvr != null) {
                broadcastMgr.unregisterReceiver(mVguardRcvr);
                mVguardRcvr = null;
            }
            isRegistered =false;
        }
    }

    /**
     * Closes a stream that may be null or already closed. An IOException is only logged, so a
     * cleanup failure never hides the outcome of the copy.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "-- closeQuietly, " + e.getMessage());
            }
        }
    }

    /**
     * Shared envelope shape for JavaScript: {"action": callbackId, "values": values}. A
     * JSONException is logged and the possibly partial object is returned, never null.
     */
    private JSONObject getSuccessCbValues(String callbackId,String values) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", callbackId);
            jsonObject.put("values", values);
        }
        catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Converts threats into objects with threatClass, threatName and threatInfo. Null entries are
     * skipped, and an entry whose fields fail JSON insertion is dropped without a log. A null or
     * empty list gives an empty values array.
     */
    private JSONObject getSuccessCbValues(String callbackId, List<BasicThreatInfo> values) {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        if(values != null && values.size()>0){
            for (BasicThreatInfo ti : values){
                if(ti!=null) {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("threatClass",ti.getThreatClass());
                        js.put("threatName",ti.getThreatName());
                        js.put("threatInfo",ti.getThreatInfo());
                        arr.put(js);
                    }catch (JSONException e ){
                    }

                }
            }
        }


        try {
            obj.put("action", callbackId);
            obj.put("values", arr);
        }
        catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return obj;
    }

    /**
     * Null strings are skipped, so for example ["a", null, "b"] becomes "values": ["a", "b"]. A
     * null or empty list gives an empty array.
     */
    private JSONObject getSuccessCbValues(String callbackId, ArrayList<String> values) {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        if(values != null && values.size()>0){
            for (String ti : values){
                if(ti!=null) {
                        arr.put(ti);
                    }

                }
        }


        try {
            obj.put("action", callbackId);
            obj.put("values", arr);
        }
        catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return obj;
    }
    /**
     * Boolean form of the envelope, with the flag as a JSON true or false under "values".
     */
    private JSONObject getSuccessCbValues(String callbackId, boolean value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", callbackId);
            jsonObject.put("values", value);
        }
        catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return jsonObject;
    }
    /**
     * Array form; Arrays.asList needs a non-null array, otherwise it throws before the envelope is
     * built.
     */
    private JSONObject getSuccessCbValues(String callbackId, String[] values) {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray(Arrays.asList(values));

        try {
            obj.put("action", callbackId);
            obj.put("values", arr);
        }
        catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return obj;
    }

    /**
     * Nests the given object unchanged under "values"; mPushRcvr uses it for the push message
     * fields.
     */
    private JSONObject getSuccessCbValues(String callbackId, JSONObject values) {
        JSONObject obj = new JSONObject();


        try {
            obj.put("action", callbackId);
            obj.put("values", values);
        }
        catch (JSONException e) {
            Log.w(TAG, "-- getSuccessCbValues, " + e.getMessage());
        }
        return obj;
    }

    /**
     * Lazily creates the single shared instance with double-checked locking: the unsynchronized
     * check avoids the lock once the instance exists, and the second check inside the lock stops
     * two threads from both constructing one. Only the first call's cordovaPlugin is kept; the
     * argument is ignored on every later call.
     */
    public static VTapSetupPlugin getsInstance(CordovaPlugin cordovaPlugin){
        if (sInstance == null){
            synchronized (VTapSetupPlugin.class){
                if (sInstance == null){
                    sInstance = new VTapSetupPlugin(cordovaPlugin);
                }
            }
        }
      return sInstance;
    }

}
