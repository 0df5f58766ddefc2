/*
 * Defines int status codes for setup, token download and loading, PIN handling, device listing,
 * OTP generation, PKI operations and keystore aliases. The class holds nothing but static final
 * int constants and has no methods. No two constants share a value, so each one can serve as a
 * distinct case in a switch. All but one lie between 40200 and 42031, and each functional group
 * uses its own hundred, such as 406xx for token download and 420xx for the keystore. Declaration
 * order often differs from numeric order, so a value's neighbour in the source is not always its
 * numeric neighbour.
 */
package com.caldefen.android.vtap.utility;

public class ResultCode {
	
	/**
	 * Opens the 402xx setup group; 40201 has no constant.
	 */
	public static final int VTAP_SETUP_SUCCESS = 40200;
	
	// VGuard Errors
	public static final int VGUARD_OUT_OF_MEMORY = 20080;
	/**
	 * Stays in the 402xx setup group. The constant above it is the only value outside the 4xxxx
	 * groups and differs from the separate 41132 out-of-memory code further down.
	 */
	public static final int VGUARD_FAILED = 40202;

	// VOS
	public static final int VOS_FAILED = 40203;
	/**
	 * Declared before 40204 to 40206, although it is numerically higher than all three.
	 */
	public static final int VOS_FAILED_WITH_TRUST_STORAGE_ERROR = 40207;
	
	public static final int VTAP_TOKEN_LOAD_FAILED = 40204;
	
	public static final int VTAP_SETUP_FAILED = 40205;
	public static final int VGUARD_PERMISSION_NOT_GRANTED = 40206;

	
	//Download Tokens
	public static final int VTAP_TOKEN_DOWNLOAD_SUCCESS = 40600;
	/**
	 * Download failures count upward from 40601, right after the 40600 success code.
	 */
	public static final int VTAP_ERROR_INVALID_PROVISIONING_INFO = 40601;
	public static final int VTAP_ERROR_INVALID_TOKEN_SERIAL = 40602;
	public static final int VTAP_ERROR_INVALID_ACTIVATION_PIN = 40603;
	public static final int VTAP_TOKEN_DOWNLOAD_FAILED = 40604;
	public static final int VTAP_TOKEN_NOT_FOUND = 40605;
	public static final int VTAP_TOKEN_BAD_REQUEST = 40606;
	public static final int VTAP_TOKEN_INVALID_DFP = 40607;
	public static final int VTAP_LOAD_FIRMWARE_SUCCESS = 40608;
	public static final int VTAP_TOKEN_UNZIP_FAILED = 40609;
	public static final int VTAP_TOKEN_PROCESSING_FAILED = 40610;
	/**
	 * 40617 and 40699 are declared among the download codes but fall outside its sequential run;
	 * 40616 has no constant.
	 */
	public static final int VTAP_TOKEN_NOT_PROVISIONED = 40617;
	public static final int VTAP_TOKEN_FIRMWARE_LOCKED = 40699;

	
	/**
	 * Pairs by name with the 40608 load-firmware success code above rather than with an adjacent
	 * number.
	 */
	public static final int VTAP_LOAD_FIRMWARE_FAILED = 40611;
	// Load Token
	public static final int VTAP_LOAD_TOKEN_SUCCESS = 40612;
	public static final int VTAP_LOAD_TOKEN_FAILED = 40613;
	//Unload Token
	public static final int VTAP_UNLOAD_TOKEN_SUCCESS = 40614;
	public static final int VTAP_UNLOAD_TOKEN_FAILED = 40615;
	// Remove all tokens
	public static final int VTAP_REMOVE_TOKEN_SUCCESS = 40618;
	public static final int VTAP_REMOVE_TOKEN_FAILED = 40619;
	//Remove No Token
	public static final int VTAP_REMOVE_NO_TOKEN_FAILED=40620;
	
	// VTap Error - User Pin Processing
	// Create Pin
	public static final int VTAP_CREATE_PIN_SUCCESS = 40700;
	/**
	 * Each PIN group places success at a round hundred (40700 create, 40800 check, 40900 change)
	 * and its failure at the next value.
	 */
	public static final int VTAP_CREATE_PIN_FAILED = 40701;
	/**
	 * Pin already exist
	 */
	public static final int VTAP_PIN_ALREADY_EXIST = 40702;
	// Check PIN
	public static final int VTAP_CHECK_PIN_SUCCESS = 40800;
	public static final int VTAP_CHECK_PIN_FAILED = 40801;
	/**
	 * Third code of the check-PIN hundred, after its success and failure values.
	 */
	public static final int VTAP_VOS_LOCKED = 40802;

	// Change Pin
	public static final int VTAP_CHANGE_PIN_SUCCESS = 40900;
	public static final int VTAP_CHANGE_PIN_FAILED = 40901;
	public static final int VTAP_CHANGE_INCORRECT_PIN_FAILED = 40902;
	
	// VTap Error - Verifying device info
	/**
	 * Successfully sent device info
	 */
	public static final int VTAP_SEND_DEVICE_INFO_SUCCESS = 40400;
	/**
	 * Failed to send device info
	 */
	public static final int VTAP_SEND_DEVICE_INFO_FAILED = 40401;
	
	/**
	 * Match in whitelist
	 */
	public static final int VTAP_WHITE_LISTED_DEVICE = 40300;
	
	/**
	 * Match in blacklist
	 */  
	public static final int VTAP_BLACK_LISTED_DEVICE = 40301;
	
	/**
	 * Match in greylist
	 */
	public static final int VTAP_GREY_LISTED_DEVICE = 40302;
	
	/**
	 * Get Deviceinfo from Server Request Failed
	 */  
	public static final int VTAP_GET_DEVICE_LIST_FAILED = 40303;

	// Verifying success/failure of sending Troubleshooting logs to server
	public static final int VTAP_SEND_TROUBLESHOOTING_LOGS_SUCCESS = 40502;
	/**
	 * The troubleshooting-log pair starts at 40502; 40500 and 40501 have no constant.
	 */
	public static final int VTAP_SEND_TROUBLESHOOTING_LOGS_FAILED = 40503;
	
	
	/**
	 * The 410xx codes are declared out of numeric order: 41005, 41008 and 41019 appear before
	 * 41000.
	 */
	public static final int VTAP_CR_UNSUPPORTED_MSG_LENGTH = 41005;
	public static final int VTAP_UNSUPPORTED_OTP_LENGTH =41008;
	public static final int VTAP_DISABLE_ADDITIONAL_DATA =41019;
    /**
	 * Error Code 41013 - Invalid API call sequence
	 */ 
	public static final int VTAP_INVALID_API_SEQUENCE=41013;
	
	public static final int VTAP_SET_OTP_LENGTH_SUCCESS = 41000;
	public static final int VTAP_SET_OTP_LENGTH_FAILED = 41001;
	/**
	 * Creation of TOTP failed
	 */
	public static final int VTAP_GENERATE_TOTP_FAILED = 41002;
	/**
	 * Unsupported option for TOTP generation
	 */
	public static final int VTAP_TOTP_UNSUPPORTED_KEY_OPTION = 41003;
	public static final int VTAP_GENERATE_CR_FAILED = 41004;
	public static final int VTAP_TXS_UNSUPPORTED_MSG_LENGTH = 41007;
	/**
	 * 41006 is declared after 41007, so the source order does not follow the numbers here.
	 */
	public static final int VTAP_GENERATE_TXS_FAILED = 41006;
    /**
     * Create Additional data success
     */
    public static final int VTAP_CREATE_ADDITIONAL_DATA_SUCCESS = 41020;

	
	/**
	 * Invalid Input
	 */
	public static final int VTAP_INVALID_INPUT = 41011;
	
    /**
     * Invalid Format
     */
    public static final int VTAP_INVALID_FORMAT = 41018;

    /**
	 * Incorrect API call sequence
	 */
	public static final int VTAP_INCORRECT_API_CALL_SEQUENCE=41009;
	/**
	 * 41009 and the 41013 sequence code above are different values with similar names, so a
	 * comparison against one never matches the other.
	 */
	public static final int VTAP_TIME_FAILURE=41010;

	
	public static final int VTAP_ERROR_CONNECTION_FAILED=41012;
	
	public static final int VTAP_PUSH_NOTIFICATION_REGISTRATION_SUCCESS=41014;
	public static final int VTAP_PUSH_NOTIFICATION_REGISTRATION_FAILED=41015;
	public static final int VTAP_PUSH_NOTIFICATION_DEREGISTRATION_SUCCESS=41016;
	public static final int VTAP_PUSH_NOTIFICATION_DEREGISTRATION_FAILED=41017;
	
	
	/**
	 * PKI codes use 411xx, usually with success at an even value and failure at the next odd one,
	 * as in 41100 and 41101.
	 */
	public static final int VTAP_PKI_CSR_REGISTRATION_SUCCESS=41100;
	public static final int VTAP_PKI_CSR_REGISTRATION_FAILED=41101;
	public static final int VTAP_PKI_AUTHENTICATION_SUCCESS=41102;
	public static final int VTAP_PKI_AUTHENTICATION_FAILED=41103;
	/**
	 * PKI Authentication certs not available
	 */
	public static final int VTAP_PKI_AUTHENTICATION_CERT_NOT_AVAILABLE=41105;
	
	/**
	 * Document signing success
	 */
    public static final int VTAP_PKI_DOC_SIGNING_SUCCESS = 41106;
	/**
	 * Document signing failed
	 */
    public static final int VTAP_PKI_DOC_SIGNING_FAILED = 41107;
	/**
	 * Document signing certs not available
	 */
    public static final int VTAP_PKI_DOC_SIGNING_CERT_NOT_AVAILABLE = 41109;
	
	/**
	 * Message download failed
	 */
	public static final int VTAP_PKI_MESSAGE_DOWNLOAD_FAILED = 41111;
	
	public static final int VTAP_PKI_CERT_DOWNLOAD_SUCCESS=41112;
	public static final int VTAP_PKI_CERT_DOWNLOAD_FAILED=41113;
	
	public static final int VTAP_PKI_CHECK_PIN_SUCCESS=41114;
	public static final int VTAP_PKI_CHECK_PIN_FAILED=41115;
	public static final int VTAP_PKI_CHANGE_PIN_SUCCESS=41116;
	public static final int VTAP_PKI_CHANGE_PIN_FAILED=41117;
	public static final int VTAP_PKI_CHANGE_INCORRECT_PIN_FAILED=41119;
	
	/**
	 * vMessage certificates not available
	 */
	public static final int VTAP_PKI_VMESSAGE_CERT_NOT_AVAILABLE=41121;
	
	public static final int VTAP_PKI_CERT_VERIFICATION_SUCCESS = 41124;
	/**
	 * Reverses the usual PKI pattern: verification success is 41124 and failure is the lower
	 * 41123.
	 */
	public static final int VTAP_PKI_CERT_VERIFICATION_FAILED = 41123;
	public static final int VTAP_PKI_VMESSAGE_DECRYPTION_FAILED = 41125;
	/**
	 * vMessage send ACK success
	 */
	public static final int VTAP_PKI_VMESSAGE_SEND_ACK_SUCCESS = 41126;
	/**
	 * vMessage send ACK failure
	 */
	public static final int VTAP_PKI_VMESSAGE_SEND_ACK_FAILED = 41127;
	
	
	public static final int VTAP_PKI_SEND_CERT_ACTIVATION_SUCCESS= 41130;
	public static final int VTAP_PKI_SEND_CERT_ACTIVATION_FAILED= 41131;
	/**
	 * Error Code 41132 - Out of memory
	 */
	public static final int VTAP_VGUARD_OUT_OF_MEMORY = 41132;

	
	public static final int  VTAP_PKI_TRIGGER_SEND_CERT_SUCCESS= 41140;
	public static final int VTAP_PKI_TRIGGER_SEND_CERT_FAILED= 41141;

    public static final int VTAP_PKI_AUTHENTICATION_REJECTION_SUCCESS = 41160;
    /**
     * Rejection codes jump to 41160 and 41161, leaving 41142 to 41159 unassigned.
     */
    public static final int VTAP_PKI_AUTHENTICATION_REJECTION_FAILED = 41161;

	/**
	 * Declared first, but it is the highest value in the 420xx keystore group and sits apart from
	 * the run 42000 to 42023.
	 */
	public static final int VTAP_TRUSTED_TIME_TIMEOUT = 42031;

	public static final int VTAP_ALIAS_FOUND=42022;
	public static final int VTAP_ALIAS_NOT_FOUND=42023;

	/**
	 * 42018 and 42019 are declared apart from each other. Together with the other codes they fill
	 * 42000 to 42023 with no gaps.
	 */
	public static final int VTAP_IS_KEY_ALIAS_FAILED = 42018;

	// VTapKeystore Errors Codes
	//KeyPairGenerator
	public static final int VTAP_GENERATE_ECC_CSR_WITH_ALIAS_SUCCEEDED=42000;
	/**
	 * Keystore codes pair success at an even value with failure at the next odd one, from 42000
	 * through 42017.
	 */
	public static final int VTAP_GENERATE_ECC_CSR_WITH_ALIAS_FAILED=42001;

	//VTapKeystore
	public static final int VTAP_DELETE_ECC_KEY_WITH_ALIAS_SUCCEEDED=42002;
	public static final int VTAP_DELETE_ECC_KEY_WITH_ALIAS_FAILED=42003;
	public static final int VTAP_ECC_SIGN_WITH_ALIAS_SUCCEEDED=42004;
	public static final int VTAP_ECC_SIGN_WITH_ALIAS_FAILED=42005;
	public static final int VTAP_ECC_VERIFY_WITH_ALIAS_SUCCEEDED=42006;
	public static final int VTAP_ECC_VERIFY_WITH_ALIAS_FAILED=42007;
	public static final int VTAP_ADD_CERT_WITH_ALIAS_SUCCEEDED=42008;
	public static final int VTAP_ADD_CERT_WITH_ALIAS_FAILED=42009;
	public static final int VTAP_GET_CERT_WITH_ALIAS_SUCCEEDED=42010;
	public static final int VTAP_GET_CERT_WITH_ALIAS_FAILED=42011;
	public static final int VTAP_DELETE_CERT_WITH_ALIAS_SUCCEEDED=42012;
	public static final int VTAP_DELETE_CERT_WITH_ALIAS_FAILED=42013;
	public static final int VTAP_GET_KEY_ALIASES_SUCCEEDED=42014;
	public static final int VTAP_GET_KEY_ALIASES_FAILED=42015;
	public static final int VTAP_GET_CERT_ALIASES_SUCCEEDED=42016;
	public static final int VTAP_GET_CERT_ALIASES_FAILED=42017;

	public static final int VTAP_IS_CERT_ALIAS_FAILED = 42019;
	public static final int VTAP_RESET_TOKEN_FIRMWARE_SUCCEEDED = 42020;
	/**
	 * Together with 42020, this extends the even-success and odd-failure pairing to the token
	 * firmware reset.
	 */
	public static final int VTAP_RESET_TOKEN_FIRMWARE_FAILED = 42021; 
}
