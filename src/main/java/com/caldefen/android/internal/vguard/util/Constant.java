/*
 * Collects shared constants: preference keys and tags, signature file names, threat state strings,
 * memory sizes and result codes. It also holds the JSON field names for serializing a filter with
 * buckets, tags, a victim entry, a whitelist and hasher settings. The class has only static finals
 * and a private constructor, so it is never instantiated.
 */
package com.caldefen.android.internal.vguard.util;

public class Constant {

    private Constant() {
    }

    /**
     * 24 * 60 * 60 = 86400, which is a count of seconds, not milliseconds. Multiply by 1000 before
     * comparing it with millisecond timestamps.
     */
    public static final int ONE_DAYS_MIL_SEC = 24 * 60 * 60; // hours * min * sec

    public static final String CEL_FILE_NAME = "sig_cel";
    public static final String CFS_FILE_NAME = "sig_cfs";

    public static final String THREAT_IN_ACTIVE = "inactive";
    public static final String THREAT_ACTIVE = "active";
    public static final String CUSTOMER_ID_TAG = "customer_id";
    public static final String DEVICE_ID_TAG = "device_id";
    public static final String DEVICE_TIMESTAMP_TAG = "device_timestamp";
    public static final String DD_HASH_TAG = "dd_hash";
    public static final String SEND_DEVICE_INFO_SUCCESS_PREF_TAG = "com.v-key.v-guard.send_device_info_success_pref_tag";
    public static final String SEND_MICS_INFO_SUCCESS_PREF_TAG = "com.v-key.v-guard.send_mics_info_success_pref_tag";
    public static final String DEVICE_INFO_TAG = "deviceInfo";

    public static final String LAST_FIRMWARE_UPDATE_CHECK_TIMESTAMP = "lastFirmwareUpdateCheckTimestamp";

    public static final String SEND_DATA_SYNC_CHECK_SUCCESS_PREF_TAG = "com.v-key.v-guard.data_sync_check_success_pref_tag";

    public static final String LAST_PROFILE_UPDATE_CHECK_TIMESTAMP = "lastProfileUpdateCheckTimestamp";
    public static final String LAST_SIGNATURE_UPDATE_CHECK_TIMESTAMP = "lastSignatureUpdateCheckTimestamp";

    public static final String SEND_DEVICE_INFO_SUCCESS_VALUE = "SUCCESS";

    public static final String SEND_APP_INFO_HASH_PREF_KEY = "com.v-key.v-guard.send_app_info_hash_pref_key";
    public static final String UPDATE_CHECK_CFS_EXCEPTION_LIST_PREF_TAG = "com.v-key.v-guard.update_check_cfs_exception_list_pref_tag";

    /**
     * 1024 * 1024 = 1,048,576.
     */
    public static final int MEMORY_HIGH_CONFIG_TA = 1024 * 1024;

    /**
     * 16 * 1024 * 1024 = 16,777,216, sixteen times MEMORY_HIGH_CONFIG_TA.
     */
    public static final int MEMORY_HIGH_CONFIG_VOS = 16 * 1024 * 1024;

    /**
     * Key names for the filter's JSON form, grouped by the nested objects they belong to: table,
     * victim and hasherWrapper.
     */
    public static final String CFO_VERSION = "version";
    public static final String CFO_NUM_BUCKETS = "numBuckets";
    public static final String CFO_BITS_PER_TAG = "bitsPerTag";
    public static final String CFO_TABLE = "table";
    public static final String CFO_TABLE_NUM_BITS = "numBits";
    public static final String CFO_TABLE_BITS = "bits";
    public static final String CFO_HAS_VICTIM = "hasVictim";
    public static final String CFO_CURRENT_COUNT = "currentCount";
    public static final String CFO_VICTIM = "victim";
    public static final String CFO_VICTIM_I1 = "i1";
    public static final String CFO_VICTIM_I2 = "i2";
    public static final String CFO_VICTIM_TAG = "tag";
    public static final String CFO_WHITE_LIST = "whitelist";
    public static final String CFO_FILTER = "filter";
    public static final String CFO_HASHER_WRAPPER = "hasherWrapper";
    public static final String CFO_HASHER_WRAPPER_ALGORITHM = "algorithm";
    public static final String CFO_HASHER_WRAPPER_SEED_SALT = "seedNSalt";
    public static final String CFO_HASHER_WRAPPER_EXPECTED_CONCURRENCY = "expectedConcurrency";
    public static final String CFO_HASHER_WRAPPER_ADDL_SIP_SEED = "addlSipSeed";

    /**
     * Zero is the success result of signature verification.
     */
    public static final int VERIFY_SIGNATURE_SUCCESS = 0;

    public static final String TRUST_PLAY_STORE_ANDROID = "1";

    /**
     * Adjacent codes: 7010 marks a failed threat info sync and 7011 a successful one.
     */
    public static final int TI_THREAT_INFO_SYNC_FAIL = 7010;

    public static final int TI_THREAT_INFO_SYNC_SUCCESS = 7011;

    public static final String TAG_THREAT_INTELLIGENCE = "ThreatIntelligence";

    /**
     * Package name of the Google Play Store app, as reported for apps installed from it.
     */
    public static final String APP_FROM_GOOGLE_STORE = "com.android.vending";
    public static final String ALERT_THREAT_INTELLIGENCE= "AlertThreatIntelligence";
}
