/*
 * Bridges calls from the Cordova JavaScript side to a helper object held in mVtPlugin. execute
 * compares the action string with the constants below and queues a Runnable on the Cordova thread
 * pool. Each Runnable parses the JSON-array argument text into positional strings and converts
 * some of them to int, boolean, enum, byte array or DistinguishedName values. It then passes them,
 * with the call's CallbackContext, to the matching helper method, which is left to report the
 * result. pluginInitialize must run before any execute call, because every branch uses mVtPlugin.
 * onDestroy unregisters the helper's receivers and then destroys it.
 */
package vkey.android.cordova;

import android.util.Base64;
import android.util.Log;

import com.caldefen.android.vtap.VTapInterface;
import com.caldefen.android.vtap.pki.DistinguishedName;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cordova plugin whose per-call work is done on pool threads. The only state that outlasts a
 * call is the helper, the last callback context and the three server names stored by the setup
 * action.
 */
public class VTapPlugin extends CordovaPlugin {

    /**
     * Log tag used when the argument text cannot be parsed as a JSON array.
     */
    private static final String TAG = VTapPlugin.class.getSimpleName();

    private static final int PERMISSIONS_VTAP = 1001;

    /**
     * Each constant's value is the exact action string the JavaScript side must send, and execute
     * matches it with case-sensitive equals. The value is the contract, not the Java name. For
     * example, ACT_REMOVE_TOKEN_FIRMWARE matches "act_remove_token", and ACT_GET_PKI_TOKEN_SERIAL
     * matches "get_pki_token_serial" without the act_ prefix.
     */
    private static final String ACT_GET_INSTANCE = "act_get_instance";
    private static final String ACT_SETUP_VTAP = "act_setup_vtap";
    private static final String ACT_SET_HOSTNAME = "act_set_hostname";
    private static final String ACT_SET_PKI_HOSTNAME = "act_set_pki_hostname";
    private static final String ACT_GET_TRUSTED_TIME = "act_get_trusted_time";
    private static final String ACT_DEVICE_COMPATIBILITY = "act_device_compatibility";
    private static final String ACT_SEND_DEVICE_INFO = "act_send_device_info";
    private static final String ACT_PROVISIONING_DONE = "act_provisioning_done";
    private static final String ACT_ALL_PROVISIONED_TOKEN = "act_all_provisioned_token";
    private static final String ACT_TOKEN_TYPE = "act_token_type";
    private static final String ACT_DFP_HASH = "act_dfp_hash";
    private static final String ACT_TOKEN_FIRMWARE_VERSION = "act_token_firmware_version";
    private static final String ACT_REMOVE_TOKEN_FIRMWARE = "act_remove_token";
    private static final String ACT_LOAD_TOKEN_FIRMWARE = "act_load_token_firmware";
    private static final String ACT_GET_LOAD_ACK_TOKEN_FIRMWARE = "act_get_load_ack_token_firmware";
    private static final String ACT_VALIDATE_CHECKSUM = "act_validate_checksum_true";
    private static final String ACT_GET_PKI_TOKEN_SERIAL = "get_pki_token_serial";
    private static final String ACT_GET_TOKEN_SERIAL = "act_get_token_serial";
    private static final String ACT_VMESSAGE_DECRYPT = "act_vmessage_decrypt";
    private static final String ACT_VMESSAGE_DOWNLOAD = "act_vmessage_download";
    private static final String ACT_VMESSAGE_ACK = "act_message_ack";
    private static final String ACT_LOAD_TOKEN = "act_load_token";
    private static final String ACT_UNLOAD_TOKEN = "act_unload_token";
    private static final String ACT_CREATE_TOKEN_PIN = "act_set_token_pin";
    private static final String ACT_CHECK_TOKEN_PIN = "act_check_token_pin";
    private static final String ACT_CHECK_TOKEN_PIN_SEED = "act_check_token_pin_seed";
    private static final String ACT_CHANGE_TOKEN_PIN = "act_change_token_pin";
    private static final String ACT_TOKEN_PIN_REMEMBERED = "act_token_pin_remembered";
    private static final String ACT_TOKEN_REGISTERED = "act_token_registered";
    private static final String ACT_GENERATE_TOTP = "act_generate_totp";
    private static final String ACT_GENERATE_CR = "act_generate_cr";
    private static final String ACT_GENERATE_TXS = "act_generate_txs";
    private static final String ACT_GENERATE_CSR_AND_SEND = "act_generate_csr_and_send";
    private static final String ACT_PKI_CERT_DOWNLOAD = "act_pki_cert_download";
    private static final String ACT_TRIGGER_CERT_PUSH_NOTIFICATION = "act_trigger_cert_push_notification";
    private static final String ACT_GENERATE_CSR_AND_SEND_SYNC = "act_generate_csr_and_send_sync";
    private static final String ACT_PKI_FUNCTION_REGISTERED = "act_pki_function_registered";
    private static final String ACT_PKI_FUNCTION_PIN_REMEMBERED = "act_pki_function_pin_remembered";
    private static final String ACT_PKI_FUNCTION_CHECK_PIN = "act_pki_function_check_pin";
    private static final String ACT_PKI_FUNCTION_CHANGE_PIN = "act_pki_function_change_pin";
    private static final String ACT_REMOVE_PKI_FUNCTION = "act_remove_pki_function";
    private static final String ACT_PUSH_NOTIFICATION = "act_push_notification";
    private static final String ACT_REGISTERED_USER_ID = "act_registered_user_id";
    private static final String ACT_REGISTERED_DEVICE_ID = "act_registered_device_id";
    private static final String ACT_SET_OTP_LENGTH = "act_set_otp_length";
    private static final String ACT_PKI_FUNCTION_AUTHENTICATE = "act_pki_function_authenticate";
    private static final String ACT_PKI_FUNCTION_DOCSIGN = "act_pki_function_docsign";
    private static final String ACT_SET_ADDITIONAL_DATA = "act_set_additional_data";
    private static final String ACT_GET_ADDITIONAL_DATA = "act_get_additional_data";
    private static final String ACT_DISABLE_ADDITIONAL_DATA = "act_disable_additional_data";
    private static final String ACT_SET_MESSAGE_DATA_TYPE = "act_set_message_data_type";
    private static final String ACT_VTAP_PAUSE = "act_vtap_pause";
    private static final String ACT_VTAP_RESUME = "act_vtap_resume";
    private static final String ACT_VTAP_DESTORY = "act_vtap_destroy";
    private static final String ACT_GET_TROUBLESHOOTING_ID = "act_get_troubleshooting_id";
    private static final String ACT_SEND_TROUBLESHOOTING_LOGS = "act_send_troubleshooting_logs";

    /**
     * Replaced at the start of every execute call, so it only ever refers to the most recent call.
     * Each queued Runnable captures its own callbackContext parameter instead, so overlapping
     * calls still answer the right caller.
     */
    private CallbackContext mCallbackContext;
    /**
     * Assigned once in pluginInitialize. Every action branch and onDestroy call through it, so it
     * must be set before the first execute.
     */
    private VTapSetupPlugin mVtPlugin;

    /**
     * These three are written only by the setup action, and from a pool thread. The hostname
     * actions read their values into locals that shadow these fields, so those actions leave the
     * stored values unchanged.
     */
    private String provServer;
    private String vtapServer;
    private String pkiServer;

    /**
     * Cordova creates plugins by class name, which needs this public no-argument constructor. All
     * setup happens later in pluginInitialize.
     */
    public VTapPlugin() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Passes this plugin to the helper's factory method and keeps the returned helper. Cordova
     * calls this before it routes any action to execute.
     */
    @Override
    protected void pluginInitialize() {
        mVtPlugin = VTapSetupPlugin.getsInstance(this);
    }

    /**
     * Returns true as soon as the work is queued, which means the action was recognised, not that
     * it succeeded. The helper sends the real outcome through callbackContext later. Exceptions
     * thrown while parsing arguments inside a Runnable happen after this method has returned, so
     * they cannot change its return value.
     */
    @Override
    public boolean execute(String action, final String rawArgs, final CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;

        // Checked first because every later branch calls action.equals, which would throw on null.
        // The caller gets an ERROR result with a message, and false is returned.
        if (action == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Action cannot be null"));
            return false;
        }

        // Every branch follows the same pattern: queue a Runnable, parse rawArgs inside it, then
        // call one helper method. Parsing and the helper call therefore run on a pool thread, not
        // on the thread that invoked execute.
        if (action.equals(ACT_GET_INSTANCE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getInstance(callbackContext);
                }
            });

        } else if (action.equals(ACT_SETUP_VTAP)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Arguments are positional: provisioning server, then main server, then PKI
                    // server. A missing trailing argument comes back as an empty string, and the
                    // text "null" comes back as Java null.
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // These assignments write the instance fields. Two overlapping setup calls on
                    // different pool threads can interleave the writes to these fields.
                    provServer = getArgAtIndex(args, i++);
                    vtapServer = getArgAtIndex(args, i++);
                    pkiServer = getArgAtIndex(args, i++);

                    mVtPlugin.setUpVTap(callbackContext, provServer, vtapServer, pkiServer);
                }
            });

        } else if (action.equals(ACT_SET_HOSTNAME)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // These locals shadow the fields of the same names, so a hostname change is
                    // passed only to the helper and is not stored in this object.
                    String provServer = getArgAtIndex(args, i++);
                    String vtapServer = getArgAtIndex(args, i++);
                    mVtPlugin.setHostName(callbackContext, provServer, vtapServer);
                }
            });

        } else if (action.equals(ACT_SET_PKI_HOSTNAME)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // The only argument read is the PKI server name at index 0.
                    String pkiServer = getArgAtIndex(args, i++);
                    mVtPlugin.setPKIHostName(callbackContext, pkiServer);
                }
            });

        } else if (action.equals(ACT_GET_TRUSTED_TIME)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getTrustedTime(callbackContext);
                }
            });

        } else if (action.equals(ACT_DEVICE_COMPATIBILITY)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.checkDeviceCompatibility(callbackContext);
                }
            });

        } else if (action.equals(ACT_SEND_DEVICE_INFO)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // Argument order is device information text, then status.
                    String deviceInfo = getArgAtIndex(args, i++);
                    // The status must be decimal text. An empty value (missing argument) or
                    // non-numeric text makes Integer.valueOf throw NumberFormatException out of
                    // run, and this method then sends nothing to the caller.
                    int status = Integer.valueOf(getArgAtIndex(args, i++));
                    mVtPlugin.sendDeviceInfo(callbackContext, deviceInfo, status);
                }
            });

        } else if (action.equals(ACT_PROVISIONING_DONE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.isProvisioningDone(callbackContext);
                }
            });

        } else if (action.equals(ACT_ALL_PROVISIONED_TOKEN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getAllProvisionedTokens(callbackContext);
                }
            });

        } else if (action.equals(ACT_TOKEN_TYPE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // The token serial is the only argument and sits at index 0.
                    String tokenSerial = getArgAtIndex(args, i++);
                    mVtPlugin.getTokenType(callbackContext, tokenSerial);
                }
            });

        } else if (action.equals(ACT_DFP_HASH)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getDFPHash(callbackContext);
                }
            });

        } else if (action.equals(ACT_GET_LOAD_ACK_TOKEN_FIRMWARE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // The two values are packed into a list in a fixed order, serial at index 0
                    // and PIN at index 1. The load and checksum branches below build the same
                    // two-element list.
                    String ts = getArgAtIndex(args, i++);
                    String apin = getArgAtIndex(args, i++);
                    ArrayList<String> provisioningInfo = new ArrayList<String>();
                    provisioningInfo.add(ts);
                    provisioningInfo.add(apin);

                    mVtPlugin.getLoadAckTokenFirmware(callbackContext, provisioningInfo);
                }
            });

        } else if (action.equals(ACT_LOAD_TOKEN_FIRMWARE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String ts = getArgAtIndex(args, i++);
                    String apin = getArgAtIndex(args, i++);
                    ArrayList<String> provisioningInfo = new ArrayList<String>();
                    provisioningInfo.add(ts);
                    provisioningInfo.add(apin);
                    // The file name is read at the fixed index 2, the position after serial and
                    // PIN. That equals the value i has reached here, so the two ways of indexing
                    // agree.
                    String fileName = getArgAtIndex(args, 2);
                    mVtPlugin.loadTokenFirmware(callbackContext, provisioningInfo, fileName);
                }
            });

        } else if (action.equals(ACT_VALIDATE_CHECKSUM)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String ts = getArgAtIndex(args, i++);
                    // Here i is not advanced after the first read, but it is already 1, so this
                    // still reads the second argument.
                    String apin = getArgAtIndex(args, i);
                    ArrayList<String> provisioningInfo = new ArrayList<String>();
                    provisioningInfo.add(ts);
                    provisioningInfo.add(apin);
                    mVtPlugin.validateCheckSum(callbackContext, provisioningInfo);
                }
            });

        } else if (action.equals(ACT_GET_PKI_TOKEN_SERIAL)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getPKITokenSerial(callbackContext);
                }
            });

        } else if (action.equals(ACT_GET_TOKEN_SERIAL)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getTokenSerial(callbackContext);
                }
            });

        } else if (action.equals(ACT_TOKEN_FIRMWARE_VERSION)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // Only index 0 is used. The other single-serial branches below (remove, load,
                    // unload) read their argument the same way.
                    String ts = getArgAtIndex(args, i);
                    mVtPlugin.getTokenFirmwareVersion(callbackContext, ts);
                }
            });

        } else if (action.equals(ACT_REMOVE_TOKEN_FIRMWARE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String ts = getArgAtIndex(args, i);
                    mVtPlugin.removeTokenFirmware(callbackContext, ts);
                }
            });

        } else if (action.equals(ACT_LOAD_TOKEN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String ts = getArgAtIndex(args, i);
                    mVtPlugin.loadToken(callbackContext, ts);
                }
            });

        } else if (action.equals(ACT_UNLOAD_TOKEN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String ts = getArgAtIndex(args, i);
                    mVtPlugin.unloadToken(callbackContext, ts);
                }
            });

        } else if (action.equals(ACT_CREATE_TOKEN_PIN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // The order here is the new PIN first, then the token serial. This differs
                    // from the check branches, where the PIN is followed by a remember flag before
                    // the serial.
                    String newPin = getArgAtIndex(args, i++);
                    String ts = getArgAtIndex(args, i);
                    mVtPlugin.createTokenPin(callbackContext, newPin, ts);
                }
            });
        } else if (action.equals(ACT_TOKEN_PIN_REMEMBERED)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    String ts = getArgAtIndex(args, 0);
                    mVtPlugin.isTokenPinRemembered(callbackContext, ts);
                }
            });
        } else if (action.equals(ACT_CHECK_TOKEN_PIN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String pin = getArgAtIndex(args, i++);
                    // Boolean.parseBoolean gives true only for the text "true", in any letter
                    // case. A missing argument (empty string), a Java null or any other text gives
                    // false, so the remember option is off unless it is requested explicitly.
                    boolean rememberDevice = Boolean.parseBoolean(getArgAtIndex(args, i++));
                    String ts = getArgAtIndex(args, i++);
                    mVtPlugin.checkTokenPin(callbackContext, pin, rememberDevice, ts);
                }
            });
        } else if (action.equals(ACT_CHECK_TOKEN_PIN_SEED)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String pin = getArgAtIndex(args, i++);
                    boolean rememberDevice = Boolean.parseBoolean(getArgAtIndex(args, i++));
                    String ts = getArgAtIndex(args, i++);
                    // The seed number must be decimal text, for example "2" gives 2. An empty or
                    // non-numeric value throws NumberFormatException before the helper is called.
                    // This branch calls the five-argument checkTokenPin overload, while the branch
                    // above calls the four-argument one.
                    int seedNumber = Integer.parseInt(getArgAtIndex(args, i++));
                    mVtPlugin.checkTokenPin(callbackContext, pin, rememberDevice, ts, seedNumber);
                }
            });

        } else if (action.equals(ACT_CHANGE_TOKEN_PIN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String oldPin = getArgAtIndex(args, i++);
                    String newPin = getArgAtIndex(args, i++);
                    String ts = getArgAtIndex(args, i++);
                    mVtPlugin.changeTokenPin(callbackContext, oldPin, newPin, ts);
                }
            });

        } else if (action.equals(ACT_TOKEN_REGISTERED)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // The token serial is read directly at index 0, without a counter.
                    String ts = getArgAtIndex(args, 0);
                    mVtPlugin.isTokenRegistered(callbackContext, ts);
                }
            });

        } else if (action.equals(ACT_SET_OTP_LENGTH)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // The OTP length is parsed as a decimal int from index 0. The TOTP key number
                    // and all the PKI function ids below are parsed the same way, with the same
                    // NumberFormatException on empty text.
                    int otpLength = Integer.parseInt(getArgAtIndex(args, 0));
                    mVtPlugin.setOtpLength(callbackContext, otpLength);
                }
            });

        } else if (action.equals(ACT_GENERATE_TOTP)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int keyNum = Integer.parseInt(getArgAtIndex(args, 0));
                    mVtPlugin.generateTOTP(callbackContext, keyNum);
                }
            });

        } else if (action.equals(ACT_GENERATE_CR)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // The challenge is passed on as text, without conversion.
                    String challengeValue = getArgAtIndex(args, 0);
                    mVtPlugin.generateCR(callbackContext, challengeValue);
                }
            });

        } else if (action.equals(ACT_GENERATE_TXS)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    String challengeValue = getArgAtIndex(args, i++);
                    // The amount stays text and is not parsed as a number here. Any format rules
                    // for it are left to the helper.
                    String ammount = getArgAtIndex(args, i++);
                    mVtPlugin.generateTxS(callbackContext, challengeValue, ammount);
                }
            });

        } else if(action.equals(ACT_GENERATE_CSR_AND_SEND)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // Argument order is function id, distinguished-name JSON text, transaction
                    // PIN, then the remember flag.
                    int functionId = Integer.parseInt(getArgAtIndex(args, i++));
                    String dn = getArgAtIndex(args, i++);
                    String transactionPin = getArgAtIndex(args, i++);
                    boolean rememberTransactionPin = Boolean.parseBoolean(getArgAtIndex(args, i++));


                    // The second argument must be the text of a JSON object that holds all six
                    // keys: country, stateName, localityName, organizationName, organizationUnit
                    // and emailAddress. JSONObject.getString throws JSONException when a key is
                    // missing. The catch then sends an error carrying that message and returns, so
                    // generateCsrAndSend is never called with a partly filled name.
                    DistinguishedName distinguishedName = new DistinguishedName();
                    try {
                        JSONObject argsObject = new JSONObject(dn);
                        distinguishedName.setCountry(argsObject.getString("country"));
                        distinguishedName.setStateName(argsObject.getString("stateName"));
                        distinguishedName.setLocalityName(argsObject.getString("localityName"));
                        distinguishedName.setOrganizationName(argsObject.getString("organizationName"));
                        distinguishedName.setOrganizationUnit(argsObject.getString("organizationUnit"));
                        distinguishedName.setEmailAddress(argsObject.getString("emailAddress"));
                    } catch (JSONException ex) {
                        callbackContext.error(ex.getMessage());
                        return;
                    }

                    // Reached only when all six name parts were read. The helper reports the
                    // outcome of the request.
                    mVtPlugin.generateCsrAndSend(callbackContext, functionId, distinguishedName, transactionPin, rememberTransactionPin);
                }
            });

        } else if (action.equals(ACT_TRIGGER_CERT_PUSH_NOTIFICATION)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // The function id at index 0 is the only argument.
                    int functionId = Integer.parseInt(getArgAtIndex(args, 0));
                    mVtPlugin.triggerCertPushNotification(callbackContext, functionId);
                }
            });

        } else if (action.equals(ACT_PKI_CERT_DOWNLOAD)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // Argument order is function id, message id, then message type.
                    int functionId = Integer.parseInt(getArgAtIndex(args, i++));
                    String messageId = getArgAtIndex(args, i++);
                    String messageType = getArgAtIndex(args, i++);
                    mVtPlugin.pkiCertDownload(callbackContext, functionId, messageId, messageType);
                }
            });

        } else if(action.equals(ACT_GENERATE_CSR_AND_SEND_SYNC)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // The argument order and name parsing are the same as in the asynchronous
                    // branch above. The only difference is that generateCsrAndSendSync is called
                    // at the end.
                    int functionId = Integer.parseInt(getArgAtIndex(args, i++));
                    String dn = getArgAtIndex(args, i++);
                    String transactionPin = getArgAtIndex(args, i++);
                    boolean rememberTransactionPin = Boolean.parseBoolean(getArgAtIndex(args, i++));


                    DistinguishedName distinguishedName = new DistinguishedName();
                    try {
                        JSONObject argsObject = new JSONObject(dn);
                        distinguishedName.setCountry(argsObject.getString("country"));
                        distinguishedName.setStateName(argsObject.getString("stateName"));
                        distinguishedName.setLocalityName(argsObject.getString("localityName"));
                        distinguishedName.setOrganizationName(argsObject.getString("organizationName"));
                        distinguishedName.setOrganizationUnit(argsObject.getString("organizationUnit"));
                        distinguishedName.setEmailAddress(argsObject.getString("emailAddress"));
                    } catch (JSONException ex) {
                        // On a missing or malformed name field, the caller gets the JSON error
                        // message and the sync helper is not called.
                        callbackContext.error(ex.getMessage());
                        return;
                    }

                    mVtPlugin.generateCsrAndSendSync(callbackContext, functionId, distinguishedName, transactionPin, rememberTransactionPin);
                }
            });

        } else if(action.equals(ACT_PKI_FUNCTION_REGISTERED)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int functionId = Integer.parseInt(getArgAtIndex(args, 0));
                    // This status query takes only the function id and needs no PIN.
                    mVtPlugin.isPKIFunctionRegistered(callbackContext, functionId);
                }
            });

        } else if(action.equals(ACT_PKI_FUNCTION_PIN_REMEMBERED)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int functionId = Integer.parseInt(getArgAtIndex(args, 0));
                    mVtPlugin.isPKIFunctionPinRemembered(callbackContext, functionId);
                }
            });

        } else if(action.equals(ACT_PKI_FUNCTION_CHECK_PIN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // Argument order is function id, PIN, then the remember flag. The flag follows
                    // the same parseBoolean rule as the token PIN check.
                    int functionId = Integer.parseInt(getArgAtIndex(args, i++));
                    String pin = getArgAtIndex(args, i++);
                    boolean rememberDevice = Boolean.parseBoolean(getArgAtIndex(args, i++));
                    mVtPlugin.pkiFunctionCheckPin(callbackContext, functionId, pin, rememberDevice);
                }
            });

        } else if(action.equals(ACT_PKI_FUNCTION_CHANGE_PIN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // Argument order is function id, old PIN, then new PIN. Note that the id comes
                    // first here, while the token PIN change branch puts the serial last.
                    int functionId = Integer.parseInt(getArgAtIndex(args, i++));
                    String oldPin = getArgAtIndex(args, i++);
                    String newPin = getArgAtIndex(args, i++);
                    mVtPlugin.pkiFunctionChangePin(callbackContext, functionId, oldPin, newPin);
                }
            });

        } else if(action.equals(ACT_REMOVE_PKI_FUNCTION)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // Removal takes only the function id.
                    int functionId = Integer.parseInt(getArgAtIndex(args, 0));
                    mVtPlugin.removePKIFunction(callbackContext, functionId);
                }
            });

        } else if(action.equals(ACT_PUSH_NOTIFICATION)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    int i = 0;
                    // Argument order is user id, device id, then the push token.
                    String registeredUserId = getArgAtIndex(args, i++);
                    String registeredDeviceId = getArgAtIndex(args, i++);
                    String pushToken = getArgAtIndex(args, i++);
                    mVtPlugin.pushNotificationRegister(callbackContext, registeredUserId, registeredDeviceId, pushToken);
                }
            });

        }  else if(action.equals(ACT_REGISTERED_USER_ID)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // This query takes no arguments, so rawArgs is never parsed. The device id
                    // query below works the same way.
                    mVtPlugin.getRegisteredUserId(callbackContext);
                }
            });

        } else if(action.equals(ACT_REGISTERED_DEVICE_ID)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getRegisteredDeviceId(callbackContext);
                }
            });

        } else if(action.equals(ACT_PKI_FUNCTION_AUTHENTICATE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Argument order is message id, the data to sign, then the reject flag, which
                    // is false unless the text is "true".
                    int i = 0;
                    List<String> args = getArgsList(rawArgs);
                    String messageId = getArgAtIndex(args, i++);
                    String dataToBeSigned = getArgAtIndex(args, i++);
                    // An empty or missing third argument gives false, so the request counts as
                    // accepted, not rejected, unless the caller sends "true".
                    boolean isRejected = Boolean.parseBoolean(getArgAtIndex(args, i++));
                    mVtPlugin.pkiFunctionAuthenticate(callbackContext, messageId, dataToBeSigned, isRejected);
                }
            });

        } else if(action.equals(ACT_PKI_FUNCTION_DOCSIGN)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    List<String> args = getArgsList(rawArgs);
                    // Argument order and parsing are the same as in the authenticate branch. Only
                    // the helper method differs.
                    String messageId = getArgAtIndex(args, i++);
                    String dataToBeSigned = getArgAtIndex(args, i++);
                    boolean isRejected = Boolean.parseBoolean(getArgAtIndex(args, i++));
                    mVtPlugin.pkiFunctionDocSign(callbackContext, messageId, dataToBeSigned, isRejected);
                }
            });

        } else if (action.equals(ACT_VMESSAGE_DECRYPT)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // The message arrives as Base64 text at index 0.
                    String msg = getArgAtIndex(args, 0);
                    // Base64.DEFAULT decodes the standard alphabet and tolerates line breaks. Text
                    // that is not valid Base64 makes decode throw IllegalArgumentException before
                    // the helper is reached.
                    byte[] encryptedMsg = Base64.decode(msg, Base64.DEFAULT);
                    mVtPlugin.vMessageDecrypt(callbackContext, encryptedMsg);
                }
            });

        } else if (action.equals(ACT_VMESSAGE_DOWNLOAD)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    List<String> args = getArgsList(rawArgs);
                    String messageId = getArgAtIndex(args, i++);
                    // Argument order is message id, message type, then message flag, all passed on
                    // as text.
                    String messageType = getArgAtIndex(args, i++);
                    // The flag is passed on as text, not converted to a boolean.
                    String messageFlag = getArgAtIndex(args, i++);
                    mVtPlugin.vMessageDownload(callbackContext, messageId, messageType, messageFlag);
                }
            });

        } else if (action.equals(ACT_VMESSAGE_ACK)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // The acknowledgement takes only the message id.
                    String messageId = getArgAtIndex(args, 0);
                    mVtPlugin.vMessageAck(callbackContext, messageId);
                }
            });

        } else if (action.equals(ACT_SET_ADDITIONAL_DATA)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    List<String> args = getArgsList(rawArgs);
                    String type = getArgAtIndex(args, i++);
                    String data = getArgAtIndex(args, i++);
                    // The type text must equal one of the enum's constant names exactly, with the
                    // same case. Any other text makes valueOf throw IllegalArgumentException, and
                    // a null type throws NullPointerException. The get and disable branches below
                    // apply the same rule.
                    mVtPlugin.setAdditionalData(callbackContext,
                            VTapInterface.AdditionDataType.valueOf(type), data);
                }
            });

        } else if (action.equals(ACT_GET_ADDITIONAL_DATA)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    String type = getArgAtIndex(args, 0);
                    mVtPlugin.getAdditionalData(callbackContext,
                            VTapInterface.AdditionDataType.valueOf(type));
                }
            });

        } else if (action.equals(ACT_DISABLE_ADDITIONAL_DATA)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    String type = getArgAtIndex(args, 0);
                    mVtPlugin.disableAdditionalData(callbackContext,
                            VTapInterface.AdditionDataType.valueOf(type));
                }
            });

        } else if (action.equals(ACT_SET_MESSAGE_DATA_TYPE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> args = getArgsList(rawArgs);
                    // The data type is passed on as raw text, without the enum conversion used by
                    // the additional-data branches.
                    String data = getArgAtIndex(args, 0);
                    mVtPlugin.setMessageDataType(callbackContext, data);
                }
            });

        } else if (action.equals(ACT_VTAP_PAUSE)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The pause and resume actions take no arguments and pass only the callback
                    // context.
                    mVtPlugin.onPause(callbackContext);
                }
            });

        } else if (action.equals(ACT_VTAP_RESUME)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.onResume(callbackContext);
                }
            });
        } else if (action.equals(ACT_VTAP_DESTORY)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // No callback context is passed, so this action does not answer the caller
                    // from this method. This is the same helper call that the plugin's own
                    // onDestroy makes.
                    mVtPlugin.onDestroy();
                }
            });

        } else if (action.equals(ACT_GET_TROUBLESHOOTING_ID)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.getTroubleShootingId(callbackContext);
                }
            });

        } else if (action.equals(ACT_SEND_TROUBLESHOOTING_LOGS)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mVtPlugin.sendTroubleShootingLogs(callbackContext);
                }
            });

        } else {
            // Returning false tells Cordova that this plugin does not handle the action. No result
            // is sent through callbackContext here.
            return false;
        }
        // Reached by every recognised action, after its Runnable has been queued.
        return true;
    }

    /**
     * Runs synchronously on the calling thread, unlike the destroy action. Receivers are
     * unregistered before the helper itself is destroyed. Pool Runnables that are still running
     * may touch the helper after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mVtPlugin.unRegisterBroadcastReceivers();
        mVtPlugin.onDestroy();
    }

    /**
     * Utility method to return list of strings from JSON Array
     */
    private List<String> getArgsList(String args) {
        // A fresh list on every call, so no parsed arguments are shared between Runnables.
        List<String> list = new LinkedList<String>();
        try {
            // rawArgs is expected to be JSON array text. Each element is turned into a string, so
            // ["a",5,true] gives "a", "5" and "true".
            final JSONArray jsonArgs = new JSONArray(args);
            if (jsonArgs.length() > 0) {
                for (int index = 0; index < jsonArgs.length(); index++) {
                    list.add(jsonArgs.getString(index));
                }
            }
        } catch (JSONException e) {
            // When parsing fails, only a debug log is written and the list is returned empty.
            // Callers then get an empty string from getArgAtIndex for every index.
            Log.d(TAG, "-- getArgsList" + e.getMessage());
        }
        return list;
    }

    /**
     * Utility method to retrieve value at Index from String list
     */
    private String getArgAtIndex(List<String> args, int index) {
        // Falls back to the empty string when the index is past the end of the list. The branches
        // rely on this to tolerate missing trailing arguments.
        String val = "";
        try {
            val = args.get(index);
            // The literal text "null" is mapped to Java null, which covers JSON null elements that
            // getString turned into that text. So callers can receive null, "" or a real value.
            val = val.equals("null") ? null : val;

        } catch(IndexOutOfBoundsException ioe){
            // An out-of-range index is only printed and then swallowed. The default empty string
            // is returned in its place.
            ioe.printStackTrace();
        }
        return val;
    }

    /**
     * Reads two characters per byte, high nibble first. For example, "1A3f" gives (1<<4)+10 = 26
     * and (3<<4)+15 = 63, which are 0x1A and 0x3F. Character.digit accepts either letter case.
     * With an odd length the last character is dropped, so "abc" gives one byte.
     */
    private byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int index = i * 2;
            // The high digit is shifted left by 4 and added to the low digit. The sum, at most
            // 255, is narrowed to a signed byte, so 0xFF becomes -1.
            data[i] = (byte) ((Character.digit(s.charAt(index), 16) << 4)
                    + Character.digit(s.charAt(index + 1), 16));
        }
        return data;
    }

    /**
     * Writes each byte as exactly two lowercase hex characters. For example, {0x0A, (byte) 0xFF}
     * gives "0a" followed by "ff", so "0aff". A null array gives null and an empty array gives "".
     */
    private static String bytesToHex(byte[] bytes) {
        if(bytes == null) return null;
        final int len = bytes.length;
        String str = "";
        for (int j = 0; j < len; j++) {
            // Masking with 0xFF turns negative bytes into 0 to 255, so -1 prints as "ff". Values
            // below 16 get a leading "0" because toHexString gives them only one character.
            if ((bytes[j] & 0xFF) < 16) {
                str = str + "0" + java.lang.Integer.toHexString(bytes[j] & 0xFF);
            } else {
                str = str + java.lang.Integer.toHexString(bytes[j] & 0xFF);
            }
        }
        return str;
    }
}
