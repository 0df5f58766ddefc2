package com.caldefen.android.vtap.utility;

import java.util.Arrays;
import java.util.List;

/**
 * Holds shared key names and numeric codes and has no instances. The TA status codes below are
 * negative, while their success value, 30000, is positive. The time-failure list comes from
 * Arrays.asList, so it has a fixed size: add and remove throw, and set still changes an element.
 */
public final class VTapConstants
{
	/**
	 * Prefix for log tags. For example, Decompress logs under
	 * "vtapSDK.V-OS.debug:com.caldefen.android.vtap.utility.Decompress".
	 */
	public static final String TAG_VTAP_LOG = "vtapSDK.V-OS.debug";
	public static final String TAG_VGUARD_LOG_ATTACH = "vguardLog";
	public static final String TAG_VTAP_LOG_ATTACH = "vtapLog";
	public static final String SIGNATURE_VERSION = "signatureVer";
	public static final String SIGNATURE_VERSION_VALUE = "2.0";
	/**
	 * This key and the one below spell the troubleshooting id differently ("troubleShootingId" and
	 * "troubleshooting_id"). They are separate keys and cannot be swapped.
	 */
	public static final String TAG_TROUBLESHOOTING_ID = "troubleShootingId";
	public static final String TAG_TROUBLESHOOTING_ID_GET = "troubleshooting_id";
	public static final String TAG_DEVICE_CHECK_STATUS = "DEVICE_CHECK_STATUS";
	public static final String TAG_PROVISIONING_STATUS = "PROVISIONING_STATUS";
	public static final String TAG_PUSH_NOTIFICATION_REGISTER = "PUSH_NOTIFICATION_REGISTER";
	public static final String TAG_BLACK_LIST = "blacklist";
	public static final String TAG_GREY_LIST = "greylist";
	public static final String TAG_WHITE_LIST = "whitelist";
	/**
	 * TAG_LISTING and TAG_DEVICE_LIST_TYPE hold the same string, "listing", so both address one
	 * key.
	 */
	public static final String TAG_LISTING = "listing";
	public static final String TAG_DEVICE_LIST_TYPE = "listing";
	public static final String TAG_DEVICE_LIST = "deviceList";
	public static final String TAG_ALL_TOKENS = "tokens";
	public static final String TAG_DFP = "dfp";
	public static final String TAG_MODEL_NUMBER = "modelNumber";
	public static final String TAG_MODEL = "model";
	public static final String TAG_CUSTOMER = "customer";
	public static final String TAG_PLATFORM = "platform";
	public static final String TAG_ANDROID = "android";
	public static final String TAG_OS = "os";
	public static final String TAG_TIMESTAMP = "timestamp";
	public static final String TAG_STATUS = "status";
	/**
	 * "Failure" and "Success" are capitalised, unlike the other values here, which matters for any
	 * case-sensitive comparison.
	 */
	public static final String TAG_FAILURE = "Failure";
	public static final String TAG_SUCCESS = "Success";
	public static final String TAG_REASON = "reason";
	public static final String TAG_VTAP_SETTINGS_PREF = "VTAP_SETTINGS";
	public static final String TAG_DEFAULT_PKI_TOKEN_SERIAL = "defaultPKIToken";
	public static final String TAG_DEFAULT_OTP_TOKEN_SERIAL = "defaultOTPToken";
	public static final String TAG_TOKEN = "token";
	public static final String TAG_DATA = "data";
	public static final String TAG_LOGS = "logs";
	/**
	 * Each manager name is padded with trailing spaces to 24 characters, the length of
	 * "VTapServerRequestHandler". Trimming one or adding a longer name changes that width.
	 */
	public static final String PKI_REGISTRATION_TRACKER = "PKIRegistrationTracker  ";
	public static final String CONFIGURATION_MANAGER = "ConfigurationManager    ";
	public static final String DEVICE_MANAGER = "DeviceManager           ";
	public static final String NETRUST_MANAGER = "NetrustManager          ";
	public static final String TRANSACTION_MANAGER = "TransactionManager      ";
	public static final String VTAP_SERVER_REQUEST_HANDLER = "VTapServerRequestHandler";
	public static final String VTAP_MANAGER = "VTapManager             ";
	public static final String PROVISIONING_MANAGER = "ProvisioningManager     ";
	public static final String AUTH_CERT_ID = "authCertId";
	public static final String DOC_SIGN_CERT_ID = "docSignCertId";
	public static final String VMESSAGE_CERT_ID = "vMessageCertId";
	public static final String AUTH_PIN_REGISTERED = "authPINRegistered";
	public static final String VMESSAGE_REGISTERED = "VMessageRegistered";
	public static final String DOC_SIGN_PIN_REGISTERED = "docSignPINRegistered";
	public static final String USERID = "userId";
	public static final String DEVICEID = "deviceId";
	public static final String DOWNLOAD_SYNC = "DOWNLOAD_SYNC";
	public static final String UNKNOWN_TOKEN = "UNKNOWN_TOKEN";
	public static final String TAG_MESSAGE_TYPE = "MESSAGE_TYPE";
	public static final String TAG_MESSAGE_TYPE_AUTH = "AUTH";
	public static final String TAG_MESSAGE_TYPE_DOC_SIGN = "DOCSIGN";
	public static final String TAG_MESSAGE_TYPE_ASP_CERT = "ASP_CERT";
	public static final String TAG_MESSAGE_TYPE_SMP_CERT = "SMP_CERT";
	public static final String TAG_MESSAGE_TYPE_ASP_CERT_RENEW = "ASP_CERT_RENEW";
	public static final String TAG_MESSAGE_TYPE_SMP_CERT_RENEW = "SMP_CERT_RENEW";
	public static final String TAG_MESSAGE_TYPE_ASP_CERT_EXPIRED = "ASP_CERT_EXPIRED";
	public static final String TAG_MESSAGE_TYPE_SMP_CERT_EXPIRED = "SMP_CERT_EXPIRED";
	public static final String TAG_MESSAGE_TYPE_ASP_DOC_CERT = "ASP_DOC_CERT";
	public static final String TAG_MESSAGE_TYPE_ASP_DOC_CERT_RENEW = "ASP_DOC_CERT_RENEW";
	public static final String TAG_MESSAGE_TYPE_ASP_DOC_CERT_EXPIRED = "ASP_DOC_CERT_EXPIRED";
	public static final String TAG_MESSAGE_TYPE_SMP_MSG = "SMP_MSG";
	public static final String ACK_TYPE_READ_MSG = "READ_MSG";
	public static final String ACK_TYPE_READ_PN = "READ_PN";
	public static final String PKI = "PKI";
	public static final String OTP = "OTP";
	public static final String TAG_DOC_SIGNING_FILE_NAME = "docSign";
	public static final String TAG_PROVISIONING_DOWNLOAD_FILE_NAME = "download";
	public static final String TAG_PROVISIONING_ZIP_FILE_NAME = "zip";
	/**
	 * Timeouts are bounded from 15000 to 60000.
	 */
	public static final int MIN_TIMEOUT = 15000;
	public static final int MAX_TIMEOUT = 60000;
	/**
	 * These acknowledgement values, 610 and 609, are separate from the ResultCode constants.
	 */
	public static final int ACK_TOKEN_FIRMWARE_SUCCESS = 610;
	public static final int ACK_TOKEN_FIRMWARE_FAILED = 609;
	//OTP
	public static final int MAX_MSG_LENGTH = 40;
	public static final int USER_PIN_LENGTH = 6;
	/**
	 * This is a compile-time constant false, so the Java compiler leaves out any block guarded by
	 * it. Turning it on requires a rebuild.
	 */
	public static final boolean DEBUG_DOWNLOAD_SYNC = false;
	/** Default timeout value in Token e.g.no timeout value is set */
	public static final int DEFAULT_TIMEOUT = -1;
	/** VTap TA function was successful. */
	public static final int VTAP_TA_FUNC_OK = 30000;
	/** The file name is invalid as per the naming convention. */
	public static final int VTAP_TA_INVALID_FILE_NAME = -30201;
	/** VTap TA is unable to open the header file. */
	public static final int VTAP_TA_ERR_OPEN_HEADER_FILE = -30202;
	/** VTap TA found incorrect header length when checked with input Token Manifest. */
	public static final int VTAP_TA_INCORRECT_HEADER_LEN = -30203;
	/** VTap TA is unable to read the token manifest. */
	public static final int VTAP_TA_ERR_READ_TOKEN_MANIFEST = -30204;
	/** VTap TA found token manifest hash does not match the predetermined token manifest hash. */
	public static final int VTAP_TA_INCORRECT_TOKEN_MANIFEST = -30205;
	/** VTap TA found input Admin PIN length does not match the predetermined Admin PIN length. */
	public static final int VTAP_TA_INCORRECT_APIN_LEN = -30206;
	/** VOS TA failed to init key store. */
	public static final int VTAP_TA_ERR_INIT_KEYSTORE = -30101;
	/** VOS TA failed to create secure storage. */
	public static final int VTAP_TA_ERR_SECURE_STORAGE_CREATE = -30102;
	/** VOS TA failed to open secure storage. */
	public static final int VTAP_TA_ERR_SECURE_STORAGE_OPEN = -30103;
	/** VOS TA failed to add value to secure storage. */
	public static final int VTAP_TA_ERR_SECURE_STORAGE_ADDVALUE = -30104;
	/** VOS TA failed to get value from secure storage. */
	public static final int VTAP_TA_ERR_SECURE_STORAGE_GETVALUE = -30105;
	/** VOS TA failed to delete value from secure storage. */
	public static final int VTAP_TA_ERR_SECURE_STORAGE_REMOVEVALUE = -30106;
	/** VTap TA failed to integrity check. */
	public static final int VTAP_TA_INTEGRITY_CHECK_FAILED = -30304;
	/** VM entry already exists. */
	public static final int VM_ERR_ISO_ENTRY_ALREADY_EXIST = -10105;
	/** VTap TA failed to calculate SHA1. */
	public static final int VTAP_TA_FAILED_SHA1_CALC = -30301;
	/** VTap TA is locked. */
	public static final int VTAP_TA_ERR_TA_LOCKED = -30303;
	/** Incorrect API call sequence. */
	public static final int INCORRECT_API_CALL_SEQUENCE = -30302;
	/** VTap TA found incorrect PIN. */
	public static final int VTAP_TA_INCORRECT_PIN = -30401;
	/** VTap TA found incorrect length of PIN. */
	public static final int VTAP_TA_INCORRECT_PIN_LEN = -30402;
	/** VTap TA found new PIN already exists. */
	public static final int VTAP_TA_PIN_ALREADY_EXIST = -30403;
	/** VTap TA does not support the OTP length. */
	public static final int VTAP_TA_UNSUPPORTED_OTP_LEN = -30406;
	/** VTap TA does not support the message length. */
	public static final int VTAP_TA_UNSUPPORTED_MSG_LEN = -30404;
	/** VTap TA does not support the key option. */
	public static final int VTAP_TA_UNSUPPORTED_KEY_OPTION = -30405;
	/** VOS module integrity test failed. */
	public static final int VTAP_VOS_MODULE_INTEGRITY_TEST_FAILED = -502;
	/** The alias was not found. */
	public static final int ALIAS_NOT_FOUND = -30505;
	/** Failed to generate key pairs. */
	public static final int KEY_PAIR_GENERATION_FAILED = -30501;
	/** Failed to generate certificate signing request. */
	public static final int CSR_GENERATION_FAILED = -30502;
	/** Failed to sign the data hash/certificate. */
	public static final int SIGNING_FAILED = -30503;
	/** Failed to verify the data hash/signature. */
	public static final int VERIFICATION_FAILED = -30504;
	/** Failed to get key components. */
	public static final int GET_KEY_COMPONENTS_FAILED = -30507;
	/** Failed to decode key components. */
	public static final int KEY_DECODING_FAILED = -30506;
	/** Key validation failed. */
	public static final int KEY_VALIDATION_FAILED = -30508;
	/** VM entry pointer is invalid. */
	public static final int INVALID_VM_POINTER = -30509;
	/** Failed to export VM entry as DER. */
	public static final int DER_EXPORT_FAILED = -30510;
	/** Failed to import DER format key to VM entry. */
	public static final int DER_IMPORT_FAILED = -30511;
	/** VOS error codes that indicate a time failure. */
	public static final List<Integer> VTAP_VOS_TIME_FAILURE_ERROR_CODES = Arrays.asList(
			-1100, -1101, -1102, -1103, -1104, -1105, -1106, -1107, -1108, -1109, -1110, -1111,
			-10301, -10302, -10303, -10304, -10305, -10306, -10307
	);
}
