package com.caldefen.android.vtap.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.vguard.VGException;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vtap.PNSType;
import com.caldefen.android.vtap.VTapInterface;
import com.caldefen.android.vtap.VTapManager;
import com.caldefen.android.vtap.manager.ConfigurationManager;
import com.caldefen.android.vtap.manager.ProvisioningManager;
import com.caldefen.android.vtap.pki.PKIRegistrationTracker;
import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;
import com.caldefen.android.vtap.troubleshoot.VosLogger;
import com.caldefen.android.vtap.utility.BuildConfigUtils;
import com.caldefen.android.vtap.utility.ResultCode;
import com.caldefen.android.vtap.utility.VTapUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求管理类
 */
public class VTapServerRequestHandler implements IRequestConstant {
	/**
	 * Log tag used only by the android.util.Log.d calls in the certificate download paths; the
	 * VosLogger and trace log calls identify the class through CLASS_NAME instead.
	 */
	private static final String TAG = "vtapSDK.V-OS.debug:" + VTapServerRequestHandler.class.getName();
	/**
	 * Result slot for the int-returning requests. The calling thread seeds it with a default code,
	 * the worker thread overwrites it, and the caller reads it after join, which makes the
	 * worker's writes visible to the caller. Because it is one instance field, requests running at
	 * the same time on one handler write to the same slot.
	 */
	private int response = 0;
    /**
     * Static, so every handler instance shares one logger, and each constructor call reassigns it
     * from VosLogger.getInstance.
     */
    private static VosLogger mVosLogger;
	/**
	 * Used for connectivity checks, manager singletons, file and database paths, and passed into
	 * every SecureHttpUrlConnection call.
	 */
	private Context context;
	/**
	 * Written by the getDeviceList worker and returned by that method. It holds either the raw
	 * server body or a numeric code as text, so callers must tell the two apart themselves.
	 */
	private String deviceList = null;
	/**
	 * One connection helper per handler, reused by every request method in this class.
	 */
	private SecureHttpUrlConnection secureHttpUrlConnection;
	/**
	 * Three-slot result returned by pkiMessageDownload. Slot 0 carries a status code, the
	 * plaintext message or a file path, and slots 1 and 2 are filled only for DOCSIGN messages.
	 * The same array object is handed back on every call.
	 */
	private String[] msgResponse = new String[3];
	/**
	 * Decimal text of the customer id, set in the constructor. It stays null when
	 * ConfigurationManager has no VGuard instance, and string concatenation then writes the text
	 * null into every customer= query parameter.
	 */
	private String customerName;
	/**
	 * Identifier from the VGuard instance. It is sent as troubleshooting_id by the firmware calls,
	 * as dfp by sendDeviceInfo and as troubleShootingId by sendTroubleshootingLogs. It is null
	 * under the same condition as customerName.
	 */
	private String troubleShootingId;
    /**
     * First argument of every VosLogger call in this class.
     */
    private static final String CLASS_NAME = "VTapServerRequestHandler";
	/**
	 * 获取设备列表的请求url
	 */
	private static String GET_DEVICE_LIST_PATH = "/devices?";

	/**
	 * 获取固件的请求URL
	 */
	private static String TOKEN_FIRMWARE_PATH = "/firmware?";

	/**
	 * 发送设备信息的请求URL
	 */
	private static String SEND_DEVICE_INFO_PATH = "/device?";

	/**
	 * 发送TroubleShooting日志的请求URL
	 */
	private static String SEND_TROUBLESHOOTING_LOGS_PATH = "/troubleshooting";

	/**
	 * 构造函数，引入上下文
	 */
	public VTapServerRequestHandler(Context ctx) {
		this.context = ctx;
		// getvGuardMgr can return null here. In that case customerName and troubleShootingId are
		// left null by the guard below, and every later request builds its query with the text
		// null.
		VGuard vGuardMgr = ConfigurationManager.getInstance(ctx).getvGuardMgr();
		// A fresh connection helper per handler. It is not shared between instances, unlike the
		// static logger.
		secureHttpUrlConnection = new SecureHttpUrlConnection();
        // Reassigns the shared static logger. A handler built later with another Context replaces
        // the logger that all existing instances use.
        mVosLogger = VosLogger.getInstance(ctx);
		if (vGuardMgr != null) {
			// Integer.toString gives plain decimal text: customer id 1234 becomes the text 1234 in
			// every customer= query parameter and in the customer JSON field of the
			// troubleshooting upload.
			this.customerName = Integer.toString(vGuardMgr.getCustomerId());
			this.troubleShootingId = vGuardMgr.getTroubleshootingId();
		}
	}

	/**
	 * 获取设备列表信息的方法
	 */
	public String getDeviceList() {
		// Default result when no 200 reply arrives. It is also what the caller gets if the join is
		// interrupted before the worker stores a body.
		deviceList = String.valueOf(40303);
		// Offline devices skip the thread entirely and get the text 41012.
		if (VTapUtility.isConnected(context)) {
			try {
				// The network exchange runs on its own thread, yet the join below makes this
				// method block until that thread finishes, so the caller still waits for the whole
				// request.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// The base URL and timeout are read from the VTapManager singleton on each
						// call, so configuration changes apply to the next request without
						// recreating the handler.
						String url = VTapManager.getInstance(context).getVtapServer();
						int timeout = VTapManager.getInstance(context).getVtapTimeout();
						// With customer id 1234 the path is
						// /devices?customer=1234&platform=android. It is appended directly to the
						// base URL, so the base URL must not end with a slash if a double slash is
						// to be avoided.
						String urlPath = GET_DEVICE_LIST_PATH + "customer=" + customerName + "&platform=android";
						VTapTroubleShootHandler.getInstance(context).addTraceLog("getDeviceList Request URL:" + url + urlPath, true);
						mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "getDeviceList - Request URL: " + url + urlPath, true);
						try {
							// GET through the connection helper, passing null in the fourth
							// position and the configured timeout. Only VGException is caught
							// around it.
							Response urlResponse = secureHttpUrlConnection.get_urlconnection(url, urlPath, context, null, timeout);
							int statusCode = urlResponse.responseCode;
							VTapTroubleShootHandler.getInstance(context).addTraceLog("getDeviceList Http Response:" + statusCode, true);
							mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "getDeviceList - Http Response: " + statusCode, true);
							// Only 200 replaces the default. Every other status, including other
							// 2xx codes, keeps 40303.
							switch (statusCode) {
								case 200:
									// new String(byte[]) decodes the body with the platform
									// default charset, which is UTF-8 on Android.
									deviceList = new String(urlResponse.response);
									break;
								default:
									break;
							}
						} catch (VGException e) {
							VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: getDeviceList:" + e.getMessage(), true);
							mVosLogger.addLogError(CLASS_NAME, "Init     ", "getDeviceList - *** VGException: " + e.getMessage(), true);
							// The exception message is compared with the text form of
							// ResultCode.VGUARD_OUT_OF_MEMORY. On a match the text form of
							// VTAP_VGUARD_OUT_OF_MEMORY is returned; any other message keeps the
							// default.
							if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
								deviceList = String.valueOf(ResultCode.VTAP_VGUARD_OUT_OF_MEMORY);
							}
						}
					}
				});
				// start followed at once by join turns the worker into a synchronous call from the
				// caller's point of view.
				t.start();
				t.join();
			} catch (InterruptedException e) {
				// If the caller is interrupted while waiting, the worker may still be running and
				// can write deviceList after this method has already returned the current value.
				VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: getDeviceList:" + e.getMessage(), true);
				mVosLogger.addLogError(CLASS_NAME, "Init     ", "getDeviceList - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
		    // The offline code is set without starting a thread.
		    deviceList = String.valueOf(41012);
		}
		// Returns the field's value at this moment, which is the server body, 40303, 41012 or the
		// out-of-memory code as text.
		return deviceList;
	}

	/**
	 * 获取Token Firmware
	 */
	public int getTokenFirmware(String tokenSerial) {
		// Default result. It remains when the status is not 200, 204, 400 or 423, or when writing
		// the downloaded file fails.
		response = 40604;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A new ProvisioningManager per call. Its getDFPHash result gates the
                        // whole request and goes into the dfp parameter.
                        ProvisioningManager provisioningManager = new ProvisioningManager(context);
                        String dfp = provisioningManager.getDFPHash();
                        // Without a hash no request is made and the result is 40607.
                        if (dfp != null) {
                            // Firmware comes from the provisioning server, not from the vtap
                            // server used by getDeviceList and sendDeviceInfo.
                            String url = VTapManager.getInstance(context).getProvisioningServer();
                            int timeout = VTapManager.getInstance(context).getVtapTimeout();
                            // Path shape: /firmware?customer=C&dfp=H&token=T&troubleshooting_id=I.
                            // The values are concatenated as given, with no URL encoding, unlike
                            // the data parameter in sendDeviceInfo.
                            String urlPath = TOKEN_FIRMWARE_PATH + "customer=" + customerName + "&dfp=" + dfp + "&token=" + tokenSerial + "&troubleshooting_id=" + troubleShootingId;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("getTokenFirmware Request URL:" + url + urlPath, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "getTokenFirmware - Request URL:" + url + urlPath, true);
                            try {
                                // Plain GET with the same timeout source as the other calls. The
                                // reply body is needed only for status 200.
                                Response urlResponse = secureHttpUrlConnection.get_urlconnection(url, urlPath, context, null, timeout);
                                int statusCode = urlResponse.responseCode;
                                VTapTroubleShootHandler.getInstance(context).addTraceLog("getTokenFirmware HTTP Response:" + statusCode, true);
                                mVosLogger.addLogInfo(CLASS_NAME, "Provision", "getTokenFirmware - HTTP Response:" + statusCode, true);
                                // Worked mapping: 204 gives 40605, 400 gives 40606, 423 gives
                                // 40699, and 200 gives 40600 once the body is stored. Any other
                                // status leaves 40604.
                                switch (statusCode) {
                                    case 204:
                                        response = 40605;
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Firmware Not Found or Already Provisioned", true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "Provision", "Firmware Not Found or Already Provisioned", true);
                                        break;
                                    case 400:
                                        response = 40606;
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Invalid Request Parameters. Please contact customer care.", true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "Provision", "Invalid Request Parameters. Please contact customer care.", true);
                                        break;
                                    case 423:
                                        response = 40699;
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Device is under Provision with error code(" + statusCode + ")", true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "Provision", "Device is under Provision with error code(" + statusCode + ")", true);
                                        break;
                                    case 200:
                                        // The firmware body is stored in the app's private files
                                        // directory under the fixed name download.
                                        File downloadFile = new File(context.getFilesDir(), "download");
                                        // Whichever branch runs, the FileOutputStream below
                                        // creates or truncates the file, so the old content is
                                        // replaced by the new body.
                                        if (downloadFile.exists()) {
                                            downloadFile.delete();
                                        } else {
                                            downloadFile.createNewFile();
                                        }
                                        FileOutputStream fos = new FileOutputStream(downloadFile);
                                        // Writes the entire response array in one call. The body
                                        // is held fully in memory by the Response object before
                                        // this point.
                                        fos.write(urlResponse.response);
                                        fos.close();
                                        // Set only after the write and close finish. If either
                                        // throws IOException, the catch below leaves 40604.
                                        response = 40600;
                                        break;
                                    default:
                                        break;
                                }
                            } catch (VGException e) {
                                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: getTokenFirmware:" + e.getMessage(), true);
                                mVosLogger.addLogError(CLASS_NAME, "Provision", "getTokenFirmware - *** VGException: " + e.getMessage(), true);
                                // Same out-of-memory mapping as getDeviceList, but stored as an
                                // int.
                                if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                    response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                                }
                            } catch (IOException e) {
                                // IOException can come from creating or writing the download file.
                                // The result stays 40604.
                                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** IOException: getTokenFirmware:" + e.getMessage(), true);
                                mVosLogger.addLogError(CLASS_NAME, "Provision", "getTokenFirmware - *** IOException: " + e.getMessage(), true);
                            }
                        } else {
                            // No getDFPHash value: the request is skipped and 40607 is returned.
                            response = 40607;
                        }
                    }
                });
                t.start();
                t.join();
            } catch (Exception e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: getTokenFirmware:" + e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "Provision", "getTokenFirmware - *** InterruptedException: " + e.getMessage(), true);
            }
        } else {
            // Offline result. Unlike sendDeviceInfo, the final logging below still runs.
            response = 41012;
        }
        // Final trace runs for the online and offline paths alike and records the code actually
        // returned.
        VTapTroubleShootHandler.getInstance(context).addTraceLog("getTokenFirmware : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Provision", "getTokenFirmware - Response:" + response, true);
        return response;
	}

	/**
	 * 发送固件下载完成
	 */
	public int ackTokenFirmware(String status, String tokenSerial, boolean isHttpPost) {
		// Default 609. Only a 200 or 204 reply raises it to 610.
		response = 609;
		if (VTapUtility.isConnected(context)) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
                        // Acknowledgements go to the same provisioning server as getTokenFirmware.
                        String url = VTapManager.getInstance(context).getProvisioningServer();
						int timeout = VTapManager.getInstance(context).getVtapTimeout();
						ProvisioningManager provisioningManager = new ProvisioningManager(context);
						// getDFPHash is not checked here. A null hash is concatenated as the text
						// null in the dfp parameter.
						String dfp = provisioningManager.getDFPHash();
                        // Same path as getTokenFirmware, with a status parameter placed before
                        // dfp. For status done, the query starts with customer=C&status=done&dfp=.
                        String urlPath = TOKEN_FIRMWARE_PATH + "customer=" + customerName + "&status=" + status + "&dfp=" + dfp + "&token=" + tokenSerial + "&troubleshooting_id=" + troubleShootingId;
						// The log text names the HTTP verb chosen by isHttpPost so traces show
						// which variant ran.
						VTapTroubleShootHandler.getInstance(context).addTraceLog("ackTokenFirmware Http " + (!isHttpPost ? "Delete" : "Post") + " Request URL:" + url + urlPath, true);
						mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "ackTokenFirmware - Http " + (!isHttpPost ? "Delete" : "Post") + " Request URL:" + url + urlPath, true);
						try {
							Response urlResponse = null;
							// isHttpPost false sends DELETE; true sends POST with an empty body
							// typed as application/json. Both carry all data in the query string.
							if (!isHttpPost)
								urlResponse = secureHttpUrlConnection.delete_urlconnection(url, urlPath, context, null, timeout);
							else
								urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", "", context, null, timeout);
							int statusCode = urlResponse.responseCode;
							VTapTroubleShootHandler.getInstance(context).addTraceLog("ackTokenFirmware : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "Provision", "ackTokenFirmware - HTTP Response: " + statusCode, true);
							// 200 and 204 are both accepted, since a DELETE or POST
							// acknowledgement may return no body.
							switch (statusCode) {
								case 200:
								case 204:
									response = 610;
									break;
								default:
									break;
							}
						} catch (VGException e) {
							VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: ackTokenFirmware:" + e.getMessage(), true);
							// This error entry passes false as the last logger argument, where the
							// other calls pass true.
							mVosLogger.addLogError(CLASS_NAME, "Provision", "ackTokenFirmware - *** VGException: " + e.getMessage(), false);
							if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
								response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
							}
						}
					}
				});
				t.start();
				t.join();
			} catch (InterruptedException e) {
				VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: ackTokenFirmware:" + e.getMessage(), true);
				mVosLogger.addLogError(CLASS_NAME, "Provision", "ackTokenFirmware - *** InterruptedException: " + e.getMessage(), true);
			}
		} else {
		    response = 41012;
		}
        VTapTroubleShootHandler.getInstance(context).addTraceLog("ackTokenFirmware : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Provision", "ackTokenFirmware - Response: " + response, true);
		return response;
	}

	/**
	 * 发送固件下载完成
	 */
	public int ackTokenFirmware(String status, String tokenSerial) {
		// The two-argument form always uses the DELETE variant.
		return ackTokenFirmware(status, tokenSerial, false);
	}

	/**
	 * 通过HTTP请求发送设备信息
	 */
	public int sendDeviceInfo(final String deviceInfo, final String listType, final int status) {
		// Default result unless the server answers 200.
		response = 40401;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts empty so that an encoding failure still sends the request, with
                        // an empty data parameter.
                        String encodedData = "";
                        try {
                            // URLEncoder with UTF-8 percent-encodes the payload. For example,
                            // {"a":1} becomes %7B%22a%22%3A1%7D, which keeps braces, quotes and
                            // colons from breaking the query string.
                            encodedData = URLEncoder.encode(deviceInfo, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** UnsupportedEncodingException: sendDeviceInfo:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "Init     ", "sendDeviceInfo - *** UnsupportedEncodingException: " + e.getMessage(), true);
                        }
                        String url = VTapManager.getInstance(context).getVtapServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // The dfp parameter carries troubleShootingId here, not a getDFPHash
                        // result. listing and status come from the arguments, and status is
                        // printed as a decimal int.
                        String urlPath = SEND_DEVICE_INFO_PATH + "customer=" + customerName + "&dfp=" + troubleShootingId + "&listing=" + listType + "&status=" + status + "&data=" + encodedData;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("sendDeviceInfo Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "sendDeviceInfo - Request URL: " + url + urlPath, true);
                        try {
                            // POST with an empty body. The device info travels only in the query
                            // string.
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", "", context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("sendDeviceInfo : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "sendDeviceInfo - HTTP Response:" + statusCode, true);
                            // Only 200 gives 40400. Any other status keeps 40401.
                            switch (statusCode) {
                                case 200:
                                    response = 40400;
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: sendDeviceInfo:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "Init     ", "sendDeviceInfo - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e) {
                mVosLogger.addLogError(CLASS_NAME, "Init     ", "*** InterruptedException: " + e.getMessage(), true);
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: sendDeviceInfo:" + e.getMessage(), true);
            }
		} else {
            // Returns 41012 directly, skipping the final trace and VosLogger lines that the online
            // path writes.
            return 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("SendDeviceInfo : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "SendDeviceInfo - Response: " + response, true);
        return response;
	}

	/**
	 * 发送Troubleshooting日志的HTTP请求方法
	 */
	public int sendTroubleshootingLogs() {
		// Default result. It also stays when either identifier is null or either log database is
		// missing.
		response = 40503;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getVtapServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // The log upload path has no query string. The identifiers travel in the
                        // JSON body instead.
                        String dataPath = SEND_TROUBLESHOOTING_LOGS_PATH;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("sendTroubleshootingLogs Request URL:" + url + dataPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "sendTroubleshootingLogs - Request URL: " + url + dataPath, true);
                        // Both identifiers come from the constructor and are null when no VGuard
                        // instance was available. Then nothing is sent and 40503 stands, with only
                        // the request URL logged.
                        if (customerName != null && troubleShootingId != null) {
                            try {
                                // The body carries customer, troubleShootingId and platform, plus
                                // the two Base64 archives added below.
                                JSONObject troubleShootingInfoJson = new JSONObject();
                                troubleShootingInfoJson.put("customer", customerName);
                                troubleShootingInfoJson.put("troubleShootingId", troubleShootingId);
                                troubleShootingInfoJson.put("platform", "android");
                                // Each call zips one database found by getDatabasePath, reads the
                                // archive into memory and returns it as Base64 text, or null if
                                // the database or archive is missing.
                                String vTapLogFileEncodedStr = addDbFileToJson("vtap");
                                String vGuardLogFileEncodedStr = addDbFileToJson("vguard");
                                // Both logs must be present. If either is null the request is
                                // skipped without a log entry for that decision, and the default
                                // stays.
                                if (vTapLogFileEncodedStr != null && vGuardLogFileEncodedStr != null) {
                                    troubleShootingInfoJson.put("vtapLog", vTapLogFileEncodedStr);
                                    troubleShootingInfoJson.put("vguardLog", vGuardLogFileEncodedStr);
                                    // The whole JSON, including both Base64 archives, is the POST
                                    // body, so the body size grows with the size of the two
                                    // databases.
                                    Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, dataPath, "application/json", troubleShootingInfoJson.toString(), context, null, timeout);
                                    int statusCode = urlResponse.responseCode;
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("sendTroubleshootingLogs : HTTP Response:" + statusCode, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "SendTroubleshootingLogs  HTTP Response: " + statusCode, true);
                                    // Only 200 gives 40502.
                                    switch (statusCode) {
                                        case 200:
                                            response = 40502;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: SendTroubleshootingLogs:" + e.getMessage(), true);
                                mVosLogger.addLogError(CLASS_NAME, "Init     ", "*** SendTroubleshootingLogs JSONException: " + e.getMessage(), true);
                            } catch (IOException e) {
                                // IOException can come from addDbFileToJson reading the archive
                                // file. The result stays 40503.
                                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** IOException: SendTroubleshootingLogs:" + e.getMessage(), true);
                                mVosLogger.addLogError(CLASS_NAME, "Init     ", "*** SendTroubleshootingLogs IOException: " + e.getMessage(), true);
                            } catch (VGException e) {
                                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: SendTroubleshootingLogs:" + e.getMessage(), true);
                                mVosLogger.addLogError(CLASS_NAME, "Init     ", "*** SendTroubleshootingLogs VGException: " + e.getMessage(), true);
                                if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                    response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                                }
                            }
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: SendTroubleshootingLogs:" + e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "Init     ", "*** SendTroubleshootingLogs InterruptedException: " + e.getMessage(), true);
            }
		} else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("SendTroubleshootingLogs : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Init     ", "SendTroubleshootingLogs - Response:" + response, true);
		return response;
	}

	/**
     * 压缩数据库文件并返回其Base64编码，文件不存在时返回null
	 */
	private String addDbFileToJson(String databaseName) throws IOException {
		// getDatabasePath only resolves the name to the app's database directory and does not
		// create the file, hence the exists check.
		File dbFilePath = context.getDatabasePath(databaseName);
		if (dbFilePath.exists()) {
			// Builds <filesDir>/<name>.zip; for vtap that is <filesDir>/vtap.zip. This is the same
			// file that zip() opens through openFileOutput, so the exists check below sees its
			// output.
			String zipFileName = context.getFilesDir().getAbsolutePath() + File.separator + databaseName + ".zip";
			File zipFile = new File(zipFileName);
			// Removing a leftover archive first means that if zip() fails before it opens its
			// output, no archive from an earlier run remains to be read below. zip() logs its own
			// failures and does not rethrow them.
			this.delete(zipFile);
			// zip() is given the bare file name, not zipFileName, because openFileOutput accepts
			// only a name inside the files directory and rejects path separators.
			this.zip(dbFilePath.toString(), databaseName + ".zip");
			VTapTroubleShootHandler.getInstance(context).addTraceLog(databaseName + " db file :" + dbFilePath.toString() + " zipped and created " + zipFileName, true);
			mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "addDbFileToJson -" + databaseName + " db file :" + dbFilePath.toString() + " zipped and created " + zipFileName, true);
			// This is the only way to learn whether zip() produced anything, since it reports no
			// result.
			if (zipFile.exists()) {
				FileInputStream fin = new FileInputStream(zipFile);
				// The array is sized from length() cast to int, so the whole archive is held in
				// memory at once.
				byte[] fileBytes = new byte[(int) zipFile.length()];
				try {
					fin.read(fileBytes);
				} finally {
					// finally closes the stream even when read throws. The IOException still
					// propagates to sendTroubleshootingLogs.
					fin.close();
				}
				// The intermediate archive is deleted once its bytes are in memory, so only the
				// Base64 text outlives this call.
				this.delete(zipFile);
				VTapTroubleShootHandler.getInstance(context).addTraceLog("Deleted intermediate Troubleshooting " + databaseName + " log zip file", true);
				mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "addDbFileToJson - Deleted intermediate Troubleshooting " + databaseName + " log zip file", true);
				// Base64.DEFAULT output contains line breaks. They are kept inside the JSON string
				// value.
				return Base64.encodeToString(fileBytes, Base64.DEFAULT);
			} else {
				VTapTroubleShootHandler.getInstance(context).addTraceLog(databaseName + " zip file dont exist", true);
				mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "addDbFileToJson - " + databaseName + " zip file dont exist", true);
				// Null signals that zip() did not produce an archive. The caller then sends
				// nothing.
				return null;
			}
		} else {
			VTapTroubleShootHandler.getInstance(context).addTraceLog(databaseName + " db file dont exist", true);
			mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "addDbFileToJson - " + databaseName + " zip file dont exist", true);
			// Null when the database file is absent.
			return null;
		}
	}

	/**
	 * 压缩文件的方法
	 */
	private void zip(String inputFilePath, String zipFileName) {
		// Writes a one-entry archive to files/<zipFileName> in private mode, replacing any file
		// already there.
		try {
			FileOutputStream dest = context.openFileOutput(zipFileName, Context.MODE_PRIVATE);
			// Buffered stream under the zip writer. Closing out below also flushes and closes
			// dest.
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			// Copy chunk of 1024 bytes, matching the BufferedInputStream size below.
			byte data[] = new byte[1024];
			FileInputStream fi = new FileInputStream(inputFilePath);
			BufferedInputStream origin = new BufferedInputStream(fi, 1024);
			// The entry name is the text after the last slash: an input ending in /databases/vtap
			// yields an entry named vtap, so the archive holds one top-level file.
			ZipEntry entry = new ZipEntry(inputFilePath.substring(inputFilePath.lastIndexOf("/") + 1));
			out.putNextEntry(entry);
			int count;
			// read returns -1 at end of file. Each pass copies count bytes, so a 2500-byte
			// database is written as 1024, 1024 and 452.
			while ((count = origin.read(data, 0, 1024)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();
			// Closing out finishes the archive by writing the zip central directory. Without that
			// step the file on disk would not be a readable zip.
			out.close();
		} catch (Exception e) {
			// Failures are only logged. Callers see them indirectly, through whether the archive
			// file exists afterwards.
			VTapTroubleShootHandler.getInstance(context).addTraceLog("*** Exception: zip to file :" + e.getMessage(), true);
			mVosLogger.addLogError(CLASS_NAME, "Misc     ", "zip - *** Exception: zip to file: " + e.getMessage(), true);
		}
	}

	/**
	 * 删除Zip文件的方法
	 */
	private void delete(File file) {
		// The exists check avoids calling delete on a missing file. The boolean from delete is
		// ignored.
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 在指定目录下解析文件名，结果不在该目录内时抛出IOException
	 */
	private static File resolveInside(File baseDir, String name) throws IOException {
		// new File(base, name) keeps .. segments as written. Only the canonical comparison below
		// resolves them.
		File file = new File(baseDir, name);
		// The trailing separator makes the prefix test match whole directory names: with base
		// /d/files, the path /d/files2/x fails because it does not start with /d/files/.
		String basePath = baseDir.getCanonicalPath() + File.separator;
		// Worked cases with base /d/files. Name ../x canonicalises to /d/x, lacks the prefix and
		// throws. Name sub/x gives /d/files/sub/x and passes. An empty name or . resolves to
		// /d/files itself, which lacks the trailing separator and also throws. Symbolic links are
		// resolved by getCanonicalPath before the test.
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		// Returns the File as built, not its canonical form. Callers use it only after the check
		// has passed.
		return file;
	}

	/**
	 * 进行推送注册的方法
	 */
    public int pushNotificationRegister(final String appUserId, final String appDeviceId, final String gcmToken, final String tokenSerial, final PNSType pnsType) {
        // Default result unless a 200 reply reports SUCCESS.
        response = 41015;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // PKI calls use getPKIServer as their base URL, separate from the vtap and
                        // provisioning servers.
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Only the customer goes in the query. Every other value is sent in the
                        // JSON body.
                        String urlPath = "/smp/registration/token?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pushNotificationRegister Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - Request URL:" + url + urlPath, true);
                        try {
                            JSONObject pushNotificationRegnJson = new JSONObject();
                            pushNotificationRegnJson.put("ts", tokenSerial);
                            pushNotificationRegnJson.put("userId", appUserId);
                            pushNotificationRegnJson.put("deviceId", appDeviceId);
                            pushNotificationRegnJson.put("pnsToken", gcmToken);
                            // tokenType is added only when a PNSType was given, using its toString
                            // form.
                            if (pnsType != null) {
                                pushNotificationRegnJson.put("tokenType", pnsType.toString());
                            }
                            pushNotificationRegnJson.put("platform", "android");
                            // Extra data configured for PUSH_NOTIFICATION_REGISTER is forwarded
                            // only when non-empty. TextUtils.isEmpty treats null and the empty
                            // string alike.
                            String additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.PUSH_NOTIFICATION_REGISTER);
                            if (!TextUtils.isEmpty(additionalData))
                                pushNotificationRegnJson.put("additionalData", additionalData);
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pushNotificationRegister Request json:" + pushNotificationRegnJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - Request json:" + pushNotificationRegnJson.toString(), true);
                            // The request JSON is logged in full above before being posted.
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pushNotificationRegnJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pushNotificationRegister : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - HTTP Response:" + statusCode, true);
                            // A 200 status alone is not success. The JSON body must also report
                            // status SUCCESS, in any letter case, to give 41014.
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    // getString throws JSONException when status, code or
                                    // description is missing. That skips the SUCCESS check and
                                    // keeps 41015.
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pushNotificationRegister : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - status: " + status + " | code: " + code + " | description: " + description, true);
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        response = 41014;
                                    }
                                    break;
                                // 409 only logs the body. The result stays at the default.
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pushNotificationRegister : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - sServerResponse: " + sServerResponse, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pushNotificationRegister:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pushNotificationRegister:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - *** JSONException: " + e.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pushNotificationRegister:" + e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - *** InterruptedException: " + e.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pushNotificationRegister : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pushNotificationRegister - Response:" + response, true);
		return response;
	}

	/**
     * SMP反注册的方法
	 */
    public int smpDeRegister(final String appUserId, final String appDeviceId, final String tokenSerial) {
        // 41017 stays unless a 200 reply reports SUCCESS, which gives 41016.
        response = 41017;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // The de-register endpoint takes the same identifiers as registration,
                        // without the token or type fields.
                        String urlPath = "/smp/registration/de-register?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("smpDeRegister Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "smpDeRegister - Request URL: " + url + urlPath, true);
                        try {
                            JSONObject smpDeRegnJson = new JSONObject();
                            smpDeRegnJson.put("ts", tokenSerial);
                            smpDeRegnJson.put("userId", appUserId);
                            smpDeRegnJson.put("deviceId", appDeviceId);
                            smpDeRegnJson.put("platform", "android");
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("smpDeRegister Request json:" + smpDeRegnJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "smpDeRegister - Request json: " + smpDeRegnJson.toString(), true);

                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", smpDeRegnJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("smpDeRegister : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "smpDeRegister - HTTP Response: " + statusCode, true);
                            // Same status handling as pushNotificationRegister: 200 with SUCCESS
                            // succeeds, and 409 and others keep the default.
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("smpDeRegister : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "smpDeRegister - status:" + status + " | code:" + code + " | description:" + description, true);
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        response = 41016;
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("smpDeRegister : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "smpDeRegister - sServerResponse:" + sServerResponse, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: smpDeRegister:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "smpDeRegister - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: smpDeRegister:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "smpDeRegister - *** JSONException: " + e.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: smpDeRegister:" + e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "smpDeRegister - *** InterruptedException: " + e.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("smpDeRegister : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "smpDeRegister - Response: " + response, true);
		return response;
	}

	/**
     * ASP反注册
	 */
	public int aspDeRegister(final String appUserId, final String appDeviceId, final String certattr, final String tokenSerial) {
		// Same default as smpDeRegister. This method has no offline branch, so with no connection
		// it returns 41017 rather than the 41012 most methods give, and it still writes the final
		// log lines.
		response = 41017;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // ASP de-registration posts to its own endpoint and adds certId to the
                        // body.
                        String urlPath = "/asp/registration/de-register?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("aspDeRegister Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "aspDeRegister - Request URL: " + url + urlPath, true);
                        try {
                            JSONObject aspDeRegnJson = new JSONObject();
                            aspDeRegnJson.put("ts", tokenSerial);
                            aspDeRegnJson.put("userId", appUserId);
                            aspDeRegnJson.put("deviceId", appDeviceId);
                            // The certattr argument is sent under the key certId.
                            aspDeRegnJson.put("certId", certattr);
                            aspDeRegnJson.put("platform", "android");
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("aspDeRegister Request json:" + aspDeRegnJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "aspDeRegister - Request json:" + aspDeRegnJson.toString(), true);

                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", aspDeRegnJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("aspDeRegister : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "aspDeRegister - HTTP Response: " + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("aspDeRegister : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "aspDeRegister - status:" + status + " | code:" + code + " | description:" + description, true);
                                    // SUCCESS gives 41016, the same success code as smpDeRegister.
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        response = 41016;
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("aspDeRegister : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "aspDeRegister - sServerResponse:" + sServerResponse, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: aspDeRegister:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "aspDeRegister - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: aspDeRegister:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "aspDeRegister - *** JSONException: " + e.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: aspDeRegister:" + e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "aspDeRegister - *** InterruptedException: " + e.getMessage(), true);
            }
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("aspDeRegister : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "aspDeRegister - Response:" + response, true);
		return response;
	}

	/**
	 * 发送CSR的方法
	 */
	public int pkiFunctionSendCsr(final int pkiFunctionId, final String appUserId, final String appDeviceId, String csr, String signature, String preGenCertChain, final String tokenSerial) {
		// Default result unless a 200 reply reports SUCCESS.
		response = 41101;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Asynchronous CSR endpoint. The reply carries only a status, and any
                        // certificate is fetched later, for example through pkiCertDownload.
                        String urlPath = "/asp/csr/sign?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsr Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - Request URL:" + url + urlPath, true);
                        try {
                            JSONObject pkiFunctionSendCsrJson = new JSONObject();
                            pkiFunctionSendCsrJson.put("ts", tokenSerial);
                            pkiFunctionSendCsrJson.put("userId", appUserId);
                            pkiFunctionSendCsrJson.put("deviceId", appDeviceId);
                            // pkiFunctionId selects the type: 0 gives ASP, 1 gives SMP and 2 gives
                            // ASP-DOC. Any other value leaves the type key out of the body.
                            if(pkiFunctionId == 0){
                                pkiFunctionSendCsrJson.put("type", "ASP");
                            } else if (pkiFunctionId == 2) {
                                pkiFunctionSendCsrJson.put("type", "ASP-DOC");
                            } else if (pkiFunctionId == 1) {
                                pkiFunctionSendCsrJson.put("type", "SMP");
                            }
                            // csr, signature and preGenCertChain are placed in the body as given.
                            pkiFunctionSendCsrJson.put("csr", csr);
                            pkiFunctionSendCsrJson.put("signature", signature);
                            pkiFunctionSendCsrJson.put("preGenCertChain", preGenCertChain);
                            // The application id from BuildConfigUtils is sent as appBundleId.
                            pkiFunctionSendCsrJson.put("appBundleId", BuildConfigUtils.getApplicationID(context));
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsr Request json:" + pkiFunctionSendCsrJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - Request json: " + pkiFunctionSendCsrJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiFunctionSendCsrJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsr : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - HTTP Response:" + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsr : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - status:" + status + " | code:" + code + " | description:" + description, true);
                                    // Success only records 41100. Unlike the sync variant, no
                                    // certificate is stored here.
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        response = 41100;
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsr : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - sServerResponse: " + sServerResponse, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiFunctionSendCsr:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - *** JSONException: " + e.getMessage(), true);
                        } catch (VGException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiFunctionSendCsr:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - *** VGException: " + e1.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e1.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiFunctionSendCsr:" + e.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - *** InterruptedException: " + e.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsr : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsr - Response: " + response, true);
        return response;
	}

	/**
	 * 下载证书的方法
	 */
	public int pkiCertDownload(final int pkiFunctionId, final String appUserId, final String appDeviceId, final String messageId, final String messageType, final String tokenSerial) {
		// Default result unless a SUCCESS reply is received and its certificate is stored.
		response = 41113;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Certificates here are fetched through the same /smp/download/message
                        // endpoint as pkiMessageDownload, selected by messageId and messageType.
                        String urlPath = "/smp/download/message?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - Request URL: " + url + urlPath, true);
                        try {
                            JSONObject pkiCertJson = new JSONObject();
                            pkiCertJson.put("messageId", messageId);
                            pkiCertJson.put("ts", tokenSerial);
                            pkiCertJson.put("userId", appUserId);
                            pkiCertJson.put("deviceId", appDeviceId);
                            pkiCertJson.put("messageType", messageType);
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload Request json:" + pkiCertJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - Request json: " + pkiCertJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiCertJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - HTTP Response:" + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    String jsonResponseStr = new String(urlResponse.response);
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : JSON Response:" + jsonResponseStr, true);
                                    JSONObject jsonResponse = new JSONObject(jsonResponseStr);
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - status: " + status + " | code: " + code + " | description: " + description, true);
                                    // data is read and Base64-decoded before the status check, so
                                    // a reply without a data key ends in JSONException whatever
                                    // its status.
                                    String data = jsonResponse.getString("data");
                                    // The decoded bytes are parsed as JSON carrying certId, type
                                    // and certificate.
                                    data = new String(Base64.decode(data, Base64.DEFAULT));
                                    Log.d(TAG, " data:" + data);
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        JSONObject jsonData = new JSONObject(data);
                                        String storedCertId = jsonData.getString("certId");
                                        String storedType = jsonData.getString("type");
                                        String certificateData = jsonData.getString("certificate");
                                        Log.d(TAG, " certificate:" + certificateData);
                                        String fileName = storedCertId;
                                        // The certificate file is named by certId inside
                                        // files/<tokenSerial>/. resolveInside throws IOException
                                        // when certId would place it outside that directory, for
                                        // example ../x.
                                        File certFile = resolveInside(new File(context.getFilesDir() + "/" + tokenSerial + "/"), fileName);
                                        // That directory must already exist: createNewFile and
                                        // FileOutputStream throw IOException otherwise, which is
                                        // caught below and keeps the default.
                                        if (certFile.exists()) {
                                            certFile.delete();
                                        } else {
                                            certFile.createNewFile();
                                        }
                                        // Whichever branch ran above, this stream creates or
                                        // truncates the file, so the new certificate replaces any
                                        // earlier one.
                                        FileOutputStream fos = new FileOutputStream(certFile);
                                        // getBytes uses the platform default charset, UTF-8 on
                                        // Android, matching the String built from the decoded
                                        // data.
                                        fos.write(certificateData.getBytes());
                                        fos.close();
                                        SecurePreferences preference = new SecurePreferences(context);
                                        // The cert id is stored only when pkiFunctionId and the
                                        // returned type agree. For example, id 0 with type ASP
                                        // stores it under <tokenSerial>_authCertId, while a
                                        // mismatch writes no preference.
                                        if ((pkiFunctionId == 0) && "ASP".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_authCertId", storedCertId);
                                        } else if ((pkiFunctionId == 2) && "ASP-DOC".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_docSignCertId", storedCertId);
                                        } else if ((pkiFunctionId == 1) && "SMP".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_vMessageCertId", storedCertId);
                                        }
                                        // 41112 is set once the file is written, whether or not a
                                        // preference key matched.
                                        response = 41112;
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - sServerResponse: " + sServerResponse, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiCertDownload:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownload - *** VGException:" + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiCertDownload:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownload - *** JSONException:" + e1.getMessage(), true);
                        } catch (IOException e2) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** IOException: pkiCertDownload:" + e2.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownload - *** IOException:" + e2.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiCertDownload:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownload - *** InterruptedException:" + e2.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - Response:" + response, true);
		return response;
	}

	/**
	 * 进行认证的应答方法
	 */
	public int pkiFunctionAuthResponse(final String tokenSerial, final String appUserId, final String appDeviceId, final String signature, final boolean authConfirmation, final String messageId) {
		// The default depends on the decision: a rejection (authConfirmation false) starts at
		// 41161, an approval at 41103.
		if (!authConfirmation) {
			response = 41161;
		} else {
			response = 41103;
		}
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Authentication replies go to their own endpoint. Unlike the other PKI
                        // bodies, this one also includes the decision and a signature version.
                        String urlPath = "/asp/authentication/authresponse?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionAuthResponse Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - Request URL: " + url + urlPath, true);
                        try {
                            JSONObject pkiAuthJson = new JSONObject();
                            pkiAuthJson.put("ts", tokenSerial);
                            pkiAuthJson.put("userId", appUserId);
                            pkiAuthJson.put("deviceId", appDeviceId);
                            pkiAuthJson.put("signature", signature);
                            // The decision is sent as a JSON boolean, not as text.
                            pkiAuthJson.put("authConfirmation", authConfirmation);
                            pkiAuthJson.put("messageId", messageId);
                            // The signature version is fixed at 2.0 in every request.
                            pkiAuthJson.put("signatureVer", "2.0");
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionAuthResponse Request json:" + pkiAuthJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - Request json: " + pkiAuthJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiAuthJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionAuthResponse : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - HTTP Response:" + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionAuthResponse : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - status:" + status + " | code:" + code + " | description:" + description, true);
                                    // SUCCESS gives 41160 for a rejection and 41102 for an
                                    // approval.
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        if (!authConfirmation) {
                                            response = 41160;
                                        } else {
                                            response = 41102;
                                        }
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionAuthResponse : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - sServerResponse: " + sServerResponse, true);
                                    }
                                    // For a rejection, 409 re-asserts 41161. For an approval the
                                    // default 41103 already stands.
                                    if (!authConfirmation) {
                                        response = 41161;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiFunctionAuthResponse:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                            // This runs after the out-of-memory mapping, so for a rejection 41161
                            // overrides it: authConfirmation false with the out-of-memory message
                            // still returns 41161.
                            if (!authConfirmation) {
                                response = 41161;
                            }
                        } catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiFunctionAuthResponse:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - *** JSONException: " + e1.getMessage(), true);
                            // A rejection with a malformed reply also resolves to 41161.
                            if (!authConfirmation) {
                                response = 41161;
                            }
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiFunctionAuthResponse:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - *** InterruptedException: " + e2.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionAuthResponse : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionAuthResponse - Response:" + response, true);
		return response;
	}

	/**
     * 发送文档签名应答的方法
	 */
    public int pkiFunctionDocSignResponse(final String tokenSerial, final String appUserId, final String appDeviceId, final String messageId, final boolean authConfirmation, final String signature) {
        // Default result unless a 200 reply reports SUCCESS. The parameter order differs from
        // pkiFunctionAuthResponse: messageId comes before authConfirmation, and signature is last.
        response = 41107;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Document-sign replies use their own endpoint and carry no signature
                        // version.
                        String urlPath = "/asp/doc/sign-resp?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionDocSignResponse Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse Request URL:" + url + urlPath, true);
                        try {
                            JSONObject pkiDocSignJson = new JSONObject();
                            pkiDocSignJson.put("ts", tokenSerial);
                            pkiDocSignJson.put("userId", appUserId);
                            pkiDocSignJson.put("deviceId", appDeviceId);
                            pkiDocSignJson.put("signature", signature);
                            // The authConfirmation argument is sent under the key
                            // signConfirmation.
                            pkiDocSignJson.put("signConfirmation", authConfirmation);
                            pkiDocSignJson.put("messageId", messageId);
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionDocSignResponse Request json:" + pkiDocSignJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - Request json:" + pkiDocSignJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiDocSignJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionDocSignResponse - HTTP Response: " + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - HTTP Response:" + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionDocSignResponse : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - status:" + status + " | code:" + code + " | description:" + description, true);
                                    // SUCCESS gives 41106. A 409 or other status keeps 41107.
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        response = 41106;
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionDocSignResponse : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - sServerResponse: " + sServerResponse, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiFunctionDocSignResponse:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiFunctionDocSignResponse:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - *** JSONException: " + e1.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiFunctionDocSignResponse:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - *** InterruptedException: " + e2.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionDocSignResponse : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionDocSignResponse - Response:" + response, true);
        return response;
	}

	/**
     * 下载消息的方法
	 */
    public String[] pkiMessageDownload(final String tokenSerial, final String appUserId, final String appDeviceId, final String messageId, final String messageType, final String messageFlag) {
        // Only slot 0 is reset. Slots 1 and 2 are written only on the DOCSIGN path, so on other
        // paths they keep whatever an earlier call on this handler stored.
        msgResponse[0] = "41111";
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Same endpoint as pkiCertDownload. Here the decoded data is returned to
                        // the caller or written as a document instead of being stored as a
                        // certificate.
                        String urlPath = "/smp/download/message?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload Request URL:" + url + urlPath, true);
                        try {
                            JSONObject messageDownloadJson = new JSONObject();
                            messageDownloadJson.put("ts", tokenSerial);
                            messageDownloadJson.put("userId", appUserId);
                            messageDownloadJson.put("deviceId", appDeviceId);
                            messageDownloadJson.put("messageId", messageId);
                            messageDownloadJson.put("messageType", messageType);
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload Request json:" + messageDownloadJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - Request json:" + messageDownloadJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", messageDownloadJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - HTTP Response:" + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - status: " + status + " | code: " + code + " | description: " + description, true);
                                    String data = jsonResponse.getString("data");
                                    // data is Base64-decoded once here for the decrypt path. The
                                    // else branch decodes the same text again to build plain text.
                                    byte[] dataByte = Base64.decode(data, Base64.DEFAULT);
                                    // With messageFlag equal to 1, the decoded bytes go through
                                    // ConfigurationManager.pkiVMessageDecrypt. Any other flag
                                    // treats the decoded bytes as UTF-8 text.
                                    if ("1".equalsIgnoreCase(messageFlag)) {
                                        data = ConfigurationManager.getInstance(context).pkiVMessageDecrypt(dataByte);
                                    } else {
                                        byte[] plainText = Base64.decode(data, Base64.DEFAULT);
                                        data = new String(plainText);
                                    }
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload : JSON Response:" + jsonResponse.toString(), true);
                                    // A non-SUCCESS status or a null result from decryption leaves
                                    // slot 0 at 41111.
                                    if ("SUCCESS".equalsIgnoreCase(status) && data != null) {
                                        // Message ids starting with DOCSIGN carry a JSON document
                                        // with file in Base64, fileFormat and dataToBeSigned.
                                        if (messageId.startsWith("DOCSIGN")) {
                                            JSONObject jsonData = new JSONObject(data);
                                            String fileData = jsonData.getString("file");
                                            // fileFormat is lower-cased and becomes the file
                                            // extension: PDF gives docSign.pdf in the files
                                            // directory, and resolveInside rejects formats whose
                                            // resulting name leaves that directory.
                                            String fileFormat = jsonData.getString("fileFormat").toLowerCase();
                                            String hashData = jsonData.getString("dataToBeSigned");
                                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload : fileFormat:" + fileFormat, true);
                                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - fileFormat:" + fileFormat, true);
                                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload : dataToBeSigned:" + hashData, true);
                                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - dataToBeSigned:" + hashData, true);
                                            String fileName = "docSign." + fileFormat;
                                            File docSignFile = resolveInside(context.getFilesDir(), fileName);
                                            // Either branch is followed by a FileOutputStream that
                                            // creates or truncates the file, so an earlier
                                            // document is replaced.
                                            if (docSignFile.exists()) {
                                                docSignFile.delete();
                                            } else {
                                                docSignFile.createNewFile();
                                            }
                                            // Logs the length of the whole HTTP body, not of the
                                            // decoded document.
                                            VTapTroubleShootHandler.getInstance(context).addTraceLog("response body len:" + urlResponse.response.length, true);
                                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - response body len: " + urlResponse.response.length, true);
                                            FileOutputStream fos = new FileOutputStream(docSignFile);
                                            // The document bytes are the Base64-decoded file
                                            // field, written as is.
                                            byte[] byteData = Base64.decode(fileData, Base64.DEFAULT);
                                            fos.write(byteData);
                                            fos.close();
                                            // Slot 0 becomes the absolute path of the written
                                            // file, so callers tell this case apart from a status
                                            // code by its content.
                                            msgResponse[0] = docSignFile.getAbsolutePath();
                                            msgResponse[1] = fileFormat;
                                            msgResponse[2] = hashData;
                                        } else {
                                            // Non-DOCSIGN messages return the plaintext itself in
                                            // slot 0.
                                            msgResponse[0] = data;
                                        }
                                        // Each case returns from run instead of breaking, which
                                        // ends the worker; the caller continues after join.
                                        return;
                                    }
                                    return;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - sServerResponse:" + sServerResponse, true);
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiMessageDownload:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                // Out-of-memory maps to the literal text 41132 here, not to a
                                // ResultCode constant as in the int-returning methods.
                                msgResponse[0] = "41132";
                            }
                        } catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiMessageDownload:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - *** JSONException: " + e1.getMessage(), true);
                        } catch (IOException e2) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** IOException: pkiMessageDownload:" + e2.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - *** IOException: " + e2.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiMessageDownload:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiMessageDownload - *** InterruptedException: " + e2.getMessage(), true);
            }
            // The final log lines run only on the online path.
            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiMessageDownload : Response:" + msgResponse[0], true);
            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiMessageDownload -Response:" + msgResponse[0], true);
            return msgResponse;
        } else {
            // Offline: slot 0 becomes 41012, and the method returns without the final log lines.
            msgResponse[0] = "41012";
            return msgResponse;
        }
	}

	/**
     * 向服务器反馈
	 */
	public int pkiSendAck(final String tokenSerial, final String appUserId, final String appDeviceId, final String messageId, final String ackType, final boolean ack) {
		// Default result unless a 200 reply reports SUCCESS.
		response = 41127;
		if (VTapUtility.isConnected(context)) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
                        String url = VTapManager.getInstance(context).getPKIServer();
						int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Acknowledgements post to /smp/ack/read. ackType and ack are sent as
                        // given.
                        String urlPath = "/smp/ack/read?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendAck Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendAck - Request URL:" + url + urlPath, true);
						try {
                            JSONObject pkiSendAckJson = new JSONObject();
                            pkiSendAckJson.put("ts", tokenSerial);
                            pkiSendAckJson.put("userId", appUserId);
                            pkiSendAckJson.put("deviceId", appDeviceId);
							pkiSendAckJson.put("messageId", messageId);
                            pkiSendAckJson.put("ackType", ackType);
                            pkiSendAckJson.put("ack", ack);

                            // Extra data is looked up only for READ_MSG acks. equals is called on
                            // ackType itself, so ackType must not be null.
                            String additionalData = "";
                            if (ackType.equals("READ_MSG")) {
                                // The configured MESSAGE_TYPE chooses which configured extra-data
                                // entry is attached: MESSAGE_TYPE SMP_MSG sends the value stored
                                // for MESSAGE_TYPE_SMP_MSG. A null or unlisted type sends nothing
                                // extra.
                                String messageType = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE);
                                if (messageType != null) {
                                    if (messageType.equals("ASP_CERT")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_CERT);
                                    } else if (messageType.equals("SMP_CERT")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_CERT);
                                    } else if (messageType.equals("ASP_DOC_CERT")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_DOC_CERT);
                                    } else if (messageType.equals("AUTH")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_AUTH);
                                    } else if (messageType.equals("DOCSIGN")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_DOC_SIGN);
                                    } else if (messageType.equals("ASP_CERT_RENEW")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_CERT_RENEW);
                                    } else if (messageType.equals("ASP_CERT_EXPIRED")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_CERT_EXPIRED);
                                    } else if (messageType.equals("SMP_CERT_RENEW")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_CERT_RENEW);
                                    } else if (messageType.equals("SMP_CERT_EXPIRED")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_CERT_EXPIRED);
                                    } else if (messageType.equals("ASP_DOC_CERT_RENEW")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_DOC_CERT_RENEW);
                                    } else if (messageType.equals("ASP_DOC_CERT_EXPIRED")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_DOC_CERT_EXPIRED);
                                    } else if (messageType.equals("SMP_MSG")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_MSG);
                                    }
                                    // Added only when the chosen entry is non-empty.
                                    if (!TextUtils.isEmpty(additionalData))
                                        pkiSendAckJson.put("additionalData", additionalData);
                                }
                            }
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendAck Request json:" + pkiSendAckJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendAck - Request json: " + pkiSendAckJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiSendAckJson.toString(), context, null, timeout);
							int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendAck : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendAck - HTTP Response:" + statusCode, true);
							switch (statusCode) {
								case 200:
									String jsonResponseStr = new String(urlResponse.response);
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendAck : JSON Response:" + jsonResponseStr, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendAck - JSON Response:" + jsonResponseStr, true);
									JSONObject jsonResponse = new JSONObject(jsonResponseStr);
									String status = jsonResponse.getString("status");
									String code = jsonResponse.getString("code");
									String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendAck : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendAck - status:" + status + " | code:" + code + " | description:" + description, true);
									// SUCCESS gives 41126.
									if ("SUCCESS".equalsIgnoreCase(status)) {
										response = 41126;
									}
									break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendAck : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendAck - sServerResponse:" + sServerResponse, true);
                                    }
                                    break;
								default:
									break;
							}
						} catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiSendAck:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiSendAck - *** VGException:" + e.getMessage(), true);
							if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
								response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
							}
						} catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiSendAck:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiSendAck - *** JSONException:" + e1.getMessage(), true);
						}
					}
				});
				t.start();
				t.join();
			} catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiSendAck:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiSendAck - *** InterruptedException:" + e2.getMessage(), true);
			}
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendAck : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendAck - Response: " + response, true);
		return response;
	}

    /**
     * 同步发送CSR的方法
     */
    public int pkiFunctionSendCsrSync(final int pkiFunctionId, final String appUserId, final String appDeviceId, String csr, String signature, String preGenCertChain, final String tokenSerial) {
        // Default result unless a SUCCESS reply delivers a certificate that is then stored.
        response = 41101;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Preferences are opened before the request so the certificate id can be
                        // stored in the same pass.
                        SecurePreferences preference = new SecurePreferences(context);
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Synchronous CSR endpoint. A SUCCESS reply already carries the signed
                        // certificate.
                        String urlPath = "/asp/csr/sync-sign?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - Request URL: " + url + urlPath, true);
                        try {
                            JSONObject pkiFunctionSendCsrJson = new JSONObject();
                            pkiFunctionSendCsrJson.put("ts", tokenSerial);
                            pkiFunctionSendCsrJson.put("userId", appUserId);
                            pkiFunctionSendCsrJson.put("deviceId", appDeviceId);
                            // Same id-to-type mapping as pkiFunctionSendCsr: 0 ASP, 1 SMP, 2
                            // ASP-DOC, anything else omits type.
                            if(pkiFunctionId == 0){
                                pkiFunctionSendCsrJson.put("type", "ASP");
                            } else if (pkiFunctionId == 2) {
                                pkiFunctionSendCsrJson.put("type", "ASP-DOC");
                            } else if (pkiFunctionId == 1) {
                                pkiFunctionSendCsrJson.put("type", "SMP");
                            }
                            pkiFunctionSendCsrJson.put("csr", csr);
                            pkiFunctionSendCsrJson.put("signature", signature);
                            pkiFunctionSendCsrJson.put("preGenCertChain", preGenCertChain);
                            pkiFunctionSendCsrJson.put("appBundleId", BuildConfigUtils.getApplicationID(context));
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync Request json:" + pkiFunctionSendCsrJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - Request json: " + pkiFunctionSendCsrJson.toString(), true);

                            PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
                            // The download-sync flag for this token and function id is set before
                            // the POST, so it stays set even if the request fails or throws.
                            // pkiCertDownloadSync and pkiSendCertActivationStatus are the methods
                            // here that remove it.
                            pkiRegistrationTracker.setDownloadSync(tokenSerial, pkiFunctionId);
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync Add called sync csr flags:" + pkiFunctionId, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - Add called sync csr flags: " + pkiFunctionId, true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiFunctionSendCsrJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - HTTP Response: " + statusCode, true);
                            // Fixed debug text, written whatever the status was.
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync : debug download sync:false", true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - bug download sync: false", true);
                            switch (statusCode) {
                                case 200:
                                    byte[] bServerResponse = urlResponse.response;
                                    JSONObject jsonResponse = new JSONObject(new String(bServerResponse));
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - status: " + status + " | code: " + code + " | description: " + description, true);
                                    // As in pkiCertDownload, data is required and decoded before
                                    // the status check.
                                    String data = jsonResponse.getString("data");
                                    data = new String(Base64.decode(data, Base64.DEFAULT));
                                    Log.d(TAG, " data:" + data);
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        JSONObject jsonData = new JSONObject(data);
                                        String storedCertId = jsonData.getString("certId");
                                        String storedType = jsonData.getString("type");
                                        String certificateData = jsonData.getString("certificate");
                                        Log.d(TAG, " certificate:" + certificateData);
                                        String fileName = storedCertId;
                                        // The certificate file goes to
                                        // files/<tokenSerial>/<certId>, with the same directory
                                        // precondition and containment check as pkiCertDownload.
                                        File certFile = resolveInside(new File(context.getFilesDir() + "/" + tokenSerial + "/"), fileName);
                                        if (certFile.exists()) {
                                            certFile.delete();
                                        } else {
                                            certFile.createNewFile();
                                        }
                                        FileOutputStream fos = new FileOutputStream(certFile);
                                        fos.write(certificateData.getBytes());
                                        fos.close();
                                        // The same pkiFunctionId and type agreement decides the
                                        // preference key: 0 with ASP, 2 with ASP-DOC, 1 with SMP.
                                        if ((pkiFunctionId == 0) && "ASP".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_authCertId", storedCertId);
                                        } else if ((pkiFunctionId == 2) && "ASP-DOC".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_docSignCertId", storedCertId);
                                        } else if ((pkiFunctionId == 1) && "SMP".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_vMessageCertId", storedCertId);
                                        }
                                        // 41100 is set after the file is written, whether or not a
                                        // preference key matched.
                                        response = 41100;
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync -  sServerResponse: " + sServerResponse, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiFunctionSendCsrSync:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - *** JSONException: " + e.getMessage(), true);
                        } catch (VGException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiFunctionSendCsrSync:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - *** VGException: " + e1.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e1.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (IOException e2) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** IOException: pkiFunctionSendCsrSync:" + e2.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - *** IOException: " + e2.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiFunctionSendCsrSync:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - *** InterruptedException: " + e2.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync : Response:" + response, true);
        mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiFunctionSendCsrSync - Response:" + response, true);
        return response;
    }

    /**
     * 同步方式下载证书信息的方法
     */
    public int pkiCertDownloadSync(final String tokenSerial, final int pkiFunctionId, final String appUserId, final String appDeviceId) {
        // Default result. The token serial is the first parameter here, unlike pkiCertDownload.
        response = 41113;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String type = "";
                        SecurePreferences preference = new SecurePreferences(context);
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // This endpoint selects the certificate by type instead of by message id.
                        String urlPath = "/asp/download/certificate?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - Request URL:" + url + urlPath, true);

                        // Type names here use the _CERT form: 0 gives ASP_CERT, 1 SMP_CERT and 2
                        // ASP_DOC_CERT. Any other id sends an empty type string.
                        switch (pkiFunctionId) {
                            case 0:
                                type = "ASP_CERT";
                                break;
                            case 1:
                                type = "SMP_CERT";
                                break;
                            case 2:
                                type = "ASP_DOC_CERT";
                                break;
                        }
                        try {
                            JSONObject pkiCertJson = new JSONObject();
                            pkiCertJson.put("ts", tokenSerial);
                            pkiCertJson.put("userId", appUserId);
                            pkiCertJson.put("deviceId", appDeviceId);
                            pkiCertJson.put("type", type);
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload Request json:" + pkiCertJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - Request json: " + pkiCertJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiCertJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownloadSync - HTTP Response:" + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    String jsonResponseStr = new String(urlResponse.response);
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : JSON Response:" + jsonResponseStr, true);
                                    JSONObject jsonResponse = new JSONObject(jsonResponseStr);
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - status: " + status + " | code: " + code + " | description: " + description, true);
                                    // data is required before the status check, as in the other
                                    // certificate downloads.
                                    String data = jsonResponse.getString("data");
                                    data = new String(Base64.decode(data, Base64.DEFAULT));
                                    Log.d(TAG, " data:" + data);
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        JSONObject jsonData = new JSONObject(data);
                                        String storedCertId = jsonData.getString("certId");
                                        String storedType = jsonData.getString("type");
                                        String certificateData = jsonData.getString("certificate");
                                        Log.d(TAG, " certificate:" + certificateData);
                                        String fileName = storedCertId;
                                        // Same file placement and containment check as
                                        // pkiCertDownload.
                                        File certFile = resolveInside(new File(context.getFilesDir() + "/" + tokenSerial + "/"), fileName);
                                        if (certFile.exists()) {
                                            certFile.delete();
                                        } else {
                                            certFile.createNewFile();
                                        }
                                        FileOutputStream fos = new FileOutputStream(certFile);
                                        fos.write(certificateData.getBytes());
                                        fos.close();
                                        if ((pkiFunctionId == 0) && "ASP".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_authCertId", storedCertId);
                                        } else if ((pkiFunctionId == 2) && "ASP-DOC".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_docSignCertId", storedCertId);
                                        } else if ((pkiFunctionId == 1) && "SMP".equalsIgnoreCase(storedType)) {
                                            preference.put(tokenSerial + "_vMessageCertId", storedCertId);
                                        }
                                        response = 41112;
                                        // Success returns early, leaving the download-sync flag
                                        // set by pkiFunctionSendCsrSync in place.
                                        return;
                                    }
                                    // A 200 reply without SUCCESS clears the flag for this token
                                    // and function id.
                                    PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
                                    pkiRegistrationTracker.removeDownloadSync(tokenSerial, pkiFunctionId);
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiFunctionSendCsrSync Remove called sync csr flags: " + pkiFunctionId, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - pkiFunctionSendCsrSync Remove called sync csr flags: " + pkiFunctionId, true);
                                    return;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownload - sServerResponse: " + sServerResponse, true);
                                        // 409 clears the flag only when the body is non-null.
                                        // Other statuses leave it set.
                                        PKIRegistrationTracker pkiRegistrationTracker2 = new PKIRegistrationTracker(context);
                                        pkiRegistrationTracker2.removeDownloadSync(tokenSerial, pkiFunctionId);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Remove called sync csr flags:" + pkiFunctionId, true);
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiCertDownload:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownloadSync - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiCertDownload:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownloadSync - *** JSONException: " + e1.getMessage(), true);
                        } catch (IOException e2) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** IOException: pkiCertDownload:" + e2.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownloadSync - *** IOException: " + e2.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiCertDownload:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiCertDownloadSync - *** InterruptedException: " + e2.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiCertDownload : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiCertDownloadSync - pkiCertDownload : Response:" + response, true);
        return response;
    }

    /**
     * 发送证书激活状态的方法
     */
    public int pkiSendCertActivationStatus(final String tokenSerial, final int pkiFunctionId, final String appUserId, final String appDeviceId, final String messageId, final String ackType, final boolean ack) {
        // Default result unless a 200 reply reports SUCCESS.
        response = 41131;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String type = "";
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Activation status goes to its own endpoint, with the same id-to-type
                        // mapping as pkiCertDownloadSync.
                        String urlPath = "/asp/activation/certificate?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendCertActivationStatus Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - Request URL:" + url + urlPath, true);
                        switch (pkiFunctionId) {
                            case 0:
                                type = "ASP_CERT";
                                break;
                            case 1:
                                type = "SMP_CERT";
                                break;
                            case 2:
                                type = "ASP_DOC_CERT";
                                break;
                        }
                        try {
                            JSONObject pkiSendAckJson = new JSONObject();
                            pkiSendAckJson.put("ts", tokenSerial);
                            pkiSendAckJson.put("userId", appUserId);
                            pkiSendAckJson.put("deviceId", appDeviceId);
                            pkiSendAckJson.put("messageId", messageId);
                            // messageType in the body is derived from pkiFunctionId, while the
                            // extra data below is chosen by the configured MESSAGE_TYPE, so the
                            // two can differ.
                            pkiSendAckJson.put("messageType", type);
                            pkiSendAckJson.put("ackType", ackType);
                            pkiSendAckJson.put("ack", ack);

                            String additionalData = "";
                            // Same READ_MSG rule and non-null ackType precondition as pkiSendAck.
                            if (ackType.equals("READ_MSG")) {
                                String messageType = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE);
                                if (messageType != null) {
                                    if (messageType.equals("ASP_CERT")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_CERT);
                                    } else if (messageType.equals("SMP_CERT")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_CERT);
                                    } else if (messageType.equals("ASP_DOC_CERT")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_DOC_CERT);
                                    } else if (messageType.equals("AUTH")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_AUTH);
                                    } else if (messageType.equals("DOCSIGN")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_DOC_SIGN);
                                    } else if (messageType.equals("ASP_CERT_RENEW")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_CERT_RENEW);
                                    } else if (messageType.equals("ASP_CERT_EXPIRED")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_CERT_EXPIRED);
                                    } else if (messageType.equals("SMP_CERT_RENEW")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_CERT_RENEW);
                                    } else if (messageType.equals("SMP_CERT_EXPIRED")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_CERT_EXPIRED);
                                    } else if (messageType.equals("ASP_DOC_CERT_RENEW")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_DOC_CERT_RENEW);
                                    } else if (messageType.equals("ASP_DOC_CERT_EXPIRED")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_ASP_DOC_CERT_EXPIRED);
                                    } else if (messageType.equals("SMP_MSG")) {
                                        additionalData = ConfigurationManager.getInstance(context).getAdditionalData(VTapInterface.AdditionDataType.MESSAGE_TYPE_SMP_MSG);
                                    }
                                    if (!TextUtils.isEmpty(additionalData))
                                        pkiSendAckJson.put("additionalData", additionalData);
                                }
                            }
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendCertActivationStatus Request json:" + pkiSendAckJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - Request json:" + pkiSendAckJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", pkiSendAckJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendCertActivationStatus : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - HTTP Response:" + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    String jsonResponseStr = new String(urlResponse.response);
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendCertActivationStatus : JSON Response:" + jsonResponseStr, true);
                                    JSONObject jsonResponse = new JSONObject(jsonResponseStr);
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendCertActivationStatus : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - status: " + status + " | code: " + code + " | description: " + description, true);
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        response = 41130;
                                        // Success returns early and keeps the download-sync flag.
                                        return;
                                    }
                                    // A 200 reply without SUCCESS clears the download-sync flag,
                                    // as pkiCertDownloadSync does.
                                    PKIRegistrationTracker pkiRegistrationTracker = new PKIRegistrationTracker(context);
                                    pkiRegistrationTracker.removeDownloadSync(tokenSerial, pkiFunctionId);
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("Remove called sync csr flags:" + pkiFunctionId, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - Remove called sync csr flags:" + pkiFunctionId, true);
                                    return;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendCertActivationStatus : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - sServerResponse: " + sServerResponse, true);
                                        // 409 with a body also clears the flag. Other statuses
                                        // leave it untouched.
                                        PKIRegistrationTracker pkiRegistrationTracker2 = new PKIRegistrationTracker(context);
                                        pkiRegistrationTracker2.removeDownloadSync(tokenSerial, pkiFunctionId);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("Remove called sync csr flags:" + pkiFunctionId, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - Remove called sync csr flags:" + pkiFunctionId, true);
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiSendCertActivationStatus:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiSendCertActivationStatus:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - *** JSONException: " + e1.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiSendCertActivationStatus:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - *** InterruptedException: " + e2.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiSendCertActivationStatus : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiSendCertActivationStatus - Response:" + response, true);
        return response;
    }

    /**
     * 触发下载证书的推送的方法
     */
    public int pkiTriggerCertPushNotification(final String tokenSerial, final String appUserId, final String appDeviceId, final int pkiFunctionId) {
        // Default result unless a 200 reply reports SUCCESS.
        response = 41141;
        if (VTapUtility.isConnected(context)) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String type = "";
                        String url = VTapManager.getInstance(context).getPKIServer();
                        int timeout = VTapManager.getInstance(context).getVtapTimeout();
                        // Asks the PKI server to send a certificate push for the given type, and
                        // passes the app id as appBundleId.
                        String urlPath = "/asp/download/push?customer=" + customerName;
                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiTriggerCertPushNotification Request URL:" + url + urlPath, true);
                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiTriggerCertPushNotification - Request URL: " + url + urlPath, true);
                        // Same id-to-type mapping as pkiCertDownloadSync; an unmatched id sends an
                        // empty type.
                        switch (pkiFunctionId) {
                            case 0:
                                type = "ASP_CERT";
                                break;
                            case 1:
                                type = "SMP_CERT";
                                break;
                            case 2:
                                type = "ASP_DOC_CERT";
                                break;
                        }
                        try {
                            JSONObject triggerPushJson = new JSONObject();
                            triggerPushJson.put("ts", tokenSerial);
                            triggerPushJson.put("userId", appUserId);
                            triggerPushJson.put("deviceId", appDeviceId);
                            triggerPushJson.put("type", type);
                            triggerPushJson.put("appBundleId", BuildConfigUtils.getApplicationID(context));
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiTriggerCertPushNotification Request json:" + triggerPushJson.toString(), true);
                            mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiTriggerCertPushNotification - Request json: " + triggerPushJson.toString(), true);
                            Response urlResponse = secureHttpUrlConnection.post_urlconnection(url, urlPath, "application/json", triggerPushJson.toString(), context, null, timeout);
                            int statusCode = urlResponse.responseCode;
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiTriggerCertPushNotification : HTTP Response:" + statusCode, true);
                            mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiTriggerCertPushNotification - HTTP Response: " + statusCode, true);
                            switch (statusCode) {
                                case 200:
                                    String jsonResponseStr = new String(urlResponse.response);
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiTriggerCertPushNotification : JSON Response:" + jsonResponseStr, true);
                                    JSONObject jsonResponse = new JSONObject(jsonResponseStr);
                                    String status = jsonResponse.getString("status");
                                    String code = jsonResponse.getString("code");
                                    String description = jsonResponse.getString("description");
                                    VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiTriggerCertPushNotification : status:" + status + " | code:" + code + " | description:" + description, true);
                                    mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiTriggerCertPushNotification - status:" + status + " | code:" + code + " | description:" + description, true);
                                    // SUCCESS gives 41140. A 409 only logs the body and keeps
                                    // 41141.
                                    if ("SUCCESS".equalsIgnoreCase(status)) {
                                        response = 41140;
                                        break;
                                    }
                                    break;
                                case 409:
                                    byte[] serverResponse = urlResponse.response;
                                    if (serverResponse != null) {
                                        String sServerResponse = new String(serverResponse);
                                        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiTriggerCertPushNotification : sServerResponse:" + sServerResponse, true);
                                        mVosLogger.addLogInfo(CLASS_NAME, "PKI Flow ", "pkiTriggerCertPushNotification - sServerResponse: " + sServerResponse, true);
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (VGException e) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** VGException: pkiTriggerCertPushNotification:" + e.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "pkiTriggerCertPushNotification - *** VGException: " + e.getMessage(), true);
                            if (String.valueOf(ResultCode.VGUARD_OUT_OF_MEMORY).equals(e.getMessage())) {
                                response = ResultCode.VTAP_VGUARD_OUT_OF_MEMORY;
                            }
                        } catch (JSONException e1) {
                            VTapTroubleShootHandler.getInstance(context).addTraceLog("*** JSONException: pkiTriggerCertPushNotification:" + e1.getMessage(), true);
                            mVosLogger.addLogError(CLASS_NAME, "Misc     ", "pkiTriggerCertPushNotification - *** JSONException: " + e1.getMessage(), true);
                        }
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e2) {
                VTapTroubleShootHandler.getInstance(context).addTraceLog("*** InterruptedException: pkiTriggerCertPushNotification:" + e2.getMessage(), true);
                mVosLogger.addLogError(CLASS_NAME, "Misc     ", "pkiTriggerCertPushNotification - *** InterruptedException: " + e2.getMessage(), true);
            }
        } else {
            response = 41012;
        }
        VTapTroubleShootHandler.getInstance(context).addTraceLog("pkiTriggerCertPushNotification : Response:" + response, true);
        mVosLogger.addLogInfo(CLASS_NAME, "Misc     ", "pkiTriggerCertPushNotification - Response: " + response, true);
        return response;
    }
}
