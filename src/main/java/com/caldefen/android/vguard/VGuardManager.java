/*
 * Starts the native Vos runtime from three embedded files (firmware, profile and signature), then
 * runs threat scans and reports their results to a tracking server. Startup runs in this order:
 * the permission check, then setup, which starts asynchronous file loads. onFileIOTaskComplete
 * collects the loaded files in a bitmask and calls onVGFilesLoaded, which calls startVos on a
 * worker thread; onVosStart then decrypts the profile with the customer key, installs the
 * signature in the engine and requests a scan. Scan results reach onScanComplete, which adds flags
 * raised earlier by onNotified, applies the profile's responses, and then sends an activation
 * report or takes the cuckoo-filter path that ends in synchronise. OTA checks run signature first,
 * then profile and firmware, and save each download to internal storage. State lives in instance
 * fields, static fields, the shared Config and the singleton, and cleanup resets them.
 */
package com.caldefen.android.vguard;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.crypto.CryptoWrapper;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.engine.VGuardEngine;
import com.caldefen.android.internal.vguard.engine.checks.VirtualSpaceCheck;
import com.caldefen.android.internal.vguard.models.Activation;
import com.caldefen.android.internal.vguard.models.AppHashData;
import com.caldefen.android.internal.vguard.models.CheckUpdateRequest;
import com.caldefen.android.internal.vguard.models.CuckooFilterWrapper;
import com.caldefen.android.internal.vguard.models.CuckooSignature;
import com.caldefen.android.internal.vguard.models.CustomerExceptionList;
import com.caldefen.android.internal.vguard.models.DeviceInfo;
import com.caldefen.android.internal.vguard.models.DownloadSignatureRequest;
import com.caldefen.android.internal.vguard.models.Firmware;
import com.caldefen.android.internal.vguard.models.Policy;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.models.Stacktrace;
import com.caldefen.android.internal.vguard.models.Table;
import com.caldefen.android.internal.vguard.models.ThreatHash;
import com.caldefen.android.internal.vguard.models.ThreatReport;
import com.caldefen.android.internal.vguard.models.Victim;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.ThreatName;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.VGSingleExecutor;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.FileIOResult;
import com.caldefen.android.internal.vguard.util.io.FileWrapper;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.DataSyncCheckRest;
import com.caldefen.android.secure.net.DeviceInfoRest;
import com.caldefen.android.secure.net.DeviceItem;
import com.caldefen.android.secure.net.IDataSyncRespond;
import com.caldefen.android.secure.net.MiscData;
import com.caldefen.android.secure.net.SecureHttpClient;
import com.caldefen.android.secure.net.SendMicsInfoRest;
import com.caldefen.android.secure.net.SendThreatInfoBody;
import com.caldefen.android.secure.net.ThreatItem;
import com.caldefen.android.secure.net.Threats;
import com.caldefen.android.secure.net.trustmanager.ExtendedStrictTrustManager;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManager;
import com.caldefen.android.secure.overlay.OverlayService;
import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;
import com.caldefen.android.support.permission.VGuardPermissionActivity;
import com.caldefen.android.support.permission.VGuardPermissionManager;
import com.github.mgunlogson.cuckoofilter4j.CuckooFilter;
import com.github.mgunlogson.cuckoofilter4j.HasherWrapper;
import com.github.mgunlogson.cuckoofilter4j.TableWrapper;
import com.github.mgunlogson.cuckoofilter4j.Utils;
import com.google.common.hash.Funnels;
import com.google.gson.Gson;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

// VGuard is a core class of SDK that wraps and communicates with the native library
/**
 * The VGuard manager starts V-OS, handles profile updates from the server
 * and cleans up all V-Guard functionality.
 * <p>
 * Drives the OTA and reporting cycle that follows startup: signature, profile and firmware update
 * checks, activation and threat reports, heartbeats and the data sync check. Web service responses
 * come back to this instance through the handler interfaces it implements.
 * <p>
 * The VGuardManager class is the one who integrates internal classes with external explicit API calls.
 * It is also a singleton class.
 */
final class VGuardManager implements VGuard,ScanListener, VTrackResponseHandler, OnVosStartListener, VosWrapper.Callback, FileIOListener, ThreatIntelligenceResponseHandler {

    /**
     * Carries the outcome of the permission step. A non-null response means permissions were
     * requested and answered, and a non-empty error means requesting failed. Both null means
     * nothing had to be asked, and the callback then runs setup directly.
     */
    private interface PermissionCallBack {
        void onChecked(PermissionResponse permissionResponse, String error);
    }

    /**
     * Tag used only for the VGLogManager entries; the Log calls pass the literal class name
     * instead.
     */
    private static final String CLASS_NAME = "VGuardManager";

    private static final String TAG_CORDOVA = "cordova";
    private static final String TAG_VGUARD = "VGuard";

    /**
     * Resolves to "VGuard-lifecycle". The lifecycle Log calls in this class pass that string as a
     * literal, so changing this constant does not change their tag.
     */
    public static final String VG_LIFECYCLE_TAG = TAG_VGUARD + "-lifecycle"; // for filtering SDK life cycle logs

    /**
     * Serves as the SharedPreferences file name and, as a literal, as the boolean key inside that
     * file. destroy writes true and onResume writes false, so reading false at the next resume
     * means no destroy ran since the previous resume.
     */
    private static final String APP_DID_EXIT_GRACEFULLY = "vkey.android.vguard.appDidExitGracefully";
    /**
     * Broadcast action sent after the profile is decrypted in onVosStart and again from
     * getSignatureFromWebService; both places use the literal.
     */
    private static final String PROFILE_LOADED = "vkey.android.vguard.PROFILE_LOADED";
    /**
     * Written on the vosThread in onVosStart and cleared in cleanup, and read by getIsVosStarted
     * from any thread; volatile makes the write visible to those readers.
     */
    private volatile boolean mIsVosStarted;

    /**
     * Bit masks for the status word of the debugger event in onNotified; that switch tests the
     * same values written as literals 2, 64, 1 and 32.
     */
    private static final int DBG_PFLAG_SET = 2;
    private static final int DBG_ANDROID_LKM_LOADED = 64;
    private static final int DBG_IS_DEBUGGABLE                  = 0x00000001;
    private static final int DBG_ANDROID_JDB_ATTACHED           = 0x00000020;

    /**
     * startVos compares the crypto mode against the literal 1. In that mode it keeps the whole key
     * buffer written back by start; in any other mode it keeps only the first 16 bytes.
     */
    private static final int CRYPTO_MODE_PQR = 1;
    /**
     * Request parameter names; getFirmwareWS and getSignatureWS write the same names as literals.
     */
    private static final String PAIR_COMPANY_ID = "companyId";
    private static final String PAIR_TYPE = "_type";
    private static final String VOS_CALLBACK_TAG = "V-OS callback";


    /**
     * Static because the static broadcast helpers need a context before any instance exists. It is
     * replaced in onResume when the stored context stops answering, and in handleException.
     */
    private static Context mAppCtx;

    /**
     * Key for every dbHandler log entry. initEnvImpl sets it, onVosStart re-reads it from storage
     * once Vos is up, and cleanup sets it to null, so log lines written after cleanup carry a null
     * id.
     */
    private static String mTroubleshootingId;
    /**
     * Set in initEnvImpl when Utility.isUUID accepts the stored id; the log text there calls such
     * an id randomly generated.
     */
    private static boolean mIsTroubleshootingIdRandomUUID;
    /**
     * Built once, by the first sharedVGuard(ctx, builder) call, and cleared by cleanup. When it is
     * non-null, checkAndRequestPermission and requestPermission route through it; when it is null
     * they call setup or the handlers directly.
     */
    private static PermissionCallBack mPermissionCallBack;

    /**
     * mProfile is decrypted in onVosStart. mProfileOTA holds a downloaded profile until setState
     * moves it into mProfile at the next scan completion, and only after the save to storage has
     * set isProfileUpdateAvailable.
     */
    private Profile mProfile, mProfileOTA;
    /**
     * Parsed in onFileIOTaskComplete and read once, in onVGFilesLoaded, to pass the binary to
     * start; getFirmwareWS sets it to null after queuing its request.
     */
    private Firmware mFirmware;
    /**
     * Raw profile bytes as stored, base64 text of ciphertext. They stay encrypted until onVosStart
     * has a customer key to decrypt them.
     */
    private byte[] mProfileData;
    private Signature mSignature;
    /**
     * Read from the loaded signature file and sent as "currentVer" so the server can tell whether
     * a newer signature exists.
     */
    private String mSignatureVersion;
    /**
     * It is 16 bytes long unless the crypto mode is 1, in which case it keeps the full length of
     * the buffer that start wrote back.
     */
    private byte[] mSignatureFileKey; // signature file key returned by V-OS
    private byte[] mSignatureKeyCiphertextAndIV; // encrypted signature file key, passed to V-OS

    /**
     * The OS byte of the signature file. onVosStart accepts only 2 and otherwise fails startup
     * with 20023; getSignatureWS also sends it as "os".
     */
    private byte mSignatureOS;

    /**
     * Built from the active profile. Its expiry and time-limit result gates scanning, and it is
     * recomputed in onResume, setState and onVosStart.
     */
    private Policy mPolicy;
    /**
     * respond applies the profile's configured reactions to a threat list and reports whether the
     * app is disabled; isAppDisabled asks the same question without any threats.
     */
    private Responder mResponder;
    private String mFirmwareVersion;
    /**
     * Null until setEngineSignature runs. requestScan dereferences it only after
     * mIsReadyToStartScan is true, and that flag is set just after setEngineSignature succeeds.
     */
    private VGuardEngine mEngine;
    /**
     * Main-looper handler, so the host's exception handler and the shutdown in setEngineSignature
     * run on the UI thread whatever thread raised them.
     */
    private Handler mMainHandler;

    /**
     * Loads and saves the embedded files. Results come back through FileIOListener, to this class
     * for startup loads and to anonymous listeners for OTA saves.
     */
    private VGFilesManager mVgFilesMgr;
    /**
     * Registered in setup for LOCK_VOS and unregistered in cleanup; it must exist before cleanup
     * runs.
     */
    private BroadcastReceiver mVosReceiver;

    /**
     * mIsReadyToStartScan becomes true after the signature is installed in the engine.
     * mHasStartedScan records that requestScan passed its gates at least once.
     */
    private boolean mIsReadyToStartScan, mHasStartedScan;
    /**
     * Set from the debugger event's status bits in onNotified; processDetectedThreats turns each
     * raised flag into a threat once and then clears it.
     */
    private boolean mIsDebuggable, mIsPFlagSet, mIsJDBAttached, mIsLKMLoaded;
    /**
     * mHasSignatureUpdates is set after an OTA signature reload, so that a load result with only
     * the signature bit reinstalls the engine signature without a new startup.
     */
    private boolean mHasPassedPolicyChecks, mHasSignatureUpdates;
    /**
     * mIsDisabled comes from isAppDisabled in onVosStart and blocks requestScan.
     * mIsFailAppSignerCheck is raised when the signer-check event reports status -1.
     */
    private boolean mIsDisabled, mIsFailAppSignerCheck;

    // V-OS
    private Vos mVos;
    /**
     * Allocated as 32 zero bytes in onVGFilesLoaded and filled by start. It then decrypts the
     * embedded and OTA profiles and backs the public encrypt and decrypt methods; cleanup sets it
     * to null.
     */
    private byte[] mCustomerKey;
    /**
     * These are one-element arrays so the start call can write into slot 0. The failure log reads
     * them back afterwards.
     * <p>
     * One-element arrays; only element 0 is read. It stays 0 until set, and 0 in both together
     * with a null key means the license failed.
     * <p>
     * Single-element holder. A value of 0 or less means no customer id, and getSignatureWS then
     * sends no request.
     */
    private int[] mCustomerId = { 0 };
    /**
     * Filled by start through slot 0 and copied to Config.managed in onVosStart.
     */
    private int[] mCustomerFeature = { 0 };
    /**
     * Used as a flag: 1 until the first below-N threat processing, then 0.
     * <p>
     * Sent as "firstLaunch" in the activation report. It is 1 until a report is built and sent
     * without error, then 0.
     * <p>
     * 1 means no filter scan has completed yet on this instance. It is set to 0 after the first
     * scan that gets past the package loop.
     */
    private int mIsFirstLaunched = 1;
    /**
     * Bitmask of startup files loaded: profile sets 1, firmware 2 and signature 4. For example,
     * completion in the order firmware, signature, profile gives 2, then 6, then 7; at 7
     * onVGFilesLoaded runs and the mask goes back to 0.
     */
    private int vgFilesLoaded = 0;

    /**
     * Read and written through mInstance rather than this, in onNotified and
     * processDetectedThreats; both refer to the same object while the singleton is live.
     */
    private boolean mIsRootDetected = false;

    /*
     * isProfileUpdateAvailable is set to true once an OTA profile update
     * has been saved to internal storage.
     * */
    private boolean isProfileUpdateAvailable = false;

    /**
     * Set to true the first time the receiver handles LOCK_VOS. Nothing in this class sets it back
     * to false, so the receiver ignores every later broadcast for the life of the instance.
     */
    private boolean bVOSLock =false;

    /**
     * Set when the update check answers 7003. The signature download response then clears it and
     * downloads the exception list, instead of scanning straight away.
     */
    private boolean isDownloadBothCFSAndEL = false;

    /**
     * Each startup file gets one retry: the first parse failure clears the stored copy and reloads
     * it, and a second failure is final.
     */
    private boolean mFirmwareLoadRetry = false;
    private boolean mSignatureLoadRetry = false;

    /**
     * Volatile so that the double-checked locking in sharedVGuard(ctx) sees a fully built
     * instance. cleanup sets it to null so that the next sharedVGuard call builds a new one.
     */
    private static volatile VGuardManager mInstance;
    /**
     * Created by both entry points before setup runs, because setup calls check on it.
     */
    private static VirtualSpaceCheck mVirtualSpaceCheck;
    /**
     * Set only by the builder entry point, and null after the context-only entry. When present it
     * supplies the exception handler, retry counts, network retry limit, memory configuration and
     * networking flag.
     */
    private static VGuardFactory.Builder mBuilder;
    /**
     * The graceful-exit preferences file. It is opened before setup, and onResume and destroy
     * require it.
     */
    private static SharedPreferences mPrefs;
    /**
     * Stays "N/A" until sendDeviceInfo hashes a DeviceItem. It is sent as dd_hash in the data sync
     * check.
     */
    private String mDeviceInfoHash = "N/A";
    /**
     * Stays empty until sendAppInfo hashes the app model. postDataSyncCheckWS replaces only null
     * hashes, so an empty value is sent as it is.
     */
    private String mApplicationDataHash = "";

    private static final String MESSAGE_PERMISSION_ERROR = "V-Guard could not receive requested permission, ";
    /**
     * Set by onNotified when the fingerprint-hook and time-hook events report status 1;
     * processDetectedThreats consumes and clears them.
     */
    private boolean mIsDFPHooked, mIsTimeHooked;


    /**
     * Kept after startVos broadcasts it, so that onResume and getSignatureFromWebService can send
     * it again to receivers registered after startup.
     */
    private Intent mVosReadyIntent;

    /**
     * Raised by onNotified: the code-injection event with status 1 and the runtime-tampering event
     * respectively. processDetectedThreats turns each into a threat and clears it.
     */
    private boolean mIsCodeInjectionCheck;
    private boolean mIsRuntimeTamperingDetected;

    /**
     * Extra key that carries a long in VOS_READY and a string in the forwarded LOCK_VOS intent;
     * both senders use the literal.
     */
    private static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";
    private static final String VG_FIRMWARE = "firmware";
    private static final String VG_PROFILE = "profile";
    private static final String TAG = "VGuardManager";
    private static final String MESSAGE_LOAD = " loaded";

    /**
     * Handed to the host's lifecycle hook on resume and pause, and destroyed in cleanup.
     */
    private AppInBackgroundFinder mAppInBackgroundFinder;

    /**
     * onVosStart checks its interrupt flag before doing any work, and cleanup interrupts it, so a
     * shutdown during start skips profile decryption and scanning.
     */
    private Thread mStartVosThread;

    /*
     * memoryConfiguration is taken from the builder and decides whether V-OS
     * is started with the HIGH or the DEFAULT memory configuration.
     * */
    private MemoryConfiguration memoryConfiguration = MemoryConfiguration.DEFAULT;

    /**
     * Buffers threats across scan completions while a threat-intelligence URL is set. It is handed
     * to processCuckooScanFeature and replaced with an empty list only when a completion arrives
     * with caller "threatResponseDialogL3".
     */
    private ArrayList<BasicThreatInfo> mSanitizedL1L2Threats = new ArrayList<>();

    /**
     * The last list passed to synchronise: the older-platform scan result, or the merged list from
     * the cuckoo-filter path.
     */
    private List<BasicThreatInfo> mDetectedThreats = new ArrayList<>();
    // Threats detected without the cuckoo filter scan.
    private List<BasicThreatInfo> mDetectedThreatsOldMethod = new ArrayList<>();

    /**
     * Supplied by the builder or setVGExceptionHandler. While it is null, handleEx(Exception)
     * neither broadcasts nor calls back.
     */
    private VGExceptionHandler mExHandler;

    /**
     * Counts rejected executor submissions in the builder entry point. It is shared by all calls,
     * so once it exceeds builder.getRetriesTime() later rejections are reported instead of
     * retried.
     */
    private static int currentRetires = 0;
    /**
     * The permission callback's finally block calls notifyJobDone on this static executor, not on
     * the local one that runs the setup job.
     */
    private static VGSingleExecutor vgSetupExecutor = new VGSingleExecutor();

    // Only logs the post V-OS threat intelligence responses
    VTrackResponseHandler mThreadIntellResHandler = new VTrackResponseHandler() {
        // This handler is passed to postHeartBeatSynchronous, so heartbeat replies arrive here;
        // every method in it only writes a log entry.
        @Override
        public void onApplicationResponse(String response) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onApplicationResponse:", true);
            VGLogManager.addLog("Scan", CLASS_NAME, "Post v-os: mThreadIntellResHandler onApplicationResponse:", true);
        }

        @Override
        public void onFirmwareResponse(String response) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onFirmwareResponse:", true);
            VGLogManager.addLog("Scan", CLASS_NAME, "Post v-os: mThreadIntellResHandler onFirmwareResponse:", true);
        }

        @Override
        public void onProfileResponse(String response) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onProfileResponse:", true);
            VGLogManager.addLog("Scan", CLASS_NAME, "Post v-os: mThreadIntellResHandler onProfileResponse:", true);
        }

        @Override
        public void onSignatureResponse(String response) throws VGException {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onSignatureResponse:", true);
            VGLogManager.addLog("Scan", CLASS_NAME, "Post v-os: mThreadIntellResHandler onSignatureResponse:", true);
        }

        @Override
        public void onStacktraceResponse(String response) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onStacktraceResponse:", true);
            VGLogManager.addLog("Scan", CLASS_NAME, "Post v-os: mThreadIntellResHandler onStacktraceResponse:", true);
        }

        @Override
        public void onThreatReportResponse(String response) {
            // Unlike the other methods here, the threat-report reply text is included in the log
            // entry.
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onThreatReportResponse:" + response, true);
            VGLogManager.addLog("Scan", CLASS_NAME, "Post v-os: mThreadIntellResHandler onThreatReportResponse:" + response, true);
        }
    };

    static {
        // Runs once, when the class is initialized, before any constructor or static method. The
        // two native libraries are loaded through an executor that is not awaited here, unlike the
        // executors in initEnv and initialize.
        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                System.loadLibrary("vosWrapperEx");
                System.loadLibrary("checks");
                vgSingleExecutor.notifyJobDone();
            }
        });
    }




    /**
     * The flag says whether the caller is already on a setup executor. If so, initializeImp runs
     * directly; otherwise initialize wraps it in an executor and waits.
     */
    private VGuardManager(final Context context, boolean isBackgroundThread) {
        super();
        if(isBackgroundThread) {
            initializeImp(context);
        } else {
            initialize(context);
        }
    }


    /**
     * Used by the synchronous entry point; it always waits for initializeImp to finish before
     * returning.
     */
    private VGuardManager(final Context context) {
        super();
        initialize(context);
    }


    /**
     * Returns null before the builder entry point's setup job has run and after cleanup; callers
     * must check.
     */
    public static VGuardManager getInstance() {
        return mInstance;
    }


    /**
     * Asynchronous entry point. It stores the builder, creates the permission callback once and
     * starts the permission check. The instance itself is created later, inside the callback, on a
     * setup executor.
     */
    public static void sharedVGuard(final Context ctx, final VGuardFactory.Builder builder) {


        mBuilder = builder;

        if(ctx == null) {
            handleException(ctx, null);
        }

        // Built only once. A second call with another context or builder reuses this callback,
        // which still holds the first call's ctx and builder, until cleanup clears it.
        if(mPermissionCallBack == null) {
            mPermissionCallBack = new PermissionCallBack() {
                @Override
                public void onChecked(final PermissionResponse permissionResponse, final String error) {
                    try {
                        // Takes the same class lock as the double-checked block in
                        // sharedVGuard(ctx), so the two entry points cannot interleave instance
                        // creation.
                        synchronized (VGuardManager.class) {
                            Log.d(TAG, "retries " + builder.getRetriesTime());
                            // This local executor shadows the static field of the same name; the
                            // finally block below refers to the static one.
                            VGSingleExecutor vgSetupExecutor = new VGSingleExecutor();
                            vgSetupExecutor.run(new Runnable() {
                                @Override
                                public void run() {
                                    // The check inside the job stops a repeated or retried call
                                    // from building a second instance once one exists.
                                    if (mInstance == null) {
                                        // Passes true because this job already runs on an
                                        // executor, so initializeImp runs directly without a
                                        // nested wait.
                                        mInstance = new VGuardManager(ctx, true);
                                        // Here the environment is set up after the constructor,
                                        // the reverse of the other entry point, so
                                        // Config.dbHandler does not exist while initializeImp
                                        // runs; initializeImp writes no log entries.
                                        initEnvImpl(ctx);
                                        if(mBuilder != null) {
                                            if(mBuilder.getVgExceptionHandler() != null) {
                                                mInstance.mExHandler = mBuilder.getVgExceptionHandler();
                                            }
                                            mInstance.setMaximumNetworkRetryTime(mBuilder.getNetworkRetry());
                                        }
                                        // The prefs and the virtual space check must exist before
                                        // setup and onResume use them.
                                        mPrefs = ctx.getSharedPreferences(APP_DID_EXIT_GRACEFULLY, 0);
                                        mVirtualSpaceCheck = new VirtualSpaceCheck(ctx);
                                        // A permission response goes through the grant check, an
                                        // error string goes to the error handler, and no answer at
                                        // all means nothing was requested, so setup starts
                                        // directly.
                                        if (permissionResponse != null) {
                                            handlePermissionResponse(permissionResponse);
                                        } else if(!TextUtils.isEmpty(error)) {
                                            handlePermissionError(error);
                                        } else {
                                            mInstance.setup();
                                        }
                                    }
                                }
                            });
                        }
                    } catch(RejectedExecutionException e) {
                        Log.d(TAG, "vgSetupExecutor got rejected " + e.getMessage());
                        currentRetires += 1;
                        if(currentRetires <= builder.getRetriesTime()) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sharedVGuard(ctx, builder);
                                }
                            }, builder.getRetriesWaitTime());
                        } else {
                            handleException(ctx, e);
                        }
                    } catch(Exception e) {
                        handleException(ctx, e);
                    } finally {
                        vgSetupExecutor.notifyJobDone();
                    }
                }

            };
        }

        checkAndRequestPermission(ctx);
    }

    /**
     * With a null context it returns at once. Because it passes an empty error code,
     * broadcastVguardInitStatus attaches no message extra, and the status intent carries only
     * init_status false.
     */
    private static void handleException(Context ctx, Exception e) {
        String message = "";
        if(ctx == null) {
            return;
        }

        if (e != null) {
            VTrackWebService webServiceHandle = new VTrackWebService();
            webServiceHandle.saveStacktrace(Stacktrace.createStacktrace(e).toString(), ctx);
            message = e.getMessage();
        }
        // broadcastVguardInitStatus is static and reads mAppCtx, so the context has to be stored
        // before the first instance exists.
        mAppCtx = ctx.getApplicationContext();
        broadcastVguardInitStatus(false, "", message);
    }

    /**
     * Synchronous entry point. It prepares the prefs and the virtual space check on an executor
     * and waits, builds the instance under double-checked locking, and starts the permission
     * check. A failure saves a stack trace, broadcasts an init failure and is rethrown to the
     * host.
     */
    public static VGuardManager sharedVGuard(final Context ctx) throws Exception {

        if (ctx == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Blocks the caller until the job calls notifyJobDone, so mPrefs and mVirtualSpaceCheck
        // are set before the instance is built.
        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                mPrefs = ctx.getSharedPreferences(APP_DID_EXIT_GRACEFULLY, 0);
                mVirtualSpaceCheck = new VirtualSpaceCheck(ctx);
                vgSingleExecutor.notifyJobDone();
            }
        });

        vgSingleExecutor.await();

        try {
            // Double checked locking pattern
            if (mInstance == null) {
                synchronized (VGuardManager.class) {
                    if (mInstance == null) {
                        // Runs first so that Config.dbHandler exists before the constructor and
                        // setup write log entries.
                        initEnv(ctx);
                        mInstance = new VGuardManager(ctx);
                        // On this path the callback is normally null, so the check falls through
                        // to setup or handlePermissionResponse on the new instance; after an
                        // earlier builder call the old callback would handle it instead.
                        checkAndRequestPermission(ctx);
                    }
                }
            }
            return mInstance;
        } catch(Exception e) {
            Log.e(TAG, "throw to host app...", e);

            VTrackWebService webServiceHandle = new VTrackWebService();
            webServiceHandle.saveStacktrace(Stacktrace.createStacktrace(e).toString(), ctx);

            broadcastVguardInitStatus(false, "", e.getMessage());

            throw e;
        }
    }

    /**
     * Decides which permissions to request. Only WRITE_EXTERNAL_STORAGE is ever requested, and
     * only when the manifest declares it and the permission activity resolves. Example: on API 28
     * with it declared, the request goes out; on API 28 without it, the callback gets (null, null)
     * and setup runs; below API 23 without READ_PHONE_STATE, startup fails with "invalid_args".
     */
    private static void checkAndRequestPermission(Context ctx) {
        // Retrieve a list of requested permissions
        final String[] requestedPermission = Utility.retrieveRequestPermissions(ctx);
        // Check valid use of READ_PHONE_STATE & WRITE_EXTERNAL_STORAGE permissions
        boolean isReadPhoneStateExist = Utility.isPermissionExistInRequestedList(requestedPermission, Manifest.permission.READ_PHONE_STATE);
        boolean isWriteExternalExist = Utility.isPermissionExistInRequestedList(requestedPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Log.d(TAG, "isReadPhoneStateExist:" + isReadPhoneStateExist);
        Log.d(TAG, "isWriteExternalExist:" + isWriteExternalExist);

        // Request for an array of permissions
        final ArrayList<String> permission = new ArrayList<>();
        // Records whether the manifest declares the permission, not whether it was granted.
        MiscData.hasReadPhoneStatePermission = isReadPhoneStateExist;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || isReadPhoneStateExist) {
            if (isWriteExternalExist) {
                permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            Intent permissionIntent = new Intent(ctx, VGuardPermissionActivity.class);
            // resolveActivityInfo returns null when the manifest does not declare
            // VGuardPermissionActivity; in that case no request is made and startup proceeds.
            final boolean activityExists = permissionIntent.resolveActivityInfo(ctx.getPackageManager(), 0) != null;

            Log.d(TAG, "activityExists:" + activityExists);

            if(activityExists && permission.size() > 0) {
                requestPermission(ctx, permission);
            } else {
                if(mPermissionCallBack != null) {
                    mPermissionCallBack.onChecked(null, null);
                } else {
                    // Reached from the synchronous entry point, where mInstance has just been
                    // assigned.
                    mInstance.setup();
                }
            }
        } else {
            if(mPermissionCallBack != null) {
                mPermissionCallBack.onChecked(null, "invalid_args");
            } else {
                // A null response fails the grant check, so this reports error 20051 if an
                // instance exists.
                handlePermissionResponse(null);
            }
        }
    }


    /**
     * Opens the log database, records build and device details in Config, writes the start entries
     * and loads the troubleshooting id. It must run before any Config.dbHandler.addLog call.
     */
    private static void initEnvImpl(final Context ctx) {
        Utility.startWatch();
        VGLogManager.init(ctx.getApplicationContext());

        Config.dbHandler = new DatabaseHandler(ctx.getApplicationContext());

        Config.dbHandler.addEnvironment();
        // Old main logs are pruned on every initialization, before the new session's start entry
        // is written.
        Config.dbHandler.pruneMainLogs();

        Config.osVer = android.os.Build.VERSION.RELEASE;
        Config.vgSdkVer = "4.9.1(721d44a)";
        Config.sdkVer = Build.VERSION.SDK_INT;
        Config.deviceType = android.os.Build.MANUFACTURER;
        Config.deviceModel = android.os.Build.MODEL;

        // Written before the id is loaded below, so this entry carries the id left by an earlier
        // instance, or null.
        Config.dbHandler.addLog(mTroubleshootingId, "---LOG START---", false);
        VGLogManager.addLog("Init", CLASS_NAME, "---LOG START---", false);

        String sdkstartLog = String.format("******** This V-OS App Protection[%s] SDK %s(%s) was built on %s ******** ",
                "debug".toUpperCase(), "4.9.1(721d44a)", "721d44a", "Apr-25-2022 at 04:31:29");

        VGLogManager.addLog("Init", CLASS_NAME, sdkstartLog, false);

        // Later replaced in onVosStart by the value read back once Vos is running.
        mTroubleshootingId = Utility.getTroubleshootingId(ctx.getApplicationContext());

        if (mTroubleshootingId != null) {
            if(Utility.isUUID(mTroubleshootingId)) {
                mIsTroubleshootingIdRandomUUID = true;
                Log.d("Troubleshooting", "Randomly generated uuid");
                Config.dbHandler.addLog(mTroubleshootingId, "Randomly generated TID", false);
            } else {
                Log.d("Troubleshooting", "SHA1 of DFP#");
            }
        } else {
            Config.dbHandler.addLog(null, "Troubleshooting ID was null", false);
        }
    }

    /**
     * Waits for initEnvImpl to finish, so the caller can log right after it returns.
     */
    private static void initEnv(final Context ctx) {
        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                initEnvImpl(ctx);
                vgSingleExecutor.notifyJobDone();
            }
        });

        vgSingleExecutor.await();
    }

    /**
     * Asks VGuardPermissionManager for the permissions. Both result and error go to the shared
     * callback when it exists, otherwise straight to the static handlers.
     */
    private static void requestPermission(final Context ctx, ArrayList<String> permission) {
        Log.d(TAG, "requestPermission");
        String[] arrPermissions = permission.toArray(new String[0]);
        VGuardPermissionManager.requestPermission(ctx, arrPermissions, new PermissionResultCallback() {
            @Override
            public void onResult(PermissionResponse permissionResponse) {
                if (mPermissionCallBack != null) {
                    mPermissionCallBack.onChecked(permissionResponse, null);
                } else {
                    handlePermissionResponse(permissionResponse);
                }
            }

            @Override
            public void onError(String error) {
                if (mPermissionCallBack != null) {
                    mPermissionCallBack.onChecked(null, error);
                } else {
                    handlePermissionError(error);
                }
            }
        });
    }


    /**
     * Fills the fields that setup and the broadcasts need: the application context (also copied to
     * Config.appCtx), the responder, the background finder, the file manager and the main handler.
     * It must finish before setup.
     */
    private void initializeImp(final Context context) {
        mAppCtx = context.getApplicationContext(); // caller should guarantee context won't be null

        Config.appCtx = mAppCtx;


        mResponder = new Responder(mAppCtx);

        mAppInBackgroundFinder = AppInBackgroundFinder.getInstance();

        mVgFilesMgr = new VGFilesManager(mAppCtx);

        // Uses the context's main looper, so handleEx callbacks reach the host on its UI thread.
        mMainHandler = new Handler(context.getMainLooper());
    }


    /**
     * Runs initializeImp on an executor and waits, so the constructor returns only with every
     * field set.
     */
    private void initialize(final Context context) {
        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                initializeImp(context);
                vgSingleExecutor.notifyJobDone();
            }
        });
        vgSingleExecutor.await();
    }


    /**
     * Prefers the "signature.vky" asset and falls back to "signature". Loading, OTA saving and
     * retry all call this method, so they always use the same file name.
     */
    private String getSignatureFileName() {
        String signatureFileFullName = "signature.vky";
        String signatureFileName = "signature";
        boolean isExistedNewSignature = Utility.isAssetFileExist(mAppCtx, signatureFileFullName);
        return isExistedNewSignature ? signatureFileFullName : signatureFileName;
    }

	/**
	 * Starts the asynchronous loads whose results arrive in onFileIOTaskComplete; because of the
	 * bitmask, the order of completion does not matter. It also runs the virtual space check and
	 * registers the LOCK_VOS receiver.
	 */
	private void setup() {
		Log.d("VGuardManager", "setup ");
		try {
			mVgFilesMgr.load("firmware", this);
			mVgFilesMgr.load("profile", this);
			String signatureFileName = getSignatureFileName();
			Log.d("VGuardManager", "setup V-Guard loading " + signatureFileName + " files");
			mVgFilesMgr.load(signatureFileName, this);
			// A loaded sig_cfs file matches none of the filename branches in onFileIOTaskComplete,
			// so it leaves vgFilesLoaded unchanged.
			boolean isExistedCFS = Utility.isAssetFileExist(mAppCtx,"sig_cfs");
			if(isExistedCFS){
				mVgFilesMgr.load("sig_cfs", this);
			}
		} catch (VGException e) {
			String msg = "setup V-Guard failed loading files (" +e.getMessage()+")";
			Config.dbHandler.addLog(mTroubleshootingId,msg,false);
			VGLogManager.addErrorLog("Init",msg,"VGuardManager",false);
		}

		// Runs the virtual space check on an executor. A positive result is broadcast as
		// VGUARD_VIRTUAL_SPACE_DETECTED and does not stop startup.
		final VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
		vgSingleExecutor.run(new Runnable() {
			
			@Override
			public void run() {
				boolean isVirtualSpace = mVirtualSpaceCheck.check();
				if (isVirtualSpace) {			
					Config.dbHandler.addLog(mTroubleshootingId,"Virtual space detected ", false);
					VGLogManager.addLog("Init","Virtual space detected","VGuardManager",false);
					Intent i = new Intent("vkey.android.vguard.VGUARD_VIRTUAL_SPACE_DETECTED");
					localBroadcast(i);
					vgSingleExecutor.notifyJobDone();
				}
			}
		});
		// On the first LOCK_VOS it locks Vos, sets bVOSLock, and forwards the intent to local
		// listeners with the lock result attached.
		mVosReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("VGuardManager", "onReceive " + intent.toString());

				Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: bVOSLock:" + bVOSLock, true);
				VGLogManager.addLog("Init","Post v-os: bVOSLock: " + bVOSLock,"VGuardManager",false);

				// Once V-OS has been locked, every later broadcast on this receiver is dropped
				// here, including the forwarding below, so only the first LOCK_VOS intent reaches
				// local listeners. Without a V-OS nothing is locked or forwarded.
				if (bVOSLock || mVos == null) {
					return;
				}

				int lockReturnCode = -1;
				if ("vkey.android.vguard.LOCK_VOS".equals(intent
						.getAction())) {

					lockReturnCode = mVos.lock();
					bVOSLock = true;
					Log.i("VGuardManager", "lockReturnCode: " + lockReturnCode);
					Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: lockReturnCode (" + lockReturnCode + ")", false);
					VGLogManager.addLog("Init","Post v-os: lockReturnCode "+lockReturnCode,"VGuardManager",false);
					
				}

				intent.setAction(intent.getAction());
				// Unlike VOS_READY, which puts a long under this key, this puts a string, for
				// example "Post v-os:0" for a lock result of 0, so receivers must read it by its
				// type.
				intent.putExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 
						"Post v-os:" + lockReturnCode);

				// The forwarded intent keeps the LOCK_VOS action and comes back to this same
				// receiver. bVOSLock is already true by then, so the early return ends it without
				// a loop.
				localBroadcast(intent);
			}
		};
		
		// Registers for LOCK_VOS only, so every intent this receiver gets carries that action.
		LocalBroadcastManager.getInstance(mAppCtx).registerReceiver(mVosReceiver,
				new IntentFilter("vkey.android.vguard.LOCK_VOS"));
	}

	/**
	 * Hands a dialog with type 2 and the given texts to VGDialogManager for display.
	 */
	private void alertQuit(String title, String msg, String btnText) {
		VGDialogMessage message = new VGDialogMessage(mAppCtx,
				2, title, msg, btnText);
		VGDialogManager.getInstance().setDialogMessage(message);
	}

	/**
	 * Permissions count as granted unless a permission other than external storage was denied.
	 * Example: permissions [WRITE_EXTERNAL_STORAGE, CAMERA] with results [denied, granted] give
	 * true, and a denied CAMERA gives false. An empty or null result array gives false, and
	 * results beyond the length of the permission array are ignored.
	 */
	private static boolean isGrantedExcludeStoragePermission(PermissionResponse permissionResponse) {
		int[] mGrantResult = permissionResponse.getGrantResult();
		String[] mPermission = permissionResponse.getPermission();

		boolean result = false;
		if (mGrantResult != null && mGrantResult.length > 0) {
			// Granted unless a permission other than external storage was denied.
			result = true;

			int permissionLength = mPermission.length;
			for (int i = 0; i < mGrantResult.length; i++) {
				if (mGrantResult[i] != PackageManager.PERMISSION_GRANTED && i < permissionLength) {
					if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(mPermission[i])) {
						return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * A grant starts setup. Anything else reports 20051 to the host handler after 100 ms and
	 * broadcasts an init failure. Without an instance it only logs.
	 */
	private static void handlePermissionResponse (PermissionResponse permissionResponse) {
		if (mInstance != null) {
			if (permissionResponse != null &&  isGrantedExcludeStoragePermission(permissionResponse)) {
				mInstance.setup();
			} else {
				String msg = new StringBuilder("V-Guard could not receive requested permission, ").append(
				permissionResponse != null ? permissionResponse.toString() : "").toString();

				Log.i("VGuardManager", msg);
				// The 100 ms delay posts to the main handler, which looks up mExHandler when the
				// runnable runs, so a handler set just after this call still receives the error.
				mInstance.handleEx(new VGException("20051"),100);
				Config.dbHandler.addLog(mTroubleshootingId, msg,true);

				broadcastVguardInitStatus(false, "20051", "V-Guard could not receive requested permission");
			}
		} else {
			if (Config.dbHandler != null) {
				String msg = new StringBuilder("V-Guard instance is null ").append(
				permissionResponse != null ? permissionResponse.toString() : "").toString();
				Config.dbHandler.addLog(mTroubleshootingId, msg,true);
			}
		}
	}

	/**
	 * Every error reports 20051 first; the error string only chooses the log text:
	 * "trns_activity_not_found", "invalid_args" or unknown.
	 */
	private static void handlePermissionError (String error) {
		if (mInstance != null) {
			mInstance.handleEx(new VGException("20051"),100);
			if(error != null && error.equals("trns_activity_not_found")) {
				Log.i("VGuardManager", "V-Guard could not receive requested permission,  VGuardPermissionActivity not found");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission,  VGuardPermissionActivity not found" ,true);
			}
			else if(error != null && error.equals("invalid_args")) {
				Log.i("VGuardManager", "V-Guard could not receive requested permission,  Invalid arguments");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission,  Invalid arguments",true);
			}
			else {
				Log.i("VGuardManager", "V-Guard could not receive requested permission,  unknown error");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission,  unknown error",true);
			}
		} else {
			Log.i("VGuardManager", "V-Guard instance is null");
			Config.dbHandler.addLog(mTroubleshootingId, "V-Guard instance is null",true);
		}
	}

	/**
	 * Starts a scan only when the app is not disabled, the policy checks have passed and the
	 * signature is installed; otherwise it returns without any signal. Results come back through
	 * onScanComplete.
	 */
	@Override
	public void requestScan() {
		if (!mIsDisabled && mHasPassedPolicyChecks
				&& mIsReadyToStartScan) {
			Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: requestScan", true);
			VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: requestScan", false);

			Log.d("VGuardManager", "requestScan");
			DevLog.d("VGuardManager", "Scan started!");
			Log.d("VGuardManager", "Using signature: " + mSignatureVersion);

			// Set before startScan, so the flag is already true if the engine calls back
			// synchronously.
			mHasStartedScan = true;
			mEngine.startScan();

			Gson gson = new Gson();
			String deviceInfoJson = gson.toJson(DeviceInfo.sharedInstance(mAppCtx));

			Config.dbHandler.addLog(mTroubleshootingId,"deviceInfo: " + deviceInfoJson, true);
			VGLogManager.addLog("Info", "VGuardManager", "deviceInfo: " + deviceInfoJson, true);
		}
	}

	/**
	 * Probes the stored application context with a cheap PackageManager call and replaces it when
	 * that throws. It records a resumed Activity through a WeakReference so the activity can still
	 * be collected, then runs the shared resume steps.
	 */
	@Override
	public void onResume(VGuardLifecycleHook hook, Context context) {

	    // Recover the application context if the stored one is no longer usable.
		try {
			mAppCtx.getPackageManager().getSystemSharedLibraryNames();
		} catch (RuntimeException e) {

			mAppCtx = context.getApplicationContext();

			Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onResume " + e.getMessage(), false);
			VGLogManager.addLog("Init", "lifecycle: onResume " + e.getMessage(), "VGuardManager", false);

		}


		if (context instanceof Activity) {
			Log.d("VGuardManager", "VGuardManager assigned to activity");
			Config.weakVisibleActivity = new WeakReference<>((Activity) context);
		}
		onResume(hook);
	}

	/**
	 * Shared resume steps: overlay service, crash detection through the graceful-exit flag, dialog
	 * status, policy recheck, host hook and VOS_READY rebroadcast. An OutOfMemoryError is reported
	 * as 20080.
	 */
	@Override
	public void onResume(VGuardLifecycleHook hook) {
		Log.d("VGuard-lifecycle", "onResume");
		try {
			toggleService();
			/*
			 * If the previous session did not exit gracefully,
			 * request the troubleshooting logs to be sent.
			 */
			if (!mPrefs.contains("vkey.android.vguard.appDidExitGracefully")) {
				mPrefs.edit().putBoolean("vkey.android.vguard.appDidExitGracefully", false).apply();
			} else {
				if (!mPrefs.getBoolean("vkey.android.vguard.appDidExitGracefully", false)) {
					Intent i = new Intent("vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS");
		
					localBroadcast(i);
				}
				mPrefs.edit().putBoolean("vkey.android.vguard.appDidExitGracefully", false).apply();
			}
			VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
			// The policy result is refreshed on each resume, so an expiry reached while the app
			// was in the background now blocks requestScan.
			if (mPolicy != null) {
				mHasPassedPolicyChecks = mPolicy
						.hasPassedExpiryAndTimeLimitChecks();
	
			}
	
			if (hook != null) {
	
				hook.onResume(mAppInBackgroundFinder);
			}
			Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onResume", false);

			// Sends the cached VOS_READY again for receivers registered after startup; it stays
			// null until startVos has run.
			if(mVosReadyIntent != null){
				Config.dbHandler.addLog(mTroubleshootingId, "Broadcasting VOS_READY intent in onResume", true);
				localBroadcast(mVosReadyIntent);
			} else {
				Config.dbHandler.addLog(mTroubleshootingId, "VOS_READY intent is null in onResume", true);
			}
		} catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId,"onResume"+e.getMessage(), false);
			handleEx(new VGException("20080"));
		}
	}
	
	/**
	 * Stops the overlay service and broadcasts VGUARD_STOP_OVERLAY_SERVICE before the host hook
	 * runs. An OutOfMemoryError is reported as 20080.
	 */
	@Override
	public void onPause(VGuardLifecycleHook hook) {
		Log.d("VGuard-lifecycle", "onPause");
		try {

			stopOverlayService();

			Intent i = new Intent("vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE");

			localBroadcast(i);

			if (hook != null) {
				hook.onPause(mAppInBackgroundFinder);
			}
			Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onPause", false);
		} catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId,"onPause"+e.getMessage(), false);
			handleEx(new VGException("20080"));
		}
	}
	
	/**
	 * Writes true to the graceful-exit flag before cleanup, so the next onResume does not request
	 * troubleshooting logs.
	 */
	@Override
	public void destroy() {
		mPrefs.edit().putBoolean("vkey.android.vguard.appDidExitGracefully", true).apply();
		Log.d("VGuard-lifecycle", "onDestroy");

		Config.dbHandler.addLog(mTroubleshootingId,"lifecycle: onDestroy",false);
		VGLogManager.addLog("Misc","VGuardManager","lifecycle: onDestroy",false);
		
		cleanup();
	}
	
	/**
	 * Builds a new wrapper on each call around the running Vos; mVos is set in startVos, so this
	 * needs startup to have reached that point.
	 */
	@Override
	public CryptoAPI getCrypto() {
		return new CryptoWrapper(mVos.getVosWrapper());
	}

	/**
	 * Replaces any handler supplied by the builder.
	 */
	@Override
	public void setVGExceptionHandler(VGExceptionHandler exHandler) {
		mExHandler = exHandler;
	}

	/**
	 * When a host handler exists, it broadcasts the exception message on the status action and
	 * posts the exception to the handler on the main thread. Without a handler it does nothing at
	 * all.
	 */
	private void handleEx(final Exception e) {
		if (mExHandler != null) {
            Intent i = new Intent("vkey.android.vguard.status");
            i.putExtra("vkey.android.vguard.message", e.getMessage());
			localBroadcast(i);
			mMainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mExHandler.handleException(e);
				}
			});
		}
	}
	
	/**
	 * Posts whenever the main handler exists and checks the host handler only when the delay
	 * expires.
	 */
	private void handleEx(final Exception e, long delayMillis) {
		if (mMainHandler != null) {
			mMainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mExHandler != null) {
						mExHandler.handleException(e);
					}
				}
			}, delayMillis);
		}
	}
	
	/**
	 * Receives engine scan results as well as the empty lists sent by onNotified. The alertCaller
	 * value decides whether buffered threats are processed now ("threatResponseDialogL3") or only
	 * collected.
	 */
	@Override
	public void onScanComplete(List<Threat> threats, String alertCaller) {

		Log.d("VGuardManager", "onScanComplete");

		// Adds one threat per raised native flag to the same list that is deduplicated and sent
		// below.
		processDetectedThreats(threats);

		// Duplicates are removed with Threat's equals and hashCode; setState still receives the
		// full list, duplicates included.
		Set<Threat> uniqueThreats = new HashSet<>(threats);
		setState(threats);
		ArrayList<BasicThreatInfo> sanitized = new ArrayList<>();
		if (!uniqueThreats.isEmpty()) {
			Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: scan complete, threats found", true);
			VGLogManager.addLog("Scan","VGuardManager","Post v-os: scan complete, threats found",true);
			
			DevLog.d("VGuard", "Scan complete, threats found!");

			for (Threat t : uniqueThreats) {
				BasicThreatInfo i = t.getBasicInfo();
				sanitized.add(i);
				VGLogManager.addLog("Scan","VGuardManager","Found: " + i.toString(),true);
				DevLog.e("VGuard", i.getThreatInfo());
				DevLog.e("VGuard", i.getThreatName());
				DevLog.e("VGuard", Threat.getThreatName(i.getThreatClass()));
			}
		} else {
			Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: scan complete, no threats found", true);
			VGLogManager.addLog("Scan","VGuardManager","Post v-os: scan complete, no threats found",true);
			DevLog.d("VGuard", "Scan complete, no threats found!");
		}

		// Config.hostname comes from the decrypted profile in onVosStart, so reporting only
		// happens once a profile is loaded and names a server.
		if (Config.hostname != null && Config.hostname.trim().length() > 0) {
            // Without a threat-intelligence URL, each completion sends an activation and threat
            // report. With one, threats are buffered, processed on the L3 caller, and a heartbeat
            // is sent on every completion.
            if (TextUtils.isEmpty(Config.threatIntelligenceServerUR))
                postActivationThreatReportWS(sanitized);
            else {
                if(sanitized.size() > 0) {
                    mSanitizedL1L2Threats.addAll(sanitized);
                }
                // Example: a completion with caller "threatResponseDialogVOS" only adds to the
                // buffer; the next completion with caller "threatResponseDialogL3" processes
                // everything collected so far and starts a new buffer.
                if("threatResponseDialogL3".equals(alertCaller)){
                    processCuckooScanFeature(mSanitizedL1L2Threats);
                    mSanitizedL1L2Threats = new ArrayList<>();
                }
                postHeartBeatWS();
            }
		}

		// SCAN_COMPLETE is sent on every completion, whether or not a report was sent, and carries
		// the deduplicated list.
		Intent i = new Intent("vkey.android.vguard.SCAN_COMPLETE");
		i.putParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT", sanitized);
		localBroadcast(i);
	}

	/**
	 * From API 24 (N) up, it runs the cuckoo-filter path, with an update check when Utility says
	 * one is due. Below that, it sends device, app and misc info once per instance and
	 * synchronises the scan result directly.
	 */
	private void processCuckooScanFeature(ArrayList<BasicThreatInfo> sanitized){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Kept so that progressCuckooFilterScanThreats can merge these engine threats with the
			// cuckoo-filter results before synchronising.
			mDetectedThreatsOldMethod = sanitized;
			boolean isUpdateCheck = Utility.isUpdateCheckCFSExceptionList(mAppCtx, mTroubleshootingId);

			Config.dbHandler.addLog(Config.troubleshootingId,"ThreatIntelligenceisUpdateCheck: "+isUpdateCheck, true);

			if (isUpdateCheck) {
				updateCheckCFSExceptionListWS();
			} else {
				progressCuckooFilterScanThreats();
			}

		}else{
			if (mIsFirstLaunched == 1) {
				mIsFirstLaunched = 0;
				sendDeviceInfo(false);
				sendAppInfo();
				postSendMicsInfoWS();
			}

			mDetectedThreats = sanitized;
			synchronise(mDetectedThreats);
		}
	}

	/**
	 * SHA-256 of the DeviceItem's JSON. The same device gives the same hash, and it is returned
	 * empty if SHA-256 is unavailable.
	 */
	private String getDeviceInfoHash(DeviceItem deviceitem) {
		String deviceInfoData = JsonUtil.toJsonString(deviceitem);
		String deviceInfoHashed = "";
		try {
			deviceInfoHashed = Utility.shaHashing(deviceInfoData, SHAMode.SHA256);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return deviceInfoHashed;
	}

	/**
	 * Public form: always forces the send, skipping the cached success check in
	 * postSendDeviceInfoWS, although the data sync setting can still stop it.
	 */
	@Override
	public boolean sendDeviceInfo() {
		return sendDeviceInfo(true);
	}

	/**
	 * Applies the flag to both trust managers; ExtendedStrictTrustManager is only used from API 24
	 * (N) up.
	 */
	@Override
	public void allowsArbitraryNetworking(boolean allow) {
		VGLogManager
		.addLog("Misc","VGuardManager","setAllowsArbitraryNetworking " + allow,false);
		StrictTrustManager.setAllowsArbitraryNetworking(allow);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			ExtendedStrictTrustManager.setAllowsArbitraryNetworking(allow);
		}
	}

	/**
	 * Always recomputes the device hash and stores it for the data sync check. It posts only when
	 * no data sync time is stored or the stored value is "-1"; for any other value it returns
	 * false without posting.
	 */
	private boolean sendDeviceInfo(boolean isForceSend) {

		SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);

		DeviceItem deviceitem = repairDeviceItem();
		String deviceInfoHashed = getDeviceInfoHash(deviceitem);
		mDeviceInfoHash = deviceInfoHashed;

		String bodyDataSend = repairSendDeviceBodyData(deviceInfoHashed, deviceitem);

		// A stored data sync time means the server tracks this device through postDataSyncCheckWS,
		// which asks for device info itself when needed.
		String dataSycnSetupTime = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
		if (dataSycnSetupTime != null && !dataSycnSetupTime.equals("-1")) {
			return false;
		}

		return postSendDeviceInfoWS(isForceSend, bodyDataSend);

	}

	/**
	 * Same pattern as sendDeviceInfo: the app hash is always stored for ad_hash, and the post is
	 * skipped once a data sync time is set, except when that value is "-1".
	 */
	private void sendAppInfo() {
		AppInfoModel appInfoModel = repareAppInfoModel();
		String appInfoModelString = JsonUtil.toJsonString(appInfoModel);
		String adHash = "";
		try {
			adHash = Utility.shaHashing(appInfoModelString, SHAMode.SHA256);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		mApplicationDataHash = adHash;


		String dataSycnSetupTime = SecurePreferences.getInstance(Config.appCtx).get("com.v-key.v-guard.data_sync_check_success_pref_tag");
		if (dataSycnSetupTime == null || dataSycnSetupTime.equals("-1")) {
			postSendAppInfoWS(false, appInfoModel);
		}
	}

	/**
	 * Moves a saved OTA profile into use before applying responses, so a downloaded profile takes
	 * effect at the next scan completion rather than when it was saved. Returns false when no
	 * profile exists.
	 */
	private boolean setState(List<Threat> threats) {
		if (isProfileUpdateAvailable && mProfileOTA != null ) {
			mProfile = mProfileOTA;
			mPolicy = mProfileOTA.getPolicy(mAppCtx);
			mHasPassedPolicyChecks = mPolicy
					.hasPassedExpiryAndTimeLimitChecks();
			isProfileUpdateAvailable = false;
			mProfileOTA = null;
			Log.d("VGuardManager", "use the mProfileOTA");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: received profile OTA update on scanning", true);
		}

		if (mProfile == null) {
			return false;
		}

		// Applies the profile's configured reactions to this scan's threats; the result is only
		// logged here.
		boolean isDisabled = mResponder.respond(mProfile, threats);
		
		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: setState isDisabled (" + isDisabled + ")", true);
		VGLogManager.addLog("Scan","VGuardManager","Post v-os: setState isDisabled (" + isDisabled + ")",false);

		return isDisabled;
	}

	/**
	 * Builds the activation part of the threat report from package, version, OS release,
	 * troubleshooting id, profileId and device details. The OS code "2" matches the one in
	 * createAppSignatoryData. Lookup failures are wrapped in VGException.
	 */
	private JSONObject generateActivation() throws VGException {
		JSONObject activation = null;
		PackageManager pm = mAppCtx.getPackageManager();
		PackageInfo pInfo;
		try {
			pInfo = pm.getPackageInfo(mAppCtx.getPackageName(), 0);
			String app = mAppCtx.getPackageName();
			String ver = pInfo.versionName;
			String osVersion = android.os.Build.VERSION.RELEASE;
			String os = Integer.toString(2);
			String identifier = mTroubleshootingId;
			String profileId = mProfile.getString("profileId");
			activation = Activation.createActivation(app, ver, osVersion, os, identifier, profileId,
					Config.deviceType, Config.deviceModel);
		} catch (PackageManager.NameNotFoundException | JSONException e) {
			throw new VGException(e);
		}

		return activation;
	}

	/**
	 * This method is used to stop VGuard functionality.
	 */
	private void cleanup() {
		// make sure we clean up everything turned on by VGuardManager
		LocalBroadcastManager.getInstance(mAppCtx).unregisterReceiver(mVosReceiver);

		// The scan is stopped before Vos, so the engine is not running when the runtime shuts
		// down.
		if (mEngine != null) {
			mEngine.stopScan();
		}

		if (mAppInBackgroundFinder != null) {
			mAppInBackgroundFinder.destroy();
		}

		if (mVos != null) {
			Log.i("VGuard-lifecycle","Stopping V-OS");
			mVos.stop();
			Config.dbHandler.addLog(mTroubleshootingId, "cleanup: v-os stop",false);
			VGLogManager.addLog("Misc", "VGuardManager","cleanup: v-os stop", false);
		}

		// If start is still running, the interrupt makes onVosStart skip its work when start
		// returns.
		if (mStartVosThread != null) {
			Log.d("VGuard-lifecycle","mStartVosThread.isAlive(): " + mStartVosThread.isAlive());
			if (mStartVosThread.isAlive()) {
				Log.i("VGuard-lifecycle","Interrupting v-os thread");
				mStartVosThread.interrupt();
				Config.dbHandler.addLog(mTroubleshootingId, "cleanup: v-os thread interrupt",false);
				VGLogManager.addLog("Init", "VGuardManager","cleanup: v-os thread interrupt", false);
			}
		}

		// Stops the HTTP request service's processing; onVosStart turns it back on at the next
		// start.
		ProcessHttpRequestIntentService.setShouldContinue(false);
		
		// Clearing the singleton lets the next sharedVGuard build a new instance; the statics and
		// Config are reset just below.
		mInstance = null;
		mIsFirstLaunched = 0;
		mTroubleshootingId = null;
		Config.globalExitApp = false;
		Config.cleanup();
		
		mProfile = null;
		mProfileOTA = null;
		mCustomerKey = null;
		mProfileData = null;

		mSignatureFileKey = null;
		mIsVosStarted = false;

        mVirtualSpaceCheck = null;
		
		// Cleared so that the next builder entry point creates a new callback holding its own
		// context and builder.
		mPermissionCallBack = null;
		
		// By now mTroubleshootingId is null, so the end entry is written without an id; the
		// database is then closed.
		Config.dbHandler.addLog(mTroubleshootingId, "---LOG END---",false);
		VGLogManager.addLog("Init", "VGuardManager","---LOG END---", false);
		Config.dbHandler.close();

		Log.i("VGuard-lifecycle","End of cleanup");
	}

	/**
	 * Runs once all three startup files are loaded. Outside debug it stops with 20050 in an
	 * emulator; otherwise it prepares the key buffers, takes the builder's memory setting and
	 * starts Vos with the firmware binary.
	 */
	private void onVGFilesLoaded() throws VGException {
		Config.dbHandler.addLog(mTroubleshootingId,
				"Pre v-os: Embedded files loaded sucessfully", false);
		VGLogManager.addLog("Init", "VGuardManager",
				"Pre v-os: Embedded files loaded sucessfully", false);
        if(Utility.isInEmulator() && !VGuardFactory.debug){
            Config.dbHandler.addLog(mTroubleshootingId,
                    "Pre v-os err: In emulator, debug not set", false);
            VGLogManager.addLog("Init", "VGuardManager",
                    "Pre v-os err: In emulator, debug not set", false);
            throw new VGException("20050");
        }

		Log.i("VGuard-lifecycle","embedded files are read successfully");

		Log.i("VGuard-lifecycle","start V-OS with new parameters to passed in...");
		// 16 × 2 = 32 zero bytes for start to fill with the customer key.
		mCustomerKey = new byte[16 * 2];

		// Passed to start in slot 0 of sigKeyInOut; start writes the signature file key back into
		// that slot.
		mSignatureKeyCiphertextAndIV  = mSignature.getEncryptedKey();
		if (mBuilder != null ) {
			// Overwrites any value from setMemoryConfiguration whenever a builder exists, so that
			// setter only matters on the context-only path.
			memoryConfiguration = mBuilder.getMemoryConfiguration();
		}
		startVos(mFirmware.getBinary());
	}

	private boolean isAppDisabled() {
		return mResponder.isAppDisabled(mProfile);
	}

	/**
	 * Registers this class for Vos callbacks before start, so events raised during start reach
	 * onNotified. It then runs start on a named worker thread whose uncaught failures are saved as
	 * stack traces.
	 */
	private void startVos(final byte[] firmware) {
		Log.i("VGuard-lifecycle","**********startVos**********");
		Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os",false);
		VGLogManager.addLog("Init", "VGuardManager","Pre v-os: starting v-os", false);
		VGDialogManager.getInstance().setGeoFenceStatus(false);
		mVos = new Vos(mAppCtx);
		mVos.registerVosWrapperCallback(this);

		Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: before mStartVosThread",false);
		VGLogManager.addLog("Init", "VGuardManager","Pre v-os: before mStartVosThread", false);
		mStartVosThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Config.dbHandler.addLog(mTroubleshootingId, "In mStartVosThread, run()",false);
					VGLogManager.addLog("Init", "VGuardManager","In mStartVosThread, run()", false);
					double startWatch;
                    // In-out holder: slot 0 holds the encrypted signature key before start and the
                    // decrypted key after it.
                    byte[][] sigKeyInOut = new byte[][]{mSignatureKeyCiphertextAndIV};
					startWatch = Utility.startWatch();
					Config.dbHandler.addLog(mTroubleshootingId, "MemoryConfiguration Mode = " + memoryConfiguration.toString(),false);
					VGLogManager.addLog("Init", "VGuardManager","Pre v-os: starting v-os with $s memory configuration", false,memoryConfiguration.toString());
					long vosReturnCode ;
					if (memoryConfiguration == MemoryConfiguration.HIGH) {
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os with HIGH memory configuration",false);
						// The HIGH configuration passes two extra arguments: 16 × 1024 × 1024 =
						// 16,777,216 and 1024 × 1024 = 1,048,576.
						vosReturnCode = mVos.start(16 * 1024 * 1024,1024 * 1024, firmware, mCustomerKey, mCustomerId, mCustomerFeature, sigKeyInOut);
					} else {
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os with DEFAULT memory configuration",false);
						vosReturnCode = mVos.start(firmware, mCustomerKey, mCustomerId, mCustomerFeature, sigKeyInOut);
					}
					Utility.stopWatch(startWatch, "Time taken to start V-OS; ");

					Log.i("VGuard-lifecycle","vos return code: " + vosReturnCode);
					VosWrapper vosWrapper = VosWrapper.getInstance(mAppCtx);
					// The crypto mode decides the key length. Mode 1 keeps the whole buffer
					// written back by start; any other mode copies its first 16 bytes.
					int cryptoMode = vosWrapper.getCryptoMode();
					Config.dbHandler.addLog(mTroubleshootingId, "Crypto Mode = " + cryptoMode,false);
					VGLogManager.addLog("Init", "VGuardManager","Crypto Mode = " + cryptoMode, false);
					Log.i("Crypto", "Crypto Mode = " + cryptoMode);
					if (cryptoMode == 1) {
						mSignatureFileKey = sigKeyInOut[0];
						Log.i("VGuard-lifecycle","v-guard crypto mode: CRYPTO_MODE_PQR");
					} else {
						byte[] temp = sigKeyInOut[0];
						mSignatureFileKey = new byte[16];
						System.arraycopy(temp, 0, mSignatureFileKey, 0, 16);
						Log.i("VGuard-lifecycle","v-guard crypto mode: CRYPTO_MODE_NORMAL");
					}
					Log.i("VGuard-lifecycle","signature file key length: "+mSignatureFileKey.length);

					// Maps known negative codes to VGException codes: -8 to 20035, -1005 to 20032,
					// -1006 to 20033, -1007 to 20030, -1008 to 20031. Any other code becomes its
					// own text, so -3 becomes "-3". VOS_READY and onVosStart still follow.
					if (vosReturnCode < 0) { // V-OS failed to start
						Log.e("VGuard-lifecycle","V-OS start failure");
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: v-os start failure (" + vosReturnCode + ")",false);
						VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: v-os start failure (" + vosReturnCode + ")", false);
						Log.e("VGuard-lifecycle","customerKey length: "+mCustomerKey.length);
						Log.e("VGuard-lifecycle","customerId: "+mCustomerId[0]);
						Log.e("VGuard-lifecycle","customerFeature: "+mCustomerFeature[0]);
						if (vosReturnCode == -8) {
							VGuardManager.this.handleEx(new VGException("20035"));
                            Config.dbHandler.addLog(mTroubleshootingId, "V-OS Failed with Trust Storage Error.",false);
							VGLogManager.addLog("Init", "VGuardManager","V-OS Failed with Trust Storage Error.", false);
                        }else if (vosReturnCode == -1005) {
							VGuardManager.this.handleEx(new VGException("20032"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license signer cert mismatch",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license signer cert mismatch", false);
						} else if (vosReturnCode == -1006) {
							VGuardManager.this.handleEx(new VGException("20033"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license package name mismatch",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license package name mismatch", false);
						} else if (vosReturnCode == -1007) {
							VGuardManager.this.handleEx(new VGException("20030"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license missing",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license missing", false);
						} else if (vosReturnCode == -1008) {
							VGuardManager.this.handleEx(new VGException("20031"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license corrupted",false);
							VGLogManager.addLog("Init", "VGuardManager","Pre v-os err: license corrupted", false);
						} else {
							VGuardManager.this.handleEx(new VGException(vosReturnCode + ""));
						}
					} else {
						// The builder's networking flag is applied only after a successful start.
						if (mBuilder != null) {
							allowsArbitraryNetworking(mBuilder.isAllowsArbitraryNetworking());
						}
					}

					// broadcast that V-OS is ready sending return code
					mVosReadyIntent = new Intent("vkey.android.vguard.VOS_READY");
					// Carries the raw start code as a long, so listeners can tell success (zero or
					// more) from failure.
					mVosReadyIntent.putExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", vosReturnCode);
					localBroadcast(mVosReadyIntent);

					// Runs on this worker thread whatever the result; onVosStart does its own
					// license check.
					VGuardManager.this.onVosStart(vosReturnCode);

				} catch (VGException ex) {
					VGuardManager.this.handleEx(ex);
				}
			}
		});

		mStartVosThread.setName("vosThread");
		mStartVosThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				
				Log.e("VGuardManager", "VG report---------: Cause ---------");
				Log.e("VGuardManager", "Thread: "+ thread.getName(),ex);
				VTrackWebService webServiceHandle = new VTrackWebService();
		        webServiceHandle.saveStacktrace(Stacktrace.createStacktrace(ex).toString(), mAppCtx);
		        VGLogManager.addErrorLog("Init", "VGuardManager", Stacktrace.createStacktrace(ex).toString(), false);
				Log.e("VGuardManager", "-----------------------------------");
			}
		});
		mStartVosThread.start();
	}

	/**
	 *  save profile to local storage.
	 * @param data Json of profile
	 * @param filename string
	 * @param fileIOListener  fileIOListener
	 */
	private void saveToLocal(String data, String filename, FileIOListener fileIOListener) {
		// Saves the text as UTF-8. An encoding failure goes to the same listener, so callers
		// handle a single completion path.
		try {
			mVgFilesMgr.save(filename, data.getBytes("UTF-8"), fileIOListener);
		} catch (UnsupportedEncodingException e) {
			Log.e("VGuardManager", "VGuardManager", e);
			fileIOListener.onFileIOTaskComplete(new FileIOResult(e,null));
		}
	}

	/**
	 * This method is used to fetch profile update from server.
	 */
	private void getProfileWS() throws JSONException {
		// Utility's OTA timer throttles the request; when a check is not yet due, only a pending
		// entry is logged.
		if (!Utility.shouldCheckForOTAUpdate(OTAUpdateCheck.PROFILE)){
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Pending getProfileWS",
					true);
			return;
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: getProfileWS", true);
			VGLogManager.addLog("OTA", "VGuardManager", "Post v-os: getProfileWS", false);
		}
		Log.d("VGuard-lifecycle","getProfileWS");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String app = mAppCtx.getPackageName();
		// Without a loaded profile no request is sent, because the server compares the profileId
		// and profileModified sent below.
		if(mProfile !=null) {
			params.add(new BasicNameValuePair("profileId", mProfile.getString("profileId")));
			params.add(new BasicNameValuePair("profileModified", mProfile.getString("profileModified")));
			params.add(new BasicNameValuePair("app", app));

			try {
				String appVer = mAppCtx.getPackageManager().getPackageInfo(
					app,0).versionName;
				params.add(new BasicNameValuePair("ver", appVer));
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("VGuardManager", "VGuardManager", e);
			}

			params.add(new BasicNameValuePair("_type", "json"));

			VTrackWebService vtrackWebService = new VTrackWebService();
			// The reply arrives in onProfileResponse.
			vtrackWebService.getOTAUpdate(OTAUpdateCheck.PROFILE, params, this, mAppCtx);
        }
	}

	/**
	 * Updates the OTA timestamp for any reply. A non-empty reply must decrypt with the customer
	 * key into JSON with a "profile" field before it is saved; only after a successful save does
	 * setState use it. The isCordovaApp step runs after every reply.
	 */
	@Override
	public void onProfileResponse(String response) {
		Utility.updateTimeStampOTA(OTAUpdateCheck.PROFILE);
		if (response != null && response.trim().length() > 0) {
			Log.i("VGuard-lifecycle","onProfileResponse\n" + response);
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onProfileResponse", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: onProfileResponse", true);
			try {
				boolean isDecryptSuccess = false;
				try {
					// Base64-decodes, decrypts with the customer key, and reads the "profile"
					// string of the resulting JSON.
					byte[] responseBuff = SimpleCryptoUtil.decodeBase64(response.getBytes(StandardCharsets.UTF_8));
					byte[] decryptedResponseBuff =SimpleCryptoUtil.newDecrypt(responseBuff,mCustomerKey);
					JSONObject obj = new JSONObject(new String(decryptedResponseBuff));
					String profile = obj.getString("profile");
					mProfileOTA = Profile.create(profile);
					isDecryptSuccess = true;
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: OTA profile decrypted", true);
				} catch (Exception e) {
					Log.e("VGuardManager", "VGuardManager", e);
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: Problem creating JSON from server response:"
							+e.getMessage(), true);
					isDecryptSuccess = false;
				}

				if (isDecryptSuccess) {
					// Saves the original encrypted reply, not the decrypted one, so the next
					// startup loads and decrypts it the same way as the embedded profile.
					saveToLocal(response, "profile", new FileIOListener() {

						@Override
						public void onFileIOTaskComplete(FileIOResult result) {
							if (result.e != null) {
								Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: save updated profile to internal storage failed:"
										+ result.e.getMessage(), true);
								mProfileOTA = null;
							} else {
								Log.i("VGuardManager", result.fileWrappers.get(0).filename + " loaded");
								Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: OTA profile has saved on internal storage", true);
								isProfileUpdateAvailable = true;
							}
						}
					});

					// Only chooses the log text; the swap happens in setState at the next scan
					// completion in either case.
					if (mEngine.isScanning()) {
						Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates after scan completes", true);
						Log.i("VGuard-lifecycle","profile comes in after scan completes");
					} else {
						Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates before scan completes", true);
						Log.i("VGuard-lifecycle","profile comes in before scan completes");
					}
				} else {
					Log.i("VGuard-lifecycle","onProfileResponse profile decrypted failed");
					DevLog.d("VGuard","onProfileResponse profile decrypted failed");
					Config.dbHandler.addLog(mTroubleshootingId, "onProfileResponse profile decrypted failed",
							true);
				}
			} catch (Exception e) {
				Log.e("VGuardManager", "VGuardManager", e);
				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: Problem creating JSON from server response",
						true);
				VGLogManager.addErrorLog("OTA", "VGuardManager",
						"Post v-os err: Problem creating JSON from server response", true);
				VTrackWebService webServiceHandle = new VTrackWebService();
				webServiceHandle.saveStacktrace(Stacktrace.createStacktrace(e).toString(), mAppCtx);

				handleEx(new VGException("20011"));
			}
		} else {
			Log.i("VGuard-lifecycle","onProfileResponse is null");
            Log.i("VGuard-lifecycle","No profile updates");
            DevLog.d("VGuard","No profile updates");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: No profile updates", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: No profile updates", true);
		}

		// When Utility.isCordovaApp returns true, sslHackForCordovaApps contacts the extra SSL
		// lookup domains.
		if (Utility.isCordovaApp(mAppCtx)) {
			Log.i("cordova", "Cordova app detected...");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Cordova app detected", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: Cordova app detected", true);
			sslHackForCordovaApps();
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Native app detected", true);
			VGLogManager.addLog("OTA", "VGuardManager","Post v-os: Native app detected", true);
			Log.i("cordova", "Native app detected...");
		}
	}

	/**
	 * Asks for a firmware newer than mFirmwareVersion, throttled by the OTA timer. The reply goes
	 * to onFirmwareResponse, and the firmware is saved for the next startup, not applied now.
	 */
	private void getFirmwareWS() throws JSONException {

		// CHECK TIMER FOR BEST SEND FIRMWARE REQUEST
		if (Utility.shouldCheckForOTAUpdate(OTAUpdateCheck.FIRMWARE) == false) {
			Config.dbHandler
					.addLog(mTroubleshootingId,
							"Post v-os: Pending getFirmwareWS", true);
			return;
		}

		Config.dbHandler.addLog(mTroubleshootingId,
				"Post v-os: getFirmwareWS", true);
		VGLogManager.addLog("OTA", "VGuardManager",
				"Post v-os: getFirmwareWS", true);
		Log.d("VGuard-lifecycle", "getFirmwareWS");

		List<NameValuePair> params = new ArrayList<>();
		VTrackWebService webServiceHandle = new VTrackWebService();
		params.add(new BasicNameValuePair("currentVer", mFirmwareVersion));
		params.add(new BasicNameValuePair("_type", "json"));
		params.add(new BasicNameValuePair("companyId", Integer.toString(Config.customerId)));
		webServiceHandle.getOTAUpdate(OTAUpdateCheck.FIRMWARE, params, this,
				mAppCtx);
		// Drops the parsed firmware once the request is queued; in this class only onVGFilesLoaded
		// reads mFirmware, before start.
		mFirmware = null;
	}

	/**
	 * Updates the OTA timestamp, then saves a valid reply as the firmware file for the next
	 * startup. Empty and invalid replies only broadcast a status message.
	 */
	@Override
	public void onFirmwareResponse(String firmwareResponse) {
		Utility.updateTimeStampOTA(OTAUpdateCheck.FIRMWARE);

		if (firmwareResponse != null && firmwareResponse.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: onFirmwareResponse", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: onFirmwareResponse", true);
			Log.i("VGuard-lifecycle", "onFirmwareResponse\n" + firmwareResponse);
			// file write task
			String firmwareSignatureFlag = "@f";
			// A valid reply ends with "@f"; for example "...@f" is saved and anything else is
			// reported as invalid.
			if (firmwareResponse.endsWith(firmwareSignatureFlag)) {
				saveToLocal(firmwareResponse, "firmware",
						new FileIOListener() {
							@Override
							public void onFileIOTaskComplete(FileIOResult result) {
								if (result.e != null) {
									Log.e("VGuardManager", "VGuardManager",
											result.e);
									Intent intent = new Intent(
											"vkey.android.vguard.status");
									intent.putExtra("vkey.android.vguard.message",
											"firmware loaded");
									localBroadcast(intent);
								} else {
									Log.i("VGuardManager",
											result.fileWrappers.get(0).filename
													+ " loaded");
								}
							}
						});
			} else {
				Log.e("VGuardManager", "Invalid OTA firmware");
				Config.dbHandler.addLog(mTroubleshootingId,
						"Post v-os: Invalid OTA firmware updates", true);
				VGLogManager.addLog("OTA", "VGuardManager",
						"Post v-os: Invalid OTA firmware updates", true);
				Intent intent = new Intent("vkey.android.vguard.status");
				intent.putExtra("vkey.android.vguard.message",
						"Invalid OTA firmware updates");
				localBroadcast(intent);
			}

		} else {
			Log.i("VGuard-lifecycle", "onFirmwareResponse is null");
			Log.i("VGuard-lifecycle", "no firmware updates");
			DevLog.d("VGuard", "No firmware updates");
			DevLog.d("VGuard", "No firmware updates");
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: No firmware updates", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: No firmware updates", true);
			Intent intent = new Intent("vkey.android.vguard.status");
			intent.putExtra("vkey.android.vguard.message",
					"onFirmwareResponse is null");
			localBroadcast(intent);

		}
	}

	/**
	 * First step of the OTA chain. When a signature check is due and a customer id exists, it
	 * requests a signature and onSignatureResponse then fetches profile and firmware. When the
	 * check is not due, it fetches profile and firmware directly. With a customer id of 0 or less,
	 * none of the three is requested.
	 */
	private void getSignatureWS() throws Exception, ExceptionInInitializerError,
			NoClassDefFoundError {

		// CHECK TIMER FOR BEST SEND SIGNATURE REQUEST
		if (Utility.shouldCheckForOTAUpdate(OTAUpdateCheck.SIGNATURE) == false) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: Pending getSignatureWS", true);
			// Fetch profile and firmware updates
			try {
				getProfileWS();
				getFirmwareWS();
			} catch (Exception e) {
				Log.d("VGuardManager", e.getMessage());
			}
			return;
		}

		if (mCustomerId[0] > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: getSignatureWS", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: getSignatureWS", true);
			Log.d("VGuard-lifecycle", "getSignatureWS");
			List<NameValuePair> params = new ArrayList<>();
			// The OS byte of the loaded signature, as a decimal string.
			params.add(new BasicNameValuePair("os", "" + mSignatureOS));

			Log.d("SIG", "mSignatureVersion: " + mSignatureVersion);

			VTrackWebService webServiceHandle = new VTrackWebService();
			params.add(new BasicNameValuePair("currentVer", mSignatureVersion));
			params.add(new BasicNameValuePair("_type", "json"));
			params.add(new BasicNameValuePair("companyId", Integer.toString(mCustomerId[0])));
			webServiceHandle.getOTAUpdate(OTAUpdateCheck.SIGNATURE, params,
					this, mAppCtx);
		} else {
			Log.d("VGuard-lifecycle",
					"could not call getSignatureWS, mCustomerId is null ");
		}

	}

	@Override
	public void onSignatureResponse(String signatureResponse)
			throws VGException {
		Utility.updateTimeStampOTA(OTAUpdateCheck.SIGNATURE);

		if (signatureResponse != null && signatureResponse.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: onSignatureResponse", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: onSignatureResponse", true);
			Log.i("VGuard-lifecycle", "onSignatureResponse\n"
					+ signatureResponse);

			// file write task
			String signatureFlag = "@s";
			if (signatureResponse.endsWith(signatureFlag)) {
				
				Signature s = new Signature(signatureResponse.getBytes());
				// Only a signature that carries the same encrypted key can be decrypted with
				// mSignatureFileKey, which start produced from the current signature.
				if (Arrays.equals(s.getEncryptedKey(), mSignature.getEncryptedKey())) {
					// only saving OTA response if the downloaded signature key is same as the existing key
					Log.d("SIG", "Key of device, OTA signature same, saving OTA");
					// Saves under the same name the startup load uses, so the reload and the next
					// startup read the new signature.
					String signatureFileName = getSignatureFileName();
					saveToLocal(signatureResponse, signatureFileName,
							new FileIOListener() {
								@Override
								public void onFileIOTaskComplete(
										FileIOResult result) {
									if (result.e != null) {
										Log.e("VGuardManager", "VGuardManager",
												result.e);
									} else {
										Log.i("VGuardManager",
												result.fileWrappers.get(0).filename
														+ " loaded");
										Log.d("VGuardManager",
												"Signature response saved, reload and start scan");

										try {
											// The reload reaches onFileIOTaskComplete with only
											// bit 4 set; together with mHasSignatureUpdates that
											// reinstalls the engine signature.
											mVgFilesMgr.load(signatureFileName,
													VGuardManager.this);
											mHasSignatureUpdates = true;
										} catch (Exception e) {
											Config.dbHandler
													.addLog(mTroubleshootingId,
															"Reload OTA signature failed caused: "
																	+ e.getMessage(),
															true);
											VGLogManager
													.addErrorLog(
															"OTA",
															"VGuardManager",
															"Reload OTA signature failed caused: "
																	+ e.getMessage(),
															true);
										}

										Intent intent = new Intent(
												"vkey.android.vguard.SIGNATURE");
										intent.putExtra(
												"vkey.android.vguard.SIGNATURE_RESULT",
												"Signature response saved, reload and start scan");
										localBroadcast(intent);
									}
								}
							});
				} else{
					Log.d("SIG", "Key of device, OTA signature not same. Not saving OTA!");
					Config.dbHandler
					.addLog(mTroubleshootingId,
							"Key of signature in response not same as device signature key",
							true);
					VGLogManager
							.addLog(
									"OTA",
									"VGuardManager",
									"Key of signature in response not same as device signature key",
									true);
				}
			} else {
				Log.e("VGuardManager", "Invalid OTA signature");
				Config.dbHandler.addLog(mTroubleshootingId,
						"Post v-os: Invalid OTA signature updates", true);
				VGLogManager.addLog("OTA", "VGuardManager",
						"Post v-os: Invalid OTA signature updates", true);
			}
		} else {
			Log.i("VGuard-lifecycle", "onSignatureResponse is null");
			Log.i("VGuard-lifecycle", "no signature updates");
			DevLog.d("VGuard", "No signature updates");
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: No signature updates", true);
			VGLogManager.addLog("OTA", "VGuardManager",
					"Post v-os: No signature updates", true);
		}
		// Fetch profile and firmware updates
		try {
			// A JSONException here is rethrown as RuntimeException to whoever delivered the reply.
			getProfileWS();
			getFirmwareWS();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only logs the reply; nothing is retried or parsed.
	 */
	@Override
	public void onThreatReportResponse(String threatReportResponse) {

		if (threatReportResponse != null
				&& threatReportResponse.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId,
					"Post v-os: onThreatReportResponse", true);
			VGLogManager.addLog("Scan", "VGuardManager",
					"Post v-os: onThreatReportResponse", true);
			Log.i("VGuardManager", "onThreatResponse\n" + threatReportResponse);

		} else {
			Log.i("VGuardManager", "onThreatResponse is null");
		}
	}
	
	/**
	 * Builds {"activationandthreats": {"threat": [...], "activation": {...}, "deviceTimestamp":
	 * ms, "firstLaunch": 1 or 0, "companyId": id}} and saves it through VTrackWebService.
	 * firstLaunch is 1 only on the first report that builds and saves without an exception.
	 */
	private void postActivationThreatReportWS(List<BasicThreatInfo> detectedThreats) {
		Config.dbHandler.addLog(mTroubleshootingId,
				"Post v-os: postActivationThreatReportWS", true);
		VGLogManager.addLog("Scan", "VGuardManager",
				"Post v-os: postActivationThreatReportWS", true);
		try {
			JSONArray threatReport = ThreatReport.createThreatReport(detectedThreats);
			JSONObject activation = generateActivation();
			JSONObject activationAndThreats = new JSONObject();
			activationAndThreats.put("threat", threatReport);
			activationAndThreats.put("activation",activation);
			// add timestamp
			Time now = new Time(Time.getCurrentTimezone());
			// toMillis(false) gives epoch milliseconds, so the timestamp does not depend on the
			// timezone used here.
			now.setToNow();
			long time = now.toMillis(false);
			activationAndThreats.put("deviceTimestamp", time);
			//addfirstlaunch
			activationAndThreats.put("firstLaunch", mIsFirstLaunched);
			activationAndThreats.put("companyId", Config.customerId);
			// add the activationandthreats object
			JSONObject container = new JSONObject();
			container.put("activationandthreats", activationAndThreats);
			Config.dbHandler.addLog(mTroubleshootingId, container.toString(), true);
			VTrackWebService webServiceHandle = new VTrackWebService();
			webServiceHandle.saveActivationThreatReport(container.toString(), mAppCtx);

			if(mIsFirstLaunched == 1){
				mIsFirstLaunched = 0;
			}
		
		} catch (JSONException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}

	/**
	 * Sends a synchronous heartbeat such as
	 * {"customer_id":"42","device_id":"<id>","device_timestamp":"<epoch>"}, all values as strings.
	 * The reply goes to mThreadIntellResHandler, which only logs it.
	 */
	private void postHeartBeatWS() {
		Config.dbHandler.addLog(mTroubleshootingId,
				"Post v-os: mThreadIntellResHandler", true);
		VGLogManager.addLog("Scan", "VGuardManager",
				"Post v-os: mThreadIntellResHandler", true);
		
		long epochTimeStamp = Utility.getEpochUnixTimestamp();
        String deviceID = mTroubleshootingId;
        int customerId = Config.customerId;

		try {
			JSONObject heartBeatJson=new JSONObject();
			heartBeatJson.put("customer_id", String.valueOf(customerId));
			heartBeatJson.put("device_id", deviceID);
			heartBeatJson.put("device_timestamp", String.valueOf(epochTimeStamp));

			String bodyData =  heartBeatJson.toString();
			Config.dbHandler
					.addLog(mTroubleshootingId,
							"Post v-os: postHeartBeatWS body:" + bodyData,
							true);
			VGLogManager
					.addLog("Scan", "VGuardManager",
							"Post v-os: postHeartBeatWS body:" + bodyData,
							true);

			VTrackWebService webServiceHandle = new VTrackWebService();
			webServiceHandle.postHeartBeatSynchronous(heartBeatJson.toString(), mThreadIntellResHandler, mAppCtx);
			
			} catch (JSONException e) {
			Log.e("VGuardManager", "VGuardManager", e);
			return;
		} catch (VGException vge) {
			Log.e("VGuardManager", "VGuardManager", vge);
			return;
		}
	}

	// ************************* Data Sync Check Cycle Starts ***********************//

	private DeviceItem repairDeviceItem() {
		// Device details for the data sync cycle. The device id comes from
		// Config.troubleshootingId, and the location is null.
		DeviceItem deviceitem = new DeviceItem();
		
		deviceitem.setArchitecture(Build.CPU_ABI);
		deviceitem.setOs("android");
		deviceitem.setOsVer(Build.VERSION.RELEASE);
		deviceitem.setDeviceId(Config.troubleshootingId);
		// Default by passing null as is empty
		deviceitem.setDeviceLocation(null);
		deviceitem.setModel(Build.MODEL);
		deviceitem.setType(Build.MANUFACTURER);

		return deviceitem;
	}

	/**
	 * Wraps the device item with the customer id and its hash into the JSON body of the
	 * device-info request.
	 */
	private String repairSendDeviceBodyData(String deviceInfoHashed, DeviceItem deviceitem) {

		String customer_id = String.valueOf(Config.customerId);

		DeviceInfoRest deviceInfoRest = new DeviceInfoRest();

		deviceInfoRest.setCustomerId(customer_id);
		deviceInfoRest.setDdHash(deviceInfoHashed);
		deviceInfoRest.setDeviceinfo(deviceitem);

		String deviceInfoBodyData = JsonUtil.toJsonString(deviceInfoRest);
		return deviceInfoBodyData;

	}

	/**
	 * Posts unless the cache already says "SUCCESS", and always posts when forced. For example,
	 * the "1" written by onRequestDeviceInfoSync is not "SUCCESS", so the next unforced call posts
	 * again. Returns false when skipped or on failure.
	 */
	private boolean postSendDeviceInfoWS(boolean isForceSend,
			String deviceInfoBodyData) {
		try {
			// need to check if we had already send device info to server
			String cachedStatus = SecurePreferences.getInstance(
					Config.appCtx).get(
					"com.v-key.v-guard.send_device_info_success_pref_tag");
			Config.dbHandler
					.addLog(Config.troubleshootingId,
							"postDeviceInfoSynchronous cachedStatus:"
									+ cachedStatus, true);
			VGLogManager
					.addLog("Scan", "VGuardManager",
							"postDeviceInfoSynchronous cachedStatus:"
									+ cachedStatus, true);
			if (cachedStatus == null || !cachedStatus.equals("SUCCESS")
					|| isForceSend) {
				VTrackWebService webServiceHandle = new VTrackWebService();
				return webServiceHandle.postDeviceInfoSynchronous(
						deviceInfoBodyData, mAppCtx);
			}
		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
		return false;
	}

	/**
	 * The misc data is turned into a JSON string and stored as a string field, so the request body
	 * holds JSON inside a JSON string.
	 */
	private void postSendMicsInfoWS() {

		try {
			VTrackWebService webServiceHandle = new VTrackWebService();

			MiscData miscData = MiscData.defaultData(mAppCtx);

			SendMicsInfoRest sendMicsInfoRest = new SendMicsInfoRest();

			String customer_id = String.valueOf(Config.customerId);
			
			sendMicsInfoRest.setCustomerId(customer_id);
			sendMicsInfoRest.setDeviceId(Config.troubleshootingId);
			sendMicsInfoRest.setMiscInfo(JsonUtil.toJsonString(miscData));

			String miscInfoBodyData = JsonUtil.toJsonString(sendMicsInfoRest);
			Config.dbHandler
					.addLog(mTroubleshootingId,
							"synchronise Post v-os: postSendMicsInfoWS :"
									+ miscInfoBodyData, true);
			VGLogManager
					.addLog("Scan", "VGuardManager",
							"synchronise Post v-os: postSendMicsInfoWS :"
									+ miscInfoBodyData, true);
			
			webServiceHandle.postMicsInfoSynchronous(miscInfoBodyData, mAppCtx);


		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
			return;
		}
	}

	/**
	 * Sends the four hashes to the server, which answers through IDataSyncRespond by asking for
	 * threat, device or app info. The td_hash parameter receives synchronise's p_hash and is later
	 * passed back as p_hash.
	 */
	private void postDataSyncCheckWS(String c_hash,
			final List<ThreatItem> tobeSendThreatItems,
			final List<ThreatItem> allThreatInDatabase, String td_hash,
			String ad_hash, String dd_hash) {
		try {

			// A null hash is replaced by the SHA-256 of an empty string, so the server always gets
			// four hash values.
			if (td_hash == null) {
				td_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (c_hash == null) {
				c_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (ad_hash == null) {
				ad_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (dd_hash == null) {
				dd_hash = Utility.shaHashing("", SHAMode.SHA256);
			}

			VTrackWebService webServiceHandle = new VTrackWebService();

			DataSyncCheckRest dataSyncCheckRest = new DataSyncCheckRest();

			dataSyncCheckRest.setAdHash(ad_hash);
			dataSyncCheckRest.setDdHash(dd_hash);
			dataSyncCheckRest.setTdHash(td_hash);
			dataSyncCheckRest.setCustomerId(String.valueOf(Config.customerId));
			dataSyncCheckRest.setDeviceId(Config.troubleshootingId);

			String bodyData = JsonUtil.toJsonString(dataSyncCheckRest);

			Config.dbHandler.addLog(mTroubleshootingId,
					"synchronise Post v-os: postDataSyncCheckWS bodyData:"
							+ bodyData, true);
			VGLogManager.addLog("Scan", "VGuardManager",
					"synchronise Post v-os: postDataSyncCheckWS bodyData:"
							+ bodyData, true);

			// Effectively final copies, needed because the anonymous callback below captures them.
			final String finalUseTdHash = td_hash;
			final String finalUseCHash = c_hash;
			webServiceHandle.postDataSyncCheck(bodyData, mAppCtx,
					new IDataSyncRespond() {

						@Override
						public void onRequestThreatInfoSync(int fullList) {
							Config.dbHandler
									.addLog(mTroubleshootingId,
											"synchronise Post v-os: postDataSyncCheckWS onRequestThreatInfoSync",
											true);
							VGLogManager
									.addLog("Scan", "VGuardManager",
											"synchronise Post v-os: postDataSyncCheckWS onRequestThreatInfoSync",
											true);

							postSendThreatInfo(finalUseTdHash, finalUseCHash,
									fullList, tobeSendThreatItems,
									allThreatInDatabase);
						}

						@Override
						public void onRequestDeviceInfoSync() {
							Config.dbHandler
									.addLog(mTroubleshootingId,
											"synchronise Post v-os: postDataSyncCheckWS onRequestDeviceInfoSync",
											true);
							VGLogManager
									.addLog("Scan", "VGuardManager",
											"synchronise Post v-os: postDataSyncCheckWS onRequestDeviceInfoSync",
											true);

							// force save it as 1, means we had number of trial
							// only
							SecurePreferences.getInstance(
									Config.appCtx)
									.put("com.v-key.v-guard.send_device_info_success_pref_tag",
											"1");

							DeviceItem deviceitem = repairDeviceItem();

							String deviceInfoHashed = getDeviceInfoHash(deviceitem);

							String bodyData = repairSendDeviceBodyData(deviceInfoHashed, deviceitem);

							postSendDeviceInfoWS(true, bodyData);
						}

						@Override
						public void onRequestAppInfoSync() {

							AppInfoModel appInfoModel = repareAppInfoModel();

							Config.dbHandler
									.addLog(mTroubleshootingId,
											"synchronise Post v-os: postDataSyncCheckWS onRequestAppInfoSync",
											true);
							VGLogManager
									.addLog("Scan", "VGuardManager",
											"synchronise Post v-os: postDataSyncCheckWS onRequestAppInfoSync",
											true);
							postSendAppInfoWS(true, appInfoModel);
						}
					});

		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);

		} catch (NoSuchAlgorithmException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}

	// ************************** Data Sync Check Cycle Ends ****************************//

	@Override
	public void onApplicationResponse(String response) {
	}

	@Override
	public void onStacktraceResponse(String response) {
	}

	/**
	 * Sends on the LocalBroadcastManager of mAppCtx and logs the action. It needs both mAppCtx and
	 * Config.dbHandler set, so it cannot run before initializeImp and initEnvImpl.
	 */
	private void localBroadcast (Intent intent) {
        LocalBroadcastManager.getInstance(mAppCtx)
        	.sendBroadcast(intent);
        Config.dbHandler.addLog(Config.troubleshootingId,
        	"Broadcast " + intent.getAction(),
        	true);
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"Broadcast " + intent.getAction(),
        	true);
	}

	/**
	 * Init status without an error payload; onVosStart uses it to report success.
	 */
	private static void broadcastVguardInitStatus (boolean isSuccess) {
		broadcastVguardInitStatus(isSuccess, null, null);
	}

	/**
	 * Attaches {"code": errorCode, "description": msg} as the message only when both are
	 * non-empty. For example, (false, "20012", "Post v-os err: profile decryption") carries that
	 * JSON, while (false, "", msg) carries only init_status false.
	 */
	private static void broadcastVguardInitStatus (boolean isSuccess,
		String errorCode, String msg) {

		JSONObject jo = new JSONObject();
		Intent intent = new Intent(
			"vkey.android.vguard.status");
		intent.putExtra(
			"vkey.android.vguard.init_status",
			isSuccess);
		if (TextUtils.isEmpty(errorCode) == false &&
			TextUtils.isEmpty(msg) == false) {

			try {
				jo.put("code", errorCode);
				jo.put("description", msg);
				intent.putExtra(
					"vkey.android.vguard.message",
					jo.toString());
			}
			catch (JSONException e) {
			}
		}
        LocalBroadcastManager.getInstance(mAppCtx)
        	.sendBroadcast(intent);
        // This can run before initEnvImpl has created the database, for example from
        // handleException, hence the null check.
        if (Config.dbHandler != null) {
        	Config.dbHandler.addLog(Config.troubleshootingId,
	        	"Broadcast Action vkey.android.vguard.status(vkey.android.vguard.init_status: "
	        	+ isSuccess
	        	+ ": "
	        	+ jo.toString(),
	        	false);
    	}
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"Broadcast Action vkey.android.vguard.status(vkey.android.vguard.init_status: "
        	+ isSuccess
        	+ ": "
        	+ jo.toString(),
        	false);
	}

	/**
	 * Public trigger for the OTA chain. It prunes sub-logs, runs getSignatureWS and turns any
	 * failure, including class-loading errors, into a SIGNATURE broadcast. Afterwards it re-sends
	 * VOS_READY and, when a customer id exists, PROFILE_LOADED.
	 */
	@Override
	public void getSignatureFromWebService() {
        Config.dbHandler.pruneSubLogs();

		Config.dbHandler.addLog(
			mTroubleshootingId,
			"Product Flavor: debug",
			false);
        VGLogManager.addLog(
            "OTA",
            "VGuardManager",
            "Product Flavor: debug",
            false);

		Config.dbHandler.addLog(
			mTroubleshootingId,
			"---SUB-LOG START---",
			false);
        VGLogManager.addLog(
            "OTA",
            "VGuardManager",
            "---SUB-LOG START---",
            false);

        try {
			getSignatureWS();
		}
		catch (ExceptionInInitializerError e) {
			getSignatureFailHandler(e);
		}
		catch (NoClassDefFoundError e) {
			getSignatureFailHandler(e);
		}
		catch (Exception e) {
			getSignatureFailHandler(e);
		}

        if (mVosReadyIntent != null) {
			localBroadcast(mVosReadyIntent);
        }

		if (mCustomerId[0] > 0) {
			localBroadcast(new Intent(
				"vkey.android.vguard.PROFILE_LOADED"));
		}
	}

	/**
	 * Reports the failure message under SIGNATURE_RESULT, the extra that carries the success text
	 * after an OTA signature is saved.
	 */
	private void getSignatureFailHandler (Throwable e) {
		Log.e("VGuardManager", "VGuardManager", e);
		Intent intent = new Intent("vkey.android.vguard.SIGNATURE");
		intent.putExtra(
			"vkey.android.vguard.SIGNATURE_RESULT",
			e.getMessage());
		localBroadcast(intent);
	}

	/**
	 * App details for the data sync cycle. The signatory hash comes from getSignature and
	 * mFirmwareVersion is included; the remaining version fields are empty strings.
	 */
	private AppInfoModel repareAppInfoModel () {
		final AppInfoModel model = new AppInfoModel();
		model.setAppBundleId(Config.appCtx.getPackageName());
		model.setAppSignatoryHash(getSignature());
		model.setTaOtpVer("");
		model.setTaPkiVer("");
		model.setVosProcessorVer("");
		model.setVosFirmwareVer(mFirmwareVersion);
		model.setVgVer("4.9.1(721d44a)");
		model.setVtapVer("");
		return model;
	}

	/**
	 * The force flag is passed on to VTrackWebService; failures are only logged.
	 */
	private void postSendAppInfoWS (boolean isForceSend, AppInfoModel model) {
		try {
			VTrackWebService webServiceHandle = new VTrackWebService();
			webServiceHandle.postAppInfoSynchronous(model, mAppCtx, isForceSend);

		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (IOException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}


	/**
	 * Sends nothing when the two hashes are equal or there is nothing unsynchronised. Otherwise it
	 * sends the unsynchronised rows with the given fullList flag together with every row with
	 * fullList 1, both carrying the same hashes.
	 */
	private void postSendThreatInfo (String p_hash, String c_hash, int fullList,
		final List<ThreatItem> tobeSendThreatItems,
		final List<ThreatItem> allThreatInDatabase) {

		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise post v-os: postSendThreatInfo p_hash:" +p_hash + " c_hash:" +c_hash, true);
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"synchronise post v-os: postSendThreatInfo p_hash:" +p_hash + " c_hash:" +c_hash, true);

		try {
			if (p_hash == null) {
				p_hash = Utility.shaHashing("", SHAMode.SHA256);
			}
			if (c_hash == null) {
				c_hash = Utility.shaHashing("", SHAMode.SHA256);
			}

			if (p_hash.equals(c_hash) == false) {
				if (tobeSendThreatItems != null &&
					tobeSendThreatItems.size() > 0) {

					SendThreatInfoBody unsynchThreats = new SendThreatInfoBody();
					unsynchThreats.setDeviceId(Config.troubleshootingId);
					unsynchThreats.setFullList(fullList);
					unsynchThreats.setCustomerId(Config.customerId);
					unsynchThreats.setcHash(c_hash);
					unsynchThreats.setpHash(p_hash);
					Threats threats = new Threats();
					threats.setThreats(tobeSendThreatItems);
					unsynchThreats.setThreatInfo(threats);

					SendThreatInfoBody allThreats = new SendThreatInfoBody();
					allThreats.setDeviceId(Config.troubleshootingId);
					allThreats.setFullList(1);
					allThreats.setCustomerId(Config.customerId);
					allThreats.setcHash(c_hash);
					allThreats.setpHash(p_hash);
					Threats allThreatTobeSent = new Threats();
					allThreatTobeSent.setThreats(allThreatInDatabase);
					allThreats.setThreatInfo(allThreatTobeSent);

					VTrackWebService webServiceHandle = new VTrackWebService();
					webServiceHandle.postThreatInfoSynchronous(unsynchThreats,
						allThreats, mAppCtx);
				}
			}
		} catch (VGException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (IOException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}

	/**
	 * Reconciles this scan's threats with the stored ThreatInfo rows: it reactivates, deactivates
	 * or inserts rows and marks changes unsynchronised. It then hashes the rows already
	 * synchronised (p_hash) and the unsynchronised ones (c_hash), and sends them through the data
	 * sync check or directly.
	 */
	private void synchronise (final List<BasicThreatInfo> detectedThreats) {
		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise process begin.....", true);
		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise detectedThreats:" + detectedThreats.size(), true);
		Config.dbHandler.addLog(mTroubleshootingId,
			"synchronise detectedThreats:" + JsonUtil.toJsonString(detectedThreats), true);
        VGLogManager.addLog("Scan",
        	"VGuardManager",
        	"synchronise detectedThreats:" + JsonUtil.toJsonString(detectedThreats), true);

		try {
			DatabaseHandler requestsDB = Config.dbHandler;
			List<ThreatHash> cThreatHashes = new ArrayList<ThreatHash>();
			List<ThreatHash> pThreatHashes = new ArrayList<ThreatHash>();
			int fullList = 0;
			String p_tobehashString = null;
			// With detections, rows are matched against them. Without detections, every stored row
			// is marked inactive.
			if (detectedThreats.size() > 0) {
				Map<String, BasicThreatInfo> tobeInserBasicThreadList = new HashMap<String, BasicThreatInfo>();
				List<ThreatInfo> threatInfoIndb = requestsDB.fetchAllThreatInfos();
				Config.dbHandler.addLog(mTroubleshootingId,
					"synchronise threatInfos item in database:" + threatInfoIndb.size(), true);
                Config.dbHandler.addLog(mTroubleshootingId,
                	"synchronise threatInfos All items in database:"
                	+ JsonUtil.toJsonString(threatInfoIndb), true);
                VGLogManager.addLog("Scan",
                	"VGuardManager",
                	"synchronise threatInfos All items in database:"
                	+ JsonUtil.toJsonString(threatInfoIndb), true);

				if (threatInfoIndb.size() > 0) {
					for (ThreatInfo cDbThread : threatInfoIndb) {
						// Only rows already synchronised contribute to the previous-state hash.
						if (cDbThread.isSynchronised()) {
							ThreatHash tobeHashThreat = new ThreatHash(cDbThread);
							pThreatHashes.add(tobeHashThreat);
						}

						boolean isExistedInDatabase = false;
						String cDbThreadInfo = cDbThread.getThreatInfo();
						boolean oldStatus = cDbThread.isActive();
						// Detected items seen before the matching one are queued for insertion
						for (BasicThreatInfo detectedItem : detectedThreats) {
							String detectedThreadInfo = detectedItem.getThreatInfo();

                            Config.dbHandler.addLog(mTroubleshootingId,
                            	"synchronise current detectedThreats:" + detectedThreadInfo, true);
                            VGLogManager.addLog("Scan",
                            	"VGuardManager",
                            	"synchronise current detectedThreats:" + detectedThreadInfo, true);
							// A matching row that was inactive becomes active and unsynchronised;
							// the break ends the scan of detections for this row.
							if (cDbThreadInfo.equals(detectedThreadInfo)) {
								isExistedInDatabase = true;

								if (oldStatus == false){
									cDbThread.setActive(true);
									cDbThread.setSynchronised(false);
                                    Config.dbHandler.addLog(mTroubleshootingId,
                                    	"synchronise current thread existed in db do update.", true);
                                    VGLogManager.addLog("Scan",
                                    	"VGuardManager",
                                    	"synchronise current thread existed in db do update.", true);
									requestsDB.updateThreatInfoItem(cDbThread);
								}
                                break;
							}
							// Example: row A active, detections [B, A]. B does not match, A is
							// still detected so A stays active, and B is queued; then A matches
							// and the loop stops. With detections [B] only, A is marked inactive
							// and unsynchronised and B is queued.
							if (!isExistedInDatabase) {
	                            Config.dbHandler.addLog(mTroubleshootingId,
	                            	"synchronise current thread not existed in db add to list to insert later:"
	                            	+ JsonUtil.toJsonString(detectedItem), true);
	                            VGLogManager.addLog("Scan",
	                            	"VGuardManager",
	                            	"synchronise current thread not existed in db add to list to insert later:"
	                            	+ JsonUtil.toJsonString(detectedItem), true);

								if (oldStatus) {
									if (Utility.isExistThreadInfoInList(detectedThreats,
										cDbThread.getThreatInfo()) == false) {
										cDbThread.setActive(false);
										cDbThread.setSynchronised(false);
										requestsDB.updateThreatInfoItem(cDbThread);
									}
								}

								tobeInserBasicThreadList.put(detectedItem.getThreatInfo(), detectedItem);
							}
						}
					}
				} else {
					Config.dbHandler.addLog(mTroubleshootingId,
						"synchronise database doesn't have any items do add all detectedThreats to database:"
						+ JsonUtil.toJsonString(detectedThreats), true);
                    VGLogManager.addLog("Scan",
                    	"VGuardManager",
                    	"synchronise database doesn't have any items do add all detectedThreats to database:"
                    	+ JsonUtil.toJsonString(detectedThreats), true);
					// An empty table means every detection is new, so fullList 1 tells the server
					// this is the complete list.
					fullList = 1;
					for (BasicThreatInfo basicItem : detectedThreats) {
						tobeInserBasicThreadList.put(basicItem.getThreatInfo(), basicItem);
					}
				}

				// The map is keyed by threat info, so detections queued once per stored row end up
				// as a single insert each.
				for (Map.Entry<String, BasicThreatInfo> e : tobeInserBasicThreadList.entrySet()) {
					Config.dbHandler.addLog(mTroubleshootingId,
						"synchronise repair to insert  thread info:" + e.getKey(), true);
                    VGLogManager.addLog("Scan",
                    	"VGuardManager",
                    	"synchronise repair to insert  thread info:" + e.getKey(), true);
					BasicThreatInfo cItem = e.getValue();
					String tobeHash = cItem.getThreatName() + cItem.getThreatInfo();
					// A row's hash is the SHA-1 of name followed by info; for example name "CFO"
					// with info "com.example.app" hashes "CFOcom.example.app". An existing row
					// with that hash prevents the insert.
					String threatHashed = Utility.shaHashing(tobeHash, SHAMode.SHA1);
					if (Utility.isExistThreadInList(threatInfoIndb, threatHashed) == false) {
						Config.dbHandler.addLog(mTroubleshootingId,
							"synchronise insert  thread info:" + e.getKey(), true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise insert  thread info:" + e.getKey(), true);

						ThreatInfo tobeInsertThreat = new ThreatInfo();
						tobeInsertThreat.setThreatName(cItem.getThreatName());
						tobeInsertThreat.setThreatInfo(cItem.getThreatInfo());
						tobeInsertThreat.setThreatClass(cItem.getThreatClass());
						tobeInsertThreat.setThreatPackage(cItem.getThreatPackage());
						tobeInsertThreat.setThreatHash(threatHashed);
						requestsDB.addThreatInfoItem(tobeInsertThreat);
					} else {
						Config.dbHandler.addLog(mTroubleshootingId,
							"synchronise threat:" + e.getKey() + " already in db do not insert!", true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise threat:" + e.getKey() + " already in db do not insert!", true);
					}
				}
			} else {
				Config.dbHandler.addLog(mTroubleshootingId,
					"synchronise /not found any threads do update all existed items in database to inactive.", true);
                VGLogManager.addLog("Scan",
                	"VGuardManager",
                	"synchronise /not found any threads do update all existed items in database to inactive.", true);
				List<ThreatInfo> threatInfos = requestsDB.fetchAllThreatInfos();
				if (threatInfos.size() > 0) {
					for (ThreatInfo databaseItem : threatInfos) {
                        Config.dbHandler.addLog(mTroubleshootingId,
                        	"synchronise BEFORE update item:" + JsonUtil.toJsonString(databaseItem),
                        	true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise BEFORE update item:" + JsonUtil.toJsonString(databaseItem),
                        	true);
						// With no detections, every row feeds the previous-state hash as it was
						// before being marked inactive.
						ThreatHash tobeHashThreat = new ThreatHash(databaseItem);
						pThreatHashes.add(tobeHashThreat);
						databaseItem.setActive(false);
						databaseItem.setSynchronised(false);
						requestsDB.updateThreatInfoItem(databaseItem);
						Config.dbHandler.addLog(mTroubleshootingId,
							"synchronise AFTER update item:" + JsonUtil.toJsonString(databaseItem), true);
                        VGLogManager.addLog("Scan",
                        	"VGuardManager",
                        	"synchronise AFTER update item:" + JsonUtil.toJsonString(databaseItem), true);
					}
				}
			}

			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise repairing hasing stuff...", true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise repairing hasing stuff...", true);

			// p_hash stays null when no row contributed; the send steps later replace null with
			// the empty-string hash.
			if (pThreatHashes.size() > 0) {
				p_tobehashString = JsonUtil.toJsonString(pThreatHashes);
			}

			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise p_tobehashString:" + p_tobehashString, true);
			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise Post v-os: postDeviceInfo p_tobehashString:" + p_tobehashString, true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise Post v-os: postDeviceInfo p_tobehashString:" + p_tobehashString, true);

			String p_hash = null;
			if (p_tobehashString != null) {
				p_hash = Utility.shaHashing(p_tobehashString, SHAMode.SHA256);
			}

			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise p_hash:" + p_hash, true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise p_hash:" + p_hash, true);

			// Re-read so that the current-state hash and the lists reflect the updates and inserts
			// above.
			List<ThreatInfo> threatInfosAfterUpdate = requestsDB.fetchAllThreatInfos();
            Config.dbHandler.addLog(mTroubleshootingId,
            	"synchronise db AFTER updates:" + JsonUtil.toJsonString(threatInfosAfterUpdate), true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise db AFTER updates:" + JsonUtil.toJsonString(threatInfosAfterUpdate), true);

			List<ThreatItem> unsynchThreats = new ArrayList<ThreatItem>();
			List<ThreatItem> allThreatInDatabase = new ArrayList<ThreatItem>();
			for (ThreatInfo threatInfo : threatInfosAfterUpdate) {
				ThreatItem item = new ThreatItem(threatInfo);
				allThreatInDatabase.add(item);
				// Every row goes to the full list; only unsynchronised rows feed c_hash and the
				// partial list.
				if (threatInfo.isSynchronised() == false) {
					ThreatHash tobeCHashThreat = new ThreatHash(threatInfo);
					cThreatHashes.add(tobeCHashThreat);

					ThreatItem unsynchItem = new ThreatItem(threatInfo);
					unsynchThreats.add(unsynchItem);
				}
			}

			String tobehashString = JsonUtil.toJsonString(cThreatHashes);
			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise c_tobehashString:" +tobehashString, true);
			Config.dbHandler.addLog(mTroubleshootingId,
				"synchronise Post v-os: postDeviceInfo c_tobehashString:" +tobehashString, true);
            VGLogManager.addLog("Scan",
            	"VGuardManager",
            	"synchronise Post v-os: postDeviceInfo c_tobehashString:" +tobehashString, true);

			String c_hash = Utility.shaHashing(tobehashString, SHAMode.SHA256);

			Config.dbHandler.addLog(mTroubleshootingId, "synchronise c_hash:" + c_hash, true);
            VGLogManager.addLog("Scan", "VGuardManager", "synchronise c_hash:" + c_hash, true);


            SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
            String dataSycnSetupTime = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
            Config.dbHandler.addLog(Config.troubleshootingId,"synchronise postDataSyncCheck get timer:" + dataSycnSetupTime, true);
            VGLogManager.addLog("Scan", "VGuardManager", "synchronise postDataSyncCheck get timer:" + dataSycnSetupTime, true);

            // With a data sync time set to anything but "-1", the server decides what to receive
            // through postDataSyncCheckWS. Otherwise the threats are posted directly, with
            // fullList set above.
            if(dataSycnSetupTime != null && dataSycnSetupTime.equals("-1") == false) {
                postDataSyncCheckWS(c_hash, unsynchThreats, allThreatInDatabase, p_hash,
                    mApplicationDataHash, mDeviceInfoHash);
            } else {
                postSendThreatInfo(p_hash, c_hash, fullList, unsynchThreats,
                        allThreatInDatabase);
            }
		} catch (Exception e) {
			Log.e("VGuardManager", "VGuardManager", e);
		}
	}

    /**
     * For each domain in Config.globalSSLLookup except the tracking server's host, starts a thread
     * that sends one GET through SecureHttpClient when the network is available. Responses are
     * discarded and failures only logged.
     */
    private void sslHackForCordovaApps() {
        Log.i("cordova", "performing Cordova SSL Workaround");
        if (Config.globalSSLLookup != null && Config.globalSSLLookup.size() > 0) {
            try {
                // Config.hostname ends in "mobile/", and getHost ignores the path, so only the
                // host part is compared.
                URI uri = new URI(Config.hostname);
                String vtrack = uri.getHost();

                Enumeration<String> domains = Config.globalSSLLookup.keys();
                while (domains.hasMoreElements()) {
                    String sslDomain = domains.nextElement();
                    Log.d("cordova", sslDomain);
                    if (!vtrack.equals(sslDomain)) {
                        final String domain = "https://" + sslDomain;
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                HttpGet request = new HttpGet(domain);

                                if (com.caldefen.android.internal.vguard.util.Utility.isNetworkAvailable(mAppCtx)) {
                                    ResponseHandler<String> responseHandler = new BasicResponseHandler();

                                    try {
                                        Log.w("cordova", "connecting to " + domain);
                                        SecureHttpClient secureHttpClient = new SecureHttpClient();
                                        secureHttpClient.execute(request, responseHandler);
                                    } catch (IOException e) {
                                        Log.e("cordova", VGuardManager.class.getSimpleName(), e);
                                    }
                                }
                            }
                        });
                        t.setName("CordovaSSLCheckingThread");
                        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread thread, Throwable ex) {
                                Log.e(VGuardManager.class.getSimpleName(), "VG report---------: Cause ---------");
                                Log.e(VGuardManager.class.getSimpleName(), "Thread: " + thread.getName(), ex);
                                VTrackWebService webServiceHandle = new VTrackWebService();
                                webServiceHandle.saveStacktrace(Stacktrace.createStacktrace(ex).toString(), mAppCtx);
                                Log.e(VGuardManager.class.getSimpleName(), "-----------------------------------");
                            }
                        });
                        t.start();
                    }
                }
            } catch (URISyntaxException e) {
                Log.e(VGuardManager.class.getSimpleName(), VGuardManager.class.getSimpleName(), e);
            }

        }
    }

    /**
     * Runs on vosThread after start. Unless cleanup interrupted it, it checks the license values,
     * copies them into Config, decrypts the profile, checks and installs the signature, and then
     * runs OTA, geofence and policy checks before the first scan. The closing version log entries
     * run on every path.
     */
    @Override
    public void onVosStart(long vosReturnCode) throws VGException {
        // Turns the HTTP request service back on; cleanup turns it off.
        ProcessHttpRequestIntentService.setShouldContinue(true);

        // An interrupt from cleanup makes this skip everything up to the closing log entries.
        if (!mStartVosThread.isInterrupted()) {
            Log.i("VGuard-lifecycle", "vos return code: " + vosReturnCode);
            if (mCustomerKey == null && mCustomerId[0] == 0 && mCustomerFeature[0] == 0) {
                Log.e("VGuard-lifecycle", "fail to verify license");
                handleEx(new VGException("20034"));
                broadcastVguardInitStatus(false, "20034", "fail to verify license");
            } else {
                // Copies the license values into Config, where the web service calls read them.
                Config.customerId = mCustomerId[0];
                Config.managed = mCustomerFeature[0];
                Config.customerKey = mCustomerKey;

                // The password is the customer id encrypted with the customer key; see
                // getPassword.
                Config.password = getPassword();

                Log.i("VGuard-lifecycle", "customerId: " + mCustomerId.toString());
                Log.i("VGuard-lifecycle", "customerFeature: " + mCustomerFeature.toString());
                Log.i("VGuard-lifecycle", "decrypt profile using customer key and start scan...");

                boolean isProfileValid = false;

                mIsVosStarted = true;
                // Re-read now that Vos is running, replacing the id loaded in initEnvImpl.
                mTroubleshootingId = com.caldefen.android.internal.vguard.util.Utility.getTroubleshootingId(mAppCtx);

                Log.i("Troubleshooting", "Using troubleshootingId from storage: " + mTroubleshootingId);

                Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: using troubleshootingId from storage", true);
                VGLogManager.addLog("Init", "VGuardManager", "Post v-os: using troubleshootingId from storage", true);

                Intent intent = new Intent("vkey.android.vguard.status");
                intent.putExtra("vkey.android.vguard.message", "Post v-os: using troubleshootingId from storage");
                localBroadcast(intent);

                try {
                    // The stored profile is base64 text of ciphertext; once decrypted, its JSON
                    // holds the profile under "profile".
                    byte[] decodedData = SimpleCryptoUtil.decodeBase64(mProfileData);

                    byte[] decryptedData = SimpleCryptoUtil.newDecrypt(decodedData, mCustomerKey);


                    String plain = new String(decryptedData).trim();

                    Log.i("VGuard-lifecycle", "profile decrypted using key from license: " + plain);
                    mProfile = Profile.create(new JSONObject(plain).getString("profile"));

                    Config.hostname = mProfile.getString("vtrackUrl");

                    if(Config.hostname != null && Config.hostname.trim().length() > 0) {
                        Config.hostname = Config.hostname + "mobile/";
                    }

                    localBroadcast(new Intent("vkey.android.vguard.PROFILE_LOADED"));

                    isProfileValid = true;

                    Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: profile decrypted", true);
                    VGLogManager.addLog("Init", "VGuardManager", "Post v-os: profile decrypted", true);
                } catch (Exception e) {
                    handleEx(new VGException("20012"));

                    Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: profile decryption", true);
                    VGLogManager.addErrorLog("Init", "VGuardManager", "Post v-os err: profile decryption", true);
                    broadcastVguardInitStatus(false, "20012", "Post v-os err: profile decryption");
                }

                if (isProfileValid) {
                    try {
                        // The signature must declare OS 2. Otherwise the failure is broadcast as
                        // 20023, and the exception thrown here goes to the outer catch, which
                        // reports it to the host.
                        if (mSignatureOS != 2) {
                            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: invalid signature", true);

                            VGLogManager.addLog("Init", "VGuardManager", "Post v-os err: invalid signature", true);
                            broadcastVguardInitStatus(false, "20023", "Post v-os err: invalid signature");

                            throw new Exception("20023");
                        }
                        // Must succeed before the ready flag is set: it builds mEngine, which
                        // requestScan uses.
                        setEngineSignature();
                        broadcastVguardInitStatus(true);
                        mIsReadyToStartScan = true;
                        mIsDisabled = isAppDisabled();
                        if (!mIsDisabled) {
                            mPolicy = mProfile.getPolicy(mAppCtx);
                            try {
                                //hostname set
                                if(Config.hostname != null && Config.hostname.trim().length() > 0) {
                                    // Only JSONException is caught here. Any other exception from
                                    // getSignatureWS falls to the outer catch, which reports it
                                    // and skips the geofence, policy and scan steps below.
                                    getSignatureWS();
                                }
                            } catch (JSONException e) {
                                Log.e(VGuardManager.class.getSimpleName(), VGuardManager.class.getSimpleName(), e);
                            }

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mPolicy.hasPassedGeofenceChecks(VGuardManager.this);
                                }
                            };
                            // The geofence check runs 150 ms later on the main looper, separate
                            // from the scan.
                            mainHandler.postDelayed(myRunnable, 150);

                            // The first scan starts only if the policy checks pass; onResume later
                            // refreshes the flag but does not start a scan itself.
                            mHasPassedPolicyChecks = mPolicy.hasPassedExpiryAndTimeLimitChecks();
                            if (mHasPassedPolicyChecks) {
                                requestScan();
                            }
                        }
                    } catch (Exception e) {
                        handleEx(new VGException(e));
                    }
                }
            }
        }
        Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: v-os started (" + vosReturnCode + ")", true);
        VGLogManager.addLog("Init", "VGuardManager", "Post v-os: v-os started (" + vosReturnCode + ")", true);
        Config.dbHandler.addLog(mTroubleshootingId, "V-OS Firmware version: " + mVos.getVosWrapper().getFirmwareVersion(), true);
        VGLogManager.addLog("Info", "VGuardManager", "V-OS Firmware version: " + mVos.getVosWrapper().getFirmwareVersion(), true);
        Config.dbHandler.addLog(mTroubleshootingId, "V-OS Processor version: " + mVos.getVosWrapper().getProcessorVersion(), true);
        VGLogManager.addLog("Info", "VGuardManager", "V-OS Processor version: " + mVos.getVosWrapper().getProcessorVersion(), true);
    }

    /**
     * Startup and reload results. An error is mapped to a code by the file name in its message. On
     * success the file is parsed, its bit is set, a bad parse gets one retry, and the bitmask
     * decides whether Vos starts or only the signature is reinstalled.
     */
    @Override
    public void onFileIOTaskComplete(FileIOResult result) {

        if (result.e != null) {
            Log.w(VGuardManager.class.getSimpleName(), "an error has occurred while reading assets files", result.e);

            VGLogManager.addErrorLog("Init", "VGuardManager", "an error has occurred while reading assets files " + result.e.getMessage(), false);
            // The exception message carries the failed file's name, for example "profile", which
            // maps to 20010.
            if ("firmware".equals(result.e.getMessage())) {
                handleEx(new VGException("20000"));
                Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading firmware", false);
            } else if ("profile".equals(result.e.getMessage())) {
                handleEx(new VGException("20010"));
                Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading profile", false);
                broadcastVguardInitStatus(false, "20010", "Pre v-os: error loading profile");
            } else if ("signature".equals(result.e.getMessage()) || "signature.vky".equals(result.e.getMessage())) {
                handleEx(new VGException("20020"));

                Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading signature", false);
                broadcastVguardInitStatus(false, "20020", "Pre v-os: error loading signature");
            } else {
                // For any other file name, available internal memory is checked and the failure is
                // reported.
                mVgFilesMgr.checkAvailableInternalMemory();
                handleEx(new VGException("20020"));
                Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: an error has occurred while reading assets files", false);
                broadcastVguardInitStatus(false, "20080", "Pre v-os: an error has occurred while reading assets files");
            }
        } else {
            try {
                FileWrapper file = result.fileWrappers.get(0);
                if ("profile".equals(file.filename)) {
                    Log.i(VGuardManager.class.getSimpleName(), "profile loaded");
                    // Stored still encrypted; onVosStart decrypts it with the customer key.
                    mProfileData = file.data;
                    vgFilesLoaded |= 1;

                    Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: profile loaded", false);
                    VGLogManager.addLog("Init", "VGuardManager", "Pre v-os: profile loaded", false);
                } else if ("firmware".equals(file.filename)) {
                    try {
                        Log.i(VGuardManager.class.getSimpleName(), "firmware loaded");
                        mFirmware = new Firmware(file.data);
                        mFirmwareVersion = mFirmware.getVersion();
                        vgFilesLoaded |= 2;

                        Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: firmware loaded", false);
                        VGLogManager.addLog("Init", "VGuardManager", "Pre v-os: firmware loaded", false);
                    } catch (Exception e) {
                        // First failure: the stored copy is cleared and reloaded, and this
                        // listener is called again. Second failure: 20001 is broadcast and thrown,
                        // and the outer catch passes it to handleEx.
                        if (!mFirmwareLoadRetry && mVgFilesMgr.clearEmbeddedFile(file.filename)) {
                            Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: firmware load retry", false);
                            VGLogManager.addErrorLog("Init", "VGuardManager", "Pre v-os: firmware load retry", false);
                            mVgFilesMgr.load("firmware", this);
                            mFirmwareLoadRetry = true;
                        } else {
                            broadcastVguardInitStatus(false, "20001", "Pre v-os: firmware corrupted");
                            Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: firmware corrupted", false);

                            VGLogManager.addErrorLog("Init", "VGuardManager", "Pre v-os: firmware corrupted", false);
                            throw new VGException("20001");
                        }
                    }

                } else if ("signature".equals(file.filename) || "signature.vky".equals(file.filename)) {
                    try {
                        Log.i(VGuardManager.class.getSimpleName(), "signature loaded");
                        mSignature = new Signature(file.data);
                        mSignatureOS = mSignature.getOS();
                        mSignatureVersion = mSignature.getVersion();
                        vgFilesLoaded |= 4;

                        Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: signature loaded", false);
                        VGLogManager.addLog("Init", "VGuardManager", "Pre v-os: signature loaded", false);
                    } catch (Exception e) {
                        // Same single retry as for firmware, reloading under the name chosen by
                        // getSignatureFileName; a second failure ends with 20021.
                        if (!mSignatureLoadRetry && mVgFilesMgr.clearEmbeddedFile(file.filename)) {
                            Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: signature load retry", false);
                            VGLogManager.addErrorLog("Init", "VGuardManager", new StringBuilder("Pre v-os: signature load retry with reason ").append(e.getMessage()).toString(), false);
                            String signatureFileName = getSignatureFileName();
                            mVgFilesMgr.load(signatureFileName, this);
                            mSignatureLoadRetry = true;
                        } else {
                            broadcastVguardInitStatus(false, "20021", "Pre v-os: signature corrupted");
                            Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: signature corrupted", false);
                            VGLogManager.addErrorLog("Init", "VGuardManager", "Pre v-os: signature corrupted", false);
                            throw new VGException("20021");
                        }
                    }
                }

                // All three bits (1 + 2 + 4 = 7) start Vos once; the mask is then reset, so a
                // later reload cannot start it again.
                if (vgFilesLoaded == 7) {
                    onVGFilesLoaded();
                    vgFilesLoaded = 0;
                }

                // After startup the mask is 0, so an OTA signature reload alone gives 4; with
                // mHasSignatureUpdates set, the new signature goes into a new engine.
                if (vgFilesLoaded == 4 && mHasSignatureUpdates) {
                    setEngineSignature();
                    vgFilesLoaded = 0;
                }
            } catch (Exception e) {
                handleEx(e);
            }
        }
    }

    /**
     * SHA-256 over the DER encoding of each signing certificate, as hex. With several signers the
     * last one is returned. Returns null if the lookup fails.
     */
    private String getSignature() {
        String certHashSHA = null;
        try {
            PackageInfo appinfo = mAppCtx.getPackageManager().getPackageInfo(mAppCtx.getPackageName(), PackageManager.GET_SIGNATURES);
            android.content.pm.Signature[] sigs = appinfo.signatures;

            for (android.content.pm.Signature sig : sigs) {
                InputStream certStream = new ByteArrayInputStream(sig.toByteArray());
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
                byte[] appCert = x509Cert.getEncoded();

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.reset();

                certHashSHA = new String(com.caldefen.android.internal.vguard.util.Utility.encodeHex(md.digest(appCert)));

                Log.i(VGuardManager.class.getSimpleName(), "certHash: " + certHashSHA);
            }

        } catch (Exception e) {
            Log.e(VGuardManager.class.getSimpleName(), VGuardManager.class.getSimpleName(), e);
        }

        return certHashSHA;
    }

    /**
     * Builds the app signatory record from package, OS code "2", certificate hash, version name
     * and customer id.
     */
    private JSONObject createAppSignatoryData() throws Exception {
        String appId = mAppCtx.getPackageName();
        String appVer = mAppCtx.getPackageManager().getPackageInfo(mAppCtx.getPackageName(), 0).versionName;
        return AppHashData.createAppSignatoryData(appId, String.valueOf(2), getSignature(), appVer, com.caldefen.android.internal.vguard.util.Config.customerId);
    }

    @Override
    public int getCustomerId() {
        // Returns slot 0, which stays 0 until start fills it.
        if (mCustomerId == null) {
            return -1;
        }

        return mCustomerId[0];
    }

    /**
     * Encrypts the decimal text of the customer id with the customer key; for example id 1234
     * encrypts the bytes of "1234".
     */
    @Override
    public byte[] getPassword() {
        //encrypt customerId using customer key
        if (mCustomerId == null) {
            return null;
        }

        byte[] customerId = (mCustomerId[0] + "").getBytes();

        return SimpleCryptoUtil.newEncrypt2(customerId, mCustomerKey);
    }

    /**
     * Returns -1 when Vos was never created; otherwise returns lock's own result.
     */
    @Override
    public int lockVos() {
        if(mVos!=null){
            return mVos.lock();
        }
        else{
            return -1;
        }
    }

    /**
     * Returns null until a customer key exists.
     */
    @Override
    public byte[] encryptUsingCustomerKey(byte[] plaintext) {
        if (mCustomerKey != null) {
            return SimpleCryptoUtil.newEncrypt(plaintext, mCustomerKey);
        } else {
            return null;
        }
    }

    @Override
    public byte[] decryptUsingCustomerKey(byte[] ciphertext) {
        if (mCustomerKey != null) {
            return SimpleCryptoUtil.newDecrypt(ciphertext, mCustomerKey);
        } else {
            return null;
        }
    }

    /**
     * Null before initEnvImpl and after cleanup.
     */
    @Override
    public String getTroubleshootingId() {
        return mTroubleshootingId;
    }

    /**
     * Vos event callback. It records the event in a flag, then, if a profile is loaded, runs
     * onScanComplete with an empty list so processDetectedThreats reports the flag at once.
     * Without a profile it only broadcasts a status message. Always returns true.
     */
    @Override
    public boolean onNotified(int eventId, int status) {
        Log.d("V-OS callback", "eventId: " + eventId + ", status: " + status);

        VGLogManager.addLog("Scan", "VGuardManager", "onNotified eventId: " + eventId + ", status: " + status, false);

        switch (eventId) {
            case 100663296:
                mIsRuntimeTamperingDetected = true;
                Log.i("V-OS callback", "Runtime Tampering Detected by V-OS");
                Config.dbHandler.addLog(mTroubleshootingId, "Runtime Tampering Detected by V-OS. Event ID = " + eventId, false);
                VGLogManager.addLog("Scan", "VGuardManager", "Runtime Tampering Detected by V-OS. Event ID = " + eventId, false);
                break;
            // Sets the flag through mInstance; processDetectedThreats reads and clears it the same
            // way.
            case 150994944:
                mInstance.mIsRootDetected = true;
                Log.i("V-OS callback","Root Detected by V-OS");
                Config.dbHandler.addLog(mTroubleshootingId, "Root Detected by V-OS. Event ID = " + eventId, false);
                VGLogManager.addLog("Scan", "VGuardManager", "Root Detected by V-OS. Event ID = " + eventId, false);
                break;
            case 16777216:
                Log.i("V-OS callback", "DEBUGGER_CHECK_ID status: " + status);
                // Decodes the status bits with the values of the DBG_ constants. For example,
                // status 33 = 32 + 1 sets the JDB and debuggable flags and leaves the LKM and
                // P-flag flags false.
                mIsLKMLoaded = (status & 64) == 64;
                mIsJDBAttached = (status & 32) == 32;
                mIsPFlagSet = (status & 2) == 2;
                mIsDebuggable = (status & 1) == 1;
                break;
            case 83886080:
                Log.i("V-OS callback", "TIME_HOOKED_ID status: " + status);
                mIsTimeHooked = status == 1;
                break;
            case 33554432:
                Log.i("V-OS callback", "APP_SIGNER_CHECK_ID status: " + status);
                // A status of -1 means the signer check failed; processDetectedThreats reports
                // that as AppCertCheck.
                mIsFailAppSignerCheck = status == -1;
                break;
            case 67108864:
                Log.i("V-OS callback", "DFP_HOOKED_ID status: " + status);
                mIsDFPHooked = status == 1;
                break;
            case 268435456:
                Log.i("V-OS callback", "CODE_INJECTION_CHECK_ID status: " + status);
                mIsCodeInjectionCheck = status == 1;
                break;
        }


        // onScanComplete adds the flagged threats to this empty list, applies responses and
        // reports them, all on the callback's thread.
        if (mProfile != null) {
            List<Threat> threats = new ArrayList<Threat>();
            //send threats immediately
            Log.d("V-OS callback", "v-os threat reporting");
            onScanComplete(threats, "threatResponseDialogVOS");
            VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
        } else {
            try {
                Log.d(VGuardManager.class.getSimpleName(), "vkey.android.vguard.status");
                Intent intent = new Intent("vkey.android.vguard.status");
                String message = "VOS_CALLBACK_TAG:eventId: " + eventId + ", status: " + status;
                intent.putExtra("vkey.android.vguard.message", message);
                localBroadcast(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Decrypts the signature file with the key from start. On failure it stops Vos on the main
     * thread and throws 20022. On success it stores the "others" and "runtime" sections in Config
     * and gives the signature to a new engine.
     */
    private void setEngineSignature() throws Exception {
        JSONObject sigJSON;
        sigJSON = mSignature.getData(mSignatureFileKey);

        if (sigJSON == null) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: signature decryption", true);
            VGLogManager.addLog("Init", "VGuardManager", "Post v-os err: signature decryption", true);

            // The stop is posted to the main handler, so it runs on the main thread after this
            // method has thrown.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mVos != null) {
                        mVos.stop();
                        Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: signature decrypted after shutdown VOS with dfp:" + mVos.getVosWrapper().getDeviceFingerprint(), true);
                        VGLogManager.addLog("Init", "VGuardManager", "Post v-os: signature decrypted after shutdown VOS with dfp:" + mVos.getVosWrapper().getDeviceFingerprint(), true);

                    }
                }
            });
            throw new Exception("20022");
        }

        Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: signature decrypted", true);
        VGLogManager.addLog("Init", "VGuardManager", "Post v-os: signature decrypted", true);

        // Both sections sit under signature.data in the decrypted JSON; a missing level throws
        // JSONException to the caller.
        Config.others = sigJSON.getJSONObject("signature").getJSONObject("data").getJSONObject("others");
        Config.runtime = sigJSON.getJSONObject("signature").getJSONObject("data").getJSONObject("runtime");

        // A new engine on each call, so an OTA reload replaces the engine instead of updating the
        // old one.
        mEngine = new VGuardEngine(mAppCtx, this);
        mEngine.setSignature(sigJSON);
    }

    /**
     * <p>Returns an indication if VOS is started or not.</p>
     *
     * @return A boolean value True or False.
     */
    @Override
    public boolean getIsVosStarted() {
        // Written on vosThread; the field is volatile, so callers on other threads see the update.
        return mIsVosStarted;
    }

    /**
     * <p>Allow SDK to send stacktrace log.</p>
     *
     * @param isAllow
     */
    @Override
    public void setAllowSendStacktraceLog(boolean isAllow) {
        // Stored in Config, where the stack trace saving code reads it.
        Config.allowSendStacktraceLog = isAllow;
    }

    @Override
    public void setThreatIntelligenceServerURL(String threatIntelURL) {
        // An empty or null value selects the legacy report path in onScanComplete and the
        // signatory upload in processDetectedThreats.
        Config.threatIntelligenceServerUR = threatIntelURL;
    }

    /**
     * <p>
     * Start OverlayService if following scenarios:
     * <p>
     * <ul>
     * <li>Device's API level is below 23</li>
     * <li>Device's API level is >= 23 AND Settings.canDrawOverlays is true<br>
     * (User allow overlay permission from settings)</li>
     * </ul>
     * <p>
     * <p>
     * Broadcast that the overlay permission is disabled if following scenarios:
     * <p>
     * <ul>
     * <li>Device's API level is >= 23 AND Settings.canDrawOverlays is false<br>
     * (User have not allow overlay permission from settings)</li>
     * </ul>
     */
    private void toggleService() {
        // From API 23 up the overlay needs the user's permission; without it only
        // VGUARD_OVERLAY_DETECTED_DISABLE is broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mAppCtx)) {

            Intent i = new Intent("vkey.android.vguard.VGUARD_OVERLAY_DETECTED_DISABLE");
            localBroadcast(i);
        } else {
            startOverlayService();
        }
    }

    /**
     * Stop OverlayService
     */
    private void stopOverlayService() {
        Intent intent = new Intent(mAppCtx, OverlayService.class);
        mAppCtx.stopService(intent);
    }

    /**
     * Start OverlayService
     */
    private void startOverlayService() {
        Intent intent = new Intent(mAppCtx, OverlayService.class);
        mAppCtx.startService(intent);
    }


    /**
     * Adds the threat details for each raised detection flag and clears the flag.
     * <p>
     * THIS IS WHERE THE CODE KNEADS TO BE UPDATED IF NEW RULES ARE ADDED.
     *
     * @param threats
     */
    private void processDetectedThreats(List<Threat> threats) {

        // Runs from onScanComplete before deduplication, adding to the caller's list.
        if (mIsLKMLoaded) {
            Threat threat = Threat.loadThreatDetails("DbgAndroidLKMLoaded");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "DbgAndroidLKMLoaded" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "DbgAndroidLKMLoaded" + " threats:" + JsonUtil.toJsonString(threat), true);

            // loadThreatDetails can return null, in which case nothing is added but the flag is
            // still cleared.
            if (threat != null)
                threats.add(threat);
            mIsLKMLoaded = false;
        }

        if (mIsJDBAttached) {
            Threat threat = Threat.loadThreatDetails("DbgAndroidJDBCheck");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "DbgAndroidJDBCheck" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "DbgAndroidJDBCheck" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);
            mIsJDBAttached = false;
        }
        if (mIsPFlagSet) {
            Threat threat = Threat.loadThreatDetails("DbgPFlagCheck");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "DbgPFlagCheck" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "DbgPFlagCheck" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);
            mIsPFlagSet = false;
        }
        if (mIsDebuggable) {
            Threat threat = Threat.loadThreatDetails("DbgIsDebuggableCheck");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "DbgIsDebuggableCheck" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "DbgIsDebuggableCheck" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);
            mIsDebuggable = false;
        }
        if (mIsFailAppSignerCheck) {
            Threat threat = Threat.loadThreatDetails("AppCertCheck");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "AppCertCheck" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "AppCertCheck" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);

            mIsFailAppSignerCheck = false;
        } else {
            // When the signer check passed and no threat-intelligence URL is set, the app
            // signatory data is uploaded on every scan completion.
            if (TextUtils.isEmpty(Config.threatIntelligenceServerUR))
                try {
                    VTrackWebService webServiceHandle = new VTrackWebService();
                    webServiceHandle.saveApplication(createAppSignatoryData().toString(), mAppCtx);
                } catch (Exception e) {
                    Log.e("VGuardManager", "VGuardManager", e);
                }
        }
        if (mIsDFPHooked) {
            Threat threat = Threat.loadThreatDetails("DFPHooked");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "DFPHooked" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "DFPHooked" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);

            mIsDFPHooked = false;
        }

        if (mIsCodeInjectionCheck) {
            Threat threat = Threat.loadThreatDetails("CodeInjection");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "CodeInjection" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "CodeInjection" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);

            mIsCodeInjectionCheck = false;
        }

        if (mIsTimeHooked) {
            Threat threat = Threat.loadThreatDetails("TimeHooked");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "TimeHooked" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "TimeHooked" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);

            mIsTimeHooked = false;
        }

        if (mIsRuntimeTamperingDetected) {
            Threat threat = Threat.loadThreatDetails("RuntimeTamperingDetectedByVOS");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "RuntimeTamperingDetectedByVOS" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "RuntimeTamperingDetectedByVOS" + " threats:" + JsonUtil.toJsonString(threat), true);

            if (threat != null)
                threats.add(threat);

            mIsRuntimeTamperingDetected = false;
        }

        // Root detection is added without a log entry, unlike the other flags.
        if (mInstance.mIsRootDetected) {
            Threat threat = Threat.loadThreatDetails("SuperSUCheck");
            if (threat != null)
                threats.add(threat);
            mInstance.mIsRootDetected = false;
        }
    }

    /**
     * Checks the installed packages against the cuckoo filter signature and the
     * customer exception list, then reports and synchronises the detected threats.
     */
    private void progressCuckooFilterScanThreats() {
        // Reads the stored filter token and the exception list payload from Vos. It then tests
        // every installed package, keeps only suspect entries, broadcasts them, sends first-launch
        // info once, and synchronises the combined list. Without a usable filter it returns with
        // no broadcast.
        Log.d("ThreatIntelligence", "Run progressCuckooFilterScanThreats");
        String dataFromInternalStorage = Utility.readDataFromInternalStorage(mAppCtx, "sig_cfs");
        String dataFromCELInternalStorage = mVos.getVosWrapper().getCelPayload();

        CuckooSignature cuckooSignature;
        CustomerExceptionList customerExceptionList = null;
        // No stored filter, or one that fails to parse, ends the scan; no SCAN_COMPLETE is sent
        // and nothing is synchronised.
        if (TextUtils.isEmpty(dataFromInternalStorage)) {
            Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CFS file empty", true);
            VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence CFS file empty", true);
            return;

        } else {
            cuckooSignature = parseCuckooSignatureFromJWT(dataFromInternalStorage);
            if (cuckooSignature == null) {
                return;
            }
        }
        // A missing or unparsable exception list leaves customerExceptionList null; filter matches
        // are then skipped in the loop below.
        if (TextUtils.isEmpty(dataFromCELInternalStorage)) {
            Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CustomerExceptionList file empty", true);
            VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence CustomerExceptionList file empty", true);

        } else {
            try {
                customerExceptionList = CustomerExceptionList.create(dataFromCELInternalStorage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cuckooSignature != null) {
            Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CuckooSignature Version: " + cuckooSignature.getVersion(),
                    true);
            VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence CuckooSignature Version: " + cuckooSignature.getVersion(),
                    true);
        }
        if (customerExceptionList != null) {
            Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CustomerExceptionList: " + customerExceptionList.toString(),
                    true);
            VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence CustomerExceptionList: " + customerExceptionList.toString(),
                    true);

        }

        // Copies the parsed model field by field into the library's own wrapper type, which
        // rebuildFromWrapper needs.
        CuckooFilterWrapper cuckooFilterWrapper = cuckooSignature.getFilter();
        com.github.mgunlogson.cuckoofilter4j.CuckooFilterWrapper convertedCuckooFilterWrapper = new com.github.mgunlogson.cuckoofilter4j.CuckooFilterWrapper();
        convertedCuckooFilterWrapper.setBitsPerTag(cuckooFilterWrapper.getBitsPerTag());
        convertedCuckooFilterWrapper.setNumBuckets(cuckooFilterWrapper.getNumBuckets());
        convertedCuckooFilterWrapper.setCurrentCount(cuckooFilterWrapper.getCurrentCount());

        convertedCuckooFilterWrapper.setHasVictim(cuckooFilterWrapper.isHasVictim());

        Utils.Victim cfwVictim = new Utils.Victim();
        cfwVictim.setI1(cuckooFilterWrapper.getVictim().getI1());
        cfwVictim.setI2(cuckooFilterWrapper.getVictim().getI2());
        cfwVictim.setTag(cuckooFilterWrapper.getVictim().getTag());
        convertedCuckooFilterWrapper.setVictim(cfwVictim);

        TableWrapper cuckooFilterTable = new TableWrapper();
        cuckooFilterTable.setBits(cuckooFilterWrapper.getTable().getBits());
        cuckooFilterTable.setNumBits(cuckooFilterWrapper.getTable().getNumBits());
        convertedCuckooFilterWrapper.setTable(cuckooFilterTable);

        HasherWrapper cuckooFilterHasherWrapper = new HasherWrapper();
        cuckooFilterHasherWrapper.setAddlSipSeed(cuckooFilterWrapper.getHasherWrapper().getAddlSipSeed());
        cuckooFilterHasherWrapper.setSeedNSalt(cuckooFilterWrapper.getHasherWrapper().getSeedNSalt());
        Utils.Algorithm algorithm = Utils.Algorithm.valueOf(cuckooFilterWrapper.getHasherWrapper().getAlgorithm());

        cuckooFilterHasherWrapper.setAlgorithm(algorithm);
        convertedCuckooFilterWrapper.setHasherWrapper(cuckooFilterHasherWrapper);
        convertedCuckooFilterWrapper.setExpectedConcurrency(cuckooFilterWrapper.getExpectedConcurrency());

        // Table bits are base64 text in the token. Packages are hashed as UTF-16LE, which must
        // match the encoding used when the filter was built, or lookups miss.
        CuckooFilter<String> cuckooFilter = CuckooFilter.rebuildFromWrapper(convertedCuckooFilterWrapper,
                Base64.decode(cuckooFilterWrapper.getTable().getBits(), Base64.DEFAULT),
                Funnels.stringFunnel(StandardCharsets.UTF_16LE));
        List<com.caldefen.android.internal.vguard.models.Threat> detectThreats = new ArrayList<>();

        if (cuckooFilter != null) {
            try {
                List<String> packageNames = Utility.GetAllInstalledApkInfo(mAppCtx);
                // Per package: a filter match that is on the signature whitelist goes to the
                // customer block-list check; a match with no exception list is skipped; a match on
                // the customer whitelist is recorded as CWL; any other match is recorded as CFO;
                // no match goes to the block-list check.
                for (String packageName : packageNames) {
                    boolean resultCFO = cuckooFilter.mightContain(packageName);
                    Log.d("ThreatIntelligence", "CFO result " + packageName + " : " + resultCFO);
                    if (resultCFO) {
                        boolean resultCFOWL = cuckooSignature.getWhitelist().contains(packageName);
                        if (resultCFOWL) {
                            Utility.checkAppIsGoodFromCBL(customerExceptionList, packageName, detectThreats);
                        } else {
                            if (null == customerExceptionList) {
                                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Customer Exception List is empty", true);
                                VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence Customer Exception List is empty", true);
                                continue;
                            }

                            List<String> whitelist = customerExceptionList.getWhitelist();
                            com.caldefen.android.internal.vguard.models.Threat threat = new com.caldefen.android.internal.vguard.models.Threat();
                            if (null != whitelist && whitelist.size() > 0 && whitelist.contains(packageName)) {
                                threat.setThreatTypeId(String.valueOf(6000));
                                threat.setName(String.valueOf(ThreatName.CWL));
                                threat.setInfo(packageName);
                            } else {
                                threat = new com.caldefen.android.internal.vguard.models.Threat();
                                threat.setThreatTypeId(String.valueOf(6000));
                                threat.setName(String.valueOf(ThreatName.CFO));
                                threat.setInfo(packageName);
                            }
                            detectThreats.add(threat);

                        }

                    } else {
                        Utility.checkAppIsGoodFromCBL(customerExceptionList, packageName, detectThreats);
                    }
                }
                Log.d("ThreatIntelligence", " Detect threat before filter Legitimate: " + detectThreats.toString());
                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Detect threat before filter Legitimate: " + detectThreats.toString(), true);
                VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence Detect threat before filter Legitimate: " + detectThreats.toString(), true);
                // Only applied when Config.trustPlaystoreAndroid is "1"; otherwise the list passes
                // through unchanged.
                detectThreats = packageNameLegitimateList(detectThreats);

                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Threat size: " + detectThreats.size(), true);
                Log.d("ThreatIntelligence", " Detect threat after filter Legitimate: " + detectThreats.toString());

                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Detect threat after filter Legitimate: " + detectThreats.toString(), true);
                VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence Detect threat after filter Legitimate: " + detectThreats.toString(), true);

                // CWL entries are dropped from the broadcast but stay in the list passed to
                // synchronise below.
                List<Threat> mThreatlistOld = threatWrapper(detectThreats);
                sendBroadcastThreatList(mThreatlistOld);

                // Device, app and misc info are sent once per instance, on the first filter scan
                // that gets here.
                if (mIsFirstLaunched == 1) {
                    mIsFirstLaunched = 0;
                    sendDeviceInfo(false);
                    sendAppInfo();
                    postSendMicsInfoWS();
                }

                List<BasicThreatInfo> detectedCFS = basicThreatInfoWrappers(detectThreats);
                List<BasicThreatInfo> tobeProcessThreats = new ArrayList<>();
                // Engine threats saved by processCuckooScanFeature come first, followed by the
                // filter results.
                tobeProcessThreats.addAll(mDetectedThreatsOldMethod);
                tobeProcessThreats.addAll(detectedCFS);

                mDetectedThreats = tobeProcessThreats;
                synchronise(tobeProcessThreats);

            } catch (Exception e) {
                e.printStackTrace();
                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Scan threat error: " + e.getMessage(), true);
                VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence Scan threat error: " + e.getMessage(), true);
                Log.d("ThreatIntelligence", "Scan threat error: " + e.getMessage());
            }
        }
    }

    /**
     * Deduplicates, drops CWL entries, applies the profile's responses to the rest and broadcasts
     * SCAN_COMPLETE with their basic info.
     */
    private void sendBroadcastThreatList(List<Threat> threats) {
        Set<Threat> uniqueThreats = new HashSet<>(threats);
        List<Threat> threatList = new ArrayList<>();
        ArrayList<BasicThreatInfo> sanitized = new ArrayList<>();
        if (!uniqueThreats.isEmpty()) {
            Config.dbHandler.addLog(mTroubleshootingId,
                    "Post v-os: scan complete, threats found", true);
            VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "Post v-os: scan complete, threats found", true);
            DevLog.d("VGuard", "Scan complete, threats found!");
            for (Threat t : uniqueThreats) {
                if (!t.getThreatName().equals(String.valueOf(ThreatName.CWL))) {
                    threatList.add(t);
                    BasicThreatInfo i = t.getBasicInfo();
                    sanitized.add(i);
                    DevLog.e("VGuard", i.getThreatInfo());
                    DevLog.e("VGuard", i.getThreatName());
                    DevLog.e("VGuard", Threat.getThreatName(i.getThreatClass()));
                    DevLog.e("VGuard", i.getThreatName());
                    DevLog.e("VGuard", Threat.getThreatName(i.getThreatClass()));
                }
            }
        } else {
            Config.dbHandler.addLog(mTroubleshootingId,
                    "Post v-os: scan complete, no threats found", true);
            VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "Post v-os: scan complete, no threats found", true);
            DevLog.d("VGuard", "Scan complete, no threats found!");
        }

        setState(threatList);
        Intent scanCompleteIntent = new Intent("vkey.android.vguard.SCAN_COMPLETE");
        scanCompleteIntent.putParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT", sanitized);
        localBroadcast(scanCompleteIntent);
    }

    /**
     * The package name is passed as both the third and fourth constructor arguments.
     */
    private List<Threat> threatWrapper(List<com.caldefen.android.internal.vguard.models.Threat> threats) {
        List<Threat> threatList = new ArrayList<>();
        for (com.caldefen.android.internal.vguard.models.Threat threat : threats) {
            threatList.add(new Threat(threat.getThreatTypeId(), threat.getName(), threat.getInfo(), threat.getInfo()));
        }
        return threatList;
    }

    private List<com.caldefen.android.internal.vguard.models.Threat> packageNameLegitimateList(
            List<com.caldefen.android.internal.vguard.models.Threat> threatList) {
        // Returns the same list object unchanged unless the setting is exactly "1".
        if (Config.trustPlaystoreAndroid == null || !Config.trustPlaystoreAndroid.equals("1")) {
            return threatList;
        }
        List<com.caldefen.android.internal.vguard.models.Threat> threats = new ArrayList<>();
        PackageManager packageManager = mAppCtx.getPackageManager();
        for (int i = 0; i < threatList.size(); i++) {
            com.caldefen.android.internal.vguard.models.Threat threat = threatList.get(i);
            String origin = null;
            try {
                origin = packageManager.getInstallerPackageName(threat.getInfo());
            } catch (Exception e) {
                Config.dbHandler.addLog(Config.troubleshootingId, "getInstallerPackageName got error " + e.getMessage(), false);
                VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "getInstallerPackageName got error " + e.getMessage(), false);
            }
            // An unknown installer, which getInstallerPackageName returns as null, or a failed
            // lookup leaves origin null and drops the entry; only entries from a named installer
            // other than "com.android.vending" are kept.
            Log.d("ThreatIntelligence", "Legitimate List: " + threat.getInfo() + " - " + origin);
            // Only threats installed from a known source other than the Play Store are kept
            if (origin != null && !origin.equals("com.android.vending"))
                threats.add(threat);
        }
        return threats;
    }

    /**
     * Same mapping as threatWrapper, producing BasicThreatInfo for synchronise.
     */
    private List<BasicThreatInfo> basicThreatInfoWrappers(List<com.caldefen.android.internal.vguard.models.Threat> threats) {
        List<BasicThreatInfo> basicThreatInfoList = new ArrayList<>();
        for (com.caldefen.android.internal.vguard.models.Threat threat : threats) {
            BasicThreatInfo basicThreatInfo = new BasicThreatInfo(threat.getThreatTypeId(), threat.getName(), threat.getInfo(), threat.getInfo());
            basicThreatInfoList.add(basicThreatInfo);
        }
        return basicThreatInfoList;
    }

    @Override
    public boolean clearVOSTrustedStorage() {
        // Delegates to the file manager; it does not stop Vos, unlike resetVOSTrustedStorage.
        return mVgFilesMgr.clearVOSTrustedStorage();
    }

    @Override
    public String sdkVersion() {
        return Config.vgSdkVer;
    }

    /**
     * Keeps the header and payload and rebuilds them as an unsigned token ending in ".", so the
     * parser reads the claims without a key. Any missing required field throws, and the catch
     * turns that into null, which the scan treats as nothing to scan.
     */
    private CuckooSignature parseCuckooSignatureFromJWT(String jwtToken) {
        try {

            String[] splitToken = jwtToken.split("\\.");
            // A token with fewer than two dot-separated parts throws here and is caught, so the
            // result is null.
            String unsignedToken = splitToken[0] + "." + splitToken[1] + ".";

            Jwt jwt = Jwts.parser().parse(unsignedToken);
            Claims claims = (Claims) jwt.getBody();
            CuckooSignature cuckooSignature = new CuckooSignature();
            if (claims != null) {

                CuckooFilterWrapper cuckooFilterWrapper = new CuckooFilterWrapper();

                Map<String, Object> mapFilter = (Map<String, Object>) claims.get("filter");
                if (mapFilter != null) {
                    cuckooFilterWrapper.setBitsPerTag(Integer.parseInt(Objects.requireNonNull(mapFilter.get("bitsPerTag")).toString()));
                    cuckooFilterWrapper.setNumBuckets(Integer.parseInt(Objects.requireNonNull(mapFilter.get("numBuckets")).toString()));
                    cuckooFilterWrapper.setCurrentCount(Integer.parseInt(Objects.requireNonNull(mapFilter.get("currentCount")).toString()));
                    cuckooFilterWrapper.setHasVictim(Boolean.parseBoolean(Objects.requireNonNull(mapFilter.get("hasVictim")).toString()));
                }


                // A missing "filter" claim throws a NullPointerException here, which the catch
                // also turns into null.
                Map<String, Object> mapVictim = (Map<String, Object>) mapFilter.get("victim");
                if (mapVictim != null) {
                    Victim victim = new Victim();
                    victim.setI1(Long.parseLong(Objects.requireNonNull(mapVictim.get("i1")).toString()));
                    victim.setI2(Long.parseLong(Objects.requireNonNull(mapVictim.get("i2")).toString()));
                    victim.setTag(Long.parseLong(Objects.requireNonNull(mapVictim.get("tag")).toString()));

                    cuckooFilterWrapper.setVictim(victim);
                }

                Map<String, Object> mapTable = (Map<String, Object>) mapFilter.get("table");
                if (mapTable != null) {
                    Table table = new Table();
                    table.setBits(Objects.requireNonNull(mapTable.get("bits")).toString());
                    table.setNumBits(Integer.parseInt(Objects.requireNonNull(mapTable.get("numBits")).toString()));

                    cuckooFilterWrapper.setTable(table);
                }

                Map<String, Object> mapHasherWrapper = (Map<String, Object>) mapFilter.get("hasherWrapper");
                if (mapHasherWrapper != null) {
                    com.caldefen.android.internal.vguard.models.HasherWrapper hasherWrapper = new com.caldefen.android.internal.vguard.models.HasherWrapper();
                    hasherWrapper.setSeedNSalt(Long.parseLong(Objects.requireNonNull(mapHasherWrapper.get("seedNSalt")).toString()));
                    hasherWrapper.setAddlSipSeed(Long.parseLong(Objects.requireNonNull(mapHasherWrapper.get("addlSipSeed")).toString()));
                    hasherWrapper.setAlgorithm(Objects.requireNonNull(mapHasherWrapper.get("algorithm")).toString());

                    cuckooFilterWrapper.setHasherWrapper(hasherWrapper);
                }

                // expectedConcurrency lives inside the filter map and is required.
                cuckooFilterWrapper.setExpectedConcurrency(Integer.parseInt(Objects.requireNonNull(mapFilter.get("expectedConcurrency")).toString()));

                cuckooSignature.setFilter(cuckooFilterWrapper);

                cuckooSignature.setVersion(Objects.requireNonNull(claims.get("version")).toString());

                // The whitelist is optional in the token; without it CuckooSignature keeps its
                // default.
                List<String> whitelist = (List<String>) claims.get("whitelist");
                if (whitelist != null) {
                    cuckooSignature.setWhitelist(whitelist);
                }
            }

            return cuckooSignature;
        } catch (Exception ex) {
            Log.d("ThreatIntelligence", " Error parseCuckooSignatureFromJWT: " + ex.getMessage());
            Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Error parseCuckooSignatureFromJWT: " + ex.getMessage(), true);
            VGLogManager.addErrorLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence Error parseCuckooSignatureFromJWT: " + ex.getMessage(), true);
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public void onDownloadCucKooFilterSignatureResponse(String response) {
        Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onDownloadCucKooFilterSignatureResponse: ", true);
        VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence onDownloadCucKooFilterSignatureResponse: ", true);
        // Only a reply that verifies with result 0 replaces the stored filter. The scan below
        // still runs, using whatever filter is stored.
        int cfoJwsVerify = mVos.getVosWrapper().cfoJwsVerify(response);
        Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence cfoJwsVerify: " + cfoJwsVerify, true);
        VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence cfoJwsVerify: " + cfoJwsVerify, true);
        // Only a signature that passed verification is stored
        if (cfoJwsVerify == 0) {
            Utility.writeFileOnInternalStorage(mAppCtx, "sig_cfs", response);
        }

        // For update code 7003 the exception list download follows before any scan; its reply then
        // updates the timestamp and scans.
        if (isDownloadBothCFSAndEL) {
            isDownloadBothCFSAndEL = false;
            downloadExceptionListWS();
        } else {
            Utility.updateTimeStampCheckSignature();
            progressCuckooFilterScanThreats();
        }
    }

    @Override
    public void onDownloadCustomerExceptionListResponse(String response) {
        Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onDownloadCustomerExceptionListResponse: ", true);
        VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence onDownloadCustomerExceptionListResponse: ", true);
        // The verification result is only logged here; the scan reads the exception list back from
        // Vos with getCelPayload.
        int celJwsVerify = mVos.getVosWrapper().celJwsVerify(response);
        Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence celJwsVerify: " + celJwsVerify, true);
        VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence celJwsVerify: " + celJwsVerify, true);
        Utility.updateTimeStampCheckSignature();
        progressCuckooFilterScanThreats();
    }

    @Override
    public void onCuckooFilterAPIsFailed(String message) {
        Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse has error: " + message, true);
        VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse has error: " + message, true);
        progressCuckooFilterScanThreats();
    }

    /**
     * Code 7001 downloads the filter, 7002 the exception list, 7003 both (filter first), and 7004
     * means nothing is new, so it scans straight away. Any other code, or a reply that is not
     * JSON, ends the round with no scan.
     */
    @Override
    public void onUpdateCheckCFSExceptionListLResponse(String response) {
        Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse: ", true);
        VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse: ", true);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            int code = Integer.parseInt(jsonResponse.getString("code"));
            Config.dbHandler.addLog(mTroubleshootingId, "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse Code: " + code, true);
            VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse Code: " + code, true);
            switch (code) {
                case 7001:
                    downloadCucKooFilterSignatureWS();
                    break;
                case 7002:
                    downloadExceptionListWS();
                    break;
                case 7003:
                    this.isDownloadBothCFSAndEL = true;
                    downloadCucKooFilterSignatureWS();
                    break;
                case 7004:
                    Utility.updateTimeStampCheckSignature();
                    progressCuckooFilterScanThreats();
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a customer id greater than 0; without one no request is sent and no scan follows.
     */
    private void downloadCucKooFilterSignatureWS() {
        if (mCustomerId[0] > 0) {
           Config.dbHandler.addLog(mTroubleshootingId,
                            "Post Threat Intelligence: downloadCucKooFilterSignatureWS", true);
            VGLogManager.addLog("OTA", VGuardManager.class.getSimpleName(), "Post Threat Intelligence: downloadCucKooFilterSignatureWS", true);

            VTrackWebService webServiceHandle = new VTrackWebService();
            DownloadSignatureRequest downloadSignatureRequest = new DownloadSignatureRequest();
            downloadSignatureRequest.setCustomerId(String.valueOf(mCustomerId[0]));
            downloadSignatureRequest.setDeviceDd(mTroubleshootingId);
            String params = downloadSignatureRequest.parseObject2Json();
            Log.d("ThreatIntelligence", "Request downloadCucKooFilterSignatureWS: " + params);
            webServiceHandle.postDownloadCucKooFilterSignature(params, this, mAppCtx);
        } else {
            Log.d("ThreatIntelligence", "Could not call downloadCucKooFilterSignatureWS, mCustomerId is null ");
        }

    }

    /**
     * Same customer id condition; the reply arrives in onDownloadCustomerExceptionListResponse.
     */
    private void downloadExceptionListWS() {
        if (mCustomerId[0] > 0) {
            Log.d("ThreatIntelligence", "Request downloadExceptionListWS mCustomerId[0]: " + mCustomerId[0]);
            Config.dbHandler.addLog(mTroubleshootingId, "Post ThreatData Intelligence: downloadExceptionListWS", true);
            VGLogManager.addLog("OTA", VGuardManager.class.getSimpleName(), "Post ThreatData Intelligence: downloadExceptionListWS", true);
            VTrackWebService webServiceHandle = new VTrackWebService();
            DownloadSignatureRequest downloadSignatureRequest = new DownloadSignatureRequest();
            downloadSignatureRequest.setCustomerId(String.valueOf(mCustomerId[0]));
            downloadSignatureRequest.setDeviceDd(mTroubleshootingId);
            String params = downloadSignatureRequest.parseObject2Json();
            Log.d("ThreatIntelligence", "Request downloadExceptionListWS: " + params);
            webServiceHandle.postDownloadCustomerExceptionList(params, this, mAppCtx);
        } else {
            Log.d("ThreatIntelligence", "could not call downloadExceptionListWS, mCustomerId is null ");
        }

    }

    /**
     * Sends the SHA-256 of the stored filter file and the exception-list hash from Vos so the
     * server can compare them with its own. A missing file or a VGException leaves the value
     * empty, and the request still goes out.
     */
    private void updateCheckCFSExceptionListWS() {
        String cfsHash = "";
        String elHash = "";
        try {
            elHash = this.mVos.getVosWrapper().getCelJwsHash();

            File fileCFS = new File(mAppCtx.getFilesDir(), "sig_cfs");
            if (fileCFS.exists()) {
                cfsHash = Utility.getSHA256Hash(fileCFS);
            }

        } catch (VGException e) {
            Config.dbHandler.addLog(mTroubleshootingId,
                    "ThreatIntelligence updateCheckCFSExceptionListWS " + e.getMessage(), true);
            VGLogManager.addErrorLog("OTA", VGuardManager.class.getSimpleName(), "ThreatIntelligence updateCheckCFSExceptionListWS " + e.getMessage(), true);
        }

        if (mCustomerId[0] > 0) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post ThreatData Intelligence: updateCheckCFSExceptionListWS", true);
            VGLogManager.addLog("OTA", VGuardManager.class.getSimpleName(), "Post ThreatData Intelligence: updateCheckCFSExceptionListWS", true);

            VTrackWebService webServiceHandle = new VTrackWebService();
            CheckUpdateRequest checkUpdateRequest = new CheckUpdateRequest();
            checkUpdateRequest.setCustomerId(String.valueOf(mCustomerId[0]));
            checkUpdateRequest.setCfsHash(cfsHash);
            checkUpdateRequest.setElHash(elHash);
            String params = checkUpdateRequest.parseObject2Json();
            Log.d("ThreatIntelligence", "Request updateCheckCFSExceptionListWS: " + params);
            webServiceHandle.postUpdateCheckCFSExceptionList(params, this, mAppCtx);
        } else {
            Log.d("ThreatIntelligence", "could not call updateCheckCFSExceptionListWS, mCustomerId is null ");
        }
    }

    @Override
    public void setMemoryConfiguration(MemoryConfiguration memoryConfiguration) {
        // onVGFilesLoaded overwrites this from the builder when one exists, and start reads it
        // only once, so the call must come before startup.
        this.memoryConfiguration = memoryConfiguration;
    }

    /**
     * Clears Vos trusted storage, deletes the cached troubleshooting id and stops Vos. Returns
     * true only if both the clear and the delete succeed, and false on any exception.
     */
    @Override
    public boolean resetVOSTrustedStorage() {
        boolean isClearVOSSucceed, isDeleteTIDSuccess;

        try {

            isClearVOSSucceed = this.mVos.getVosWrapper().clearVOS();
            Log.d("resetVOSTrustedStorage:", "isClearVOSSucceed:" + isClearVOSSucceed);

            String mainPath = mAppCtx.getPackageName();
            // Example: package "com.example.app" gives the file name ".com_example_app.vguard".
            String troubleShootingIdCache = "." + mainPath.replace(".", "_") + ".vguard";

            isDeleteTIDSuccess = Utility.deleteTroubleshootingId(mAppCtx, troubleShootingIdCache);
            Log.d("resetVOSTrustedStorage:", "isDeleteTIDSuccess:" + isDeleteTIDSuccess);

            if (this.mVos != null) {
                Log.d("VGuard-lifecycle", "Stopping V-OS");
                this.mVos.stop();
            }

            if (!isDeleteTIDSuccess || !isClearVOSSucceed) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public void setMaximumNetworkRetryTime(int retry) {
        // Sets the same limit on both network paths, the direct web service calls and the queued
        // request service.
        VTrackWebService.setMaximumNetworkRetryTime(retry);
        ProcessHttpRequestIntentService.setMaximumNetworkRetryTime(retry);
    }

}
