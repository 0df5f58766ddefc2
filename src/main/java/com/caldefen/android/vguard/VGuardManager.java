package com.caldefen.android.vguard;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.VGuardEngine;
import com.caldefen.android.internal.vguard.engine.checks.VirtualSpaceCheck;
import com.caldefen.android.internal.vguard.models.Firmware;
import com.caldefen.android.internal.vguard.models.Policy;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.models.Stacktrace;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.VGSingleExecutor;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.net.MiscData;
import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;
import com.caldefen.android.support.permission.VGuardPermissionActivity;
import com.caldefen.android.support.permission.VGuardPermissionManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

// VGuard is a core class of SDK that wraps and communicates with the native library
final class VGuardManager implements VGuard,ScanListener, VTrackResponseHandler, OnVosStartListener, VosWrapper.Callback, FileIOListener, ThreatIntelligenceResponseHandler {

    /**
     * Called with (response, null) after a permission request, (null, error) on failure, or (null,
     * null) when no request was needed.
     */
    private interface PermissionCallBack {
        void onChecked(PermissionResponse permissionResponse, String error);
    }

    private static final String CLASS_NAME = "VGuardManager";

    private static final String TAG_CORDOVA = "cordova";
    private static final String TAG_VGUARD = "VGuard";

    public static final String VG_LIFECYCLE_TAG = TAG_VGUARD + "-lifecycle"; // for filtering SDK life cycle logs

    private static final String APP_DID_EXIT_GRACEFULLY = "vkey.android.vguard.appDidExitGracefully";
    private static final String PROFILE_LOADED = "vkey.android.vguard.PROFILE_LOADED";
    private volatile boolean mIsVosStarted;

    private static final int DBG_PFLAG_SET = 2;
    private static final int DBG_ANDROID_LKM_LOADED = 64;
    private static final int DBG_IS_DEBUGGABLE                  = 0x00000001;
    private static final int DBG_ANDROID_JDB_ATTACHED           = 0x00000020;

    private static final int CRYPTO_MODE_PQR = 1;
    private static final String PAIR_COMPANY_ID = "companyId";
    private static final String PAIR_TYPE = "_type";
    private static final String VOS_CALLBACK_TAG = "V-OS callback";


    private static Context mAppCtx;

    private static String mTroubleshootingId;
    private static boolean mIsTroubleshootingIdRandomUUID;
    private static PermissionCallBack mPermissionCallBack;

    private Profile mProfile, mProfileOTA;
    private Firmware mFirmware;
    private byte[] mProfileData;
    private Signature mSignature;
    private String mSignatureVersion;
    private byte[] mSignatureFileKey;
    private byte[] mSignatureKeyCiphertextAndIV;

    private byte mSignatureOS;

    private Policy mPolicy;
    private Responder mResponder;
    private String mFirmwareVersion;
    private VGuardEngine mEngine;
    private Handler mMainHandler;

    private VGFilesManager mVgFilesMgr;
    private BroadcastReceiver mVosReceiver;

    private boolean mIsReadyToStartScan, mHasStartedScan;
    private boolean mIsDebuggable, mIsPFlagSet, mIsJDBAttached, mIsLKMLoaded;
    private boolean mHasPassedPolicyChecks, mHasSignatureUpdates;
    private boolean mIsDisabled, mIsFailAppSignerCheck;

    // V-OS
    private Vos mVos;
    private byte[] mCustomerKey;
    private int[] mCustomerId = { 0 };
    private int[] mCustomerFeature = { 0 };
    private int mIsFirstLaunched = 1;
    private int vgFilesLoaded = 0;

    private boolean mIsRootDetected = false;

    private boolean isProfileUpdateAvailable = false;

    private boolean bVOSLock =false;

    private boolean isDownloadBothCFSAndEL = false;

    private boolean mFirmwareLoadRetry = false;
    private boolean mSignatureLoadRetry = false;

    /**
     * Volatile so the double-checked locking in sharedVGuard(Context) sees a fully built instance.
     */
    private static volatile VGuardManager mInstance;
    private static VirtualSpaceCheck mVirtualSpaceCheck;
    private static VGuardFactory.Builder mBuilder;
    private static SharedPreferences mPrefs;
    private String mDeviceInfoHash = "N/A";
    private String mApplicationDataHash = "";

    private static final String MESSAGE_PERMISSION_ERROR = "V-Guard could not receive requested permission, ";
    private boolean mIsDFPHooked, mIsTimeHooked;


    private Intent mVosReadyIntent;

    private boolean mIsCodeInjectionCheck;
    private boolean mIsRuntimeTamperingDetected;

    private static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";
    private static final String VG_FIRMWARE = "firmware";
    private static final String VG_PROFILE = "profile";
    private static final String TAG = "VGuardManager";
    private static final String MESSAGE_LOAD = " loaded";

    private AppInBackgroundFinder mAppInBackgroundFinder;

    private Thread mStartVosThread;

    private MemoryConfiguration memoryConfiguration = MemoryConfiguration.DEFAULT;

    private ArrayList<BasicThreatInfo> mSanitizedL1L2Threats = new ArrayList<>();

    private List<BasicThreatInfo> mDetectedThreats = new ArrayList<>();
    private List<BasicThreatInfo> mDetectedThreatsOldMethod = new ArrayList<>();

    private VGExceptionHandler mExHandler;

    /**
     * Static, so rejected attempts are counted across every call of the builder-based sharedVGuard
     * in the process.
     */
    private static int currentRetires = 0;
    private static VGSingleExecutor vgSetupExecutor = new VGSingleExecutor();

    // Only logs the post V-OS threat intelligence responses
    VTrackResponseHandler mThreadIntellResHandler = new VTrackResponseHandler() {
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

        // Only this callback writes the response body into the logs; the others log just the event
        // name.
        @Override
        public void onThreatReportResponse(String response) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onThreatReportResponse:" + response, true);
            VGLogManager.addLog("Scan", CLASS_NAME, "Post v-os: mThreadIntellResHandler onThreatReportResponse:" + response, true);
        }
    };

    static {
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




    private VGuardManager(final Context context, boolean isBackgroundThread) {
        super();
        if(isBackgroundThread) {
            initializeImp(context);
        } else {
            initialize(context);
        }
    }


    private VGuardManager(final Context context) {
        super();
        initialize(context);
    }


    public static VGuardManager getInstance() {
        return mInstance;
    }


    /**
     * Asynchronous entry point: the instance is built inside the permission callback on an
     * executor, and the outcome is reported through broadcastVguardInitStatus rather than
     * returned.
     */
    public static void sharedVGuard(final Context ctx, final VGuardFactory.Builder builder) {


        mBuilder = builder;

        if(ctx == null) {
            handleException(ctx, null);
        }

        // The callback is created once, so later calls reuse the context and builder captured by
        // the first call.
        if(mPermissionCallBack == null) {
            mPermissionCallBack = new PermissionCallBack() {
                @Override
                public void onChecked(final PermissionResponse permissionResponse, final String error) {
                    try {
                        synchronized (VGuardManager.class) {
                            Log.d(TAG, "retries " + builder.getRetriesTime());
                            VGSingleExecutor vgSetupExecutor = new VGSingleExecutor();
                            vgSetupExecutor.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Once an instance exists, later callbacks do nothing, so
                                    // repeated calls cannot run setup twice.
                                    if (mInstance == null) {
                                        // Passes true so initializeImp runs directly on this
                                        // executor thread instead of queuing a second job and
                                        // waiting on it.
                                        mInstance = new VGuardManager(ctx, true);
                                        // In this path the environment and troubleshooting ID are
                                        // set up after construction, the reverse of
                                        // sharedVGuard(Context).
                                        initEnvImpl(ctx);
                                        if(mBuilder != null) {
                                            if(mBuilder.getVgExceptionHandler() != null) {
                                                mInstance.mExHandler = mBuilder.getVgExceptionHandler();
                                            }
                                            mInstance.setMaximumNetworkRetryTime(mBuilder.getNetworkRetry());
                                        }
                                        // Set here because this path never goes through
                                        // sharedVGuard(Context), which is the other place these
                                        // two are assigned.
                                        mPrefs = ctx.getSharedPreferences(APP_DID_EXIT_GRACEFULLY, 0);
                                        mVirtualSpaceCheck = new VirtualSpaceCheck(ctx);
                                        // A permission result wins over an error, and setup runs
                                        // directly only when neither is present.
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
                        // Each rejection uses one retry. With getRetriesTime() of 3, rejections 1
                        // to 3 reschedule after getRetriesWaitTime(), and the 4th reports failure.
                        if(currentRetires <= builder.getRetriesTime()) {
                            // Bound to the main looper, so the retry runs on the main thread
                            // whichever thread was rejected.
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
     * With a null context nothing is saved or broadcast. With a null exception a failure is still
     * broadcast, with an empty message.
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
        mAppCtx = ctx.getApplicationContext();
        broadcastVguardInitStatus(false, "", message);
    }

    /**
     * Synchronous entry point. It throws on a null context and rethrows any setup failure after
     * saving its stack trace and broadcasting a failed init status.
     */
    public static VGuardManager sharedVGuard(final Context ctx) throws Exception {

        if (ctx == null) {
            throw new IllegalArgumentException("context is null");
        }

        VGSingleExecutor vgSingleExecutor = new VGSingleExecutor();
        vgSingleExecutor.run(new Runnable() {
            @Override
            public void run() {
                mPrefs = ctx.getSharedPreferences(APP_DID_EXIT_GRACEFULLY, 0);
                mVirtualSpaceCheck = new VirtualSpaceCheck(ctx);
                vgSingleExecutor.notifyJobDone();
            }
        });

        // Blocks until mPrefs and mVirtualSpaceCheck are assigned, so the rest of this method can
        // rely on them.
        vgSingleExecutor.await();

        try {
            // Double checked locking pattern
            if (mInstance == null) {
                synchronized (VGuardManager.class) {
                    if (mInstance == null) {
                        // Runs first so Config.dbHandler and the troubleshooting ID exist before
                        // the instance is constructed.
                        initEnv(ctx);
                        mInstance = new VGuardManager(ctx);
                        // Must follow the assignment above: when no permission request is made and
                        // no callback is set, this calls mInstance.setup().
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
     * On API 23 and above, or when READ_PHONE_STATE is declared, the only permission ever
     * requested is WRITE_EXTERNAL_STORAGE, and only if the manifest declares it. Below API 23
     * without READ_PHONE_STATE, the result is the "invalid_args" error.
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
        // Records whether READ_PHONE_STATE is declared, before any setup runs.
        MiscData.hasReadPhoneStatePermission = isReadPhoneStateExist;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || isReadPhoneStateExist) {
            if (isWriteExternalExist) {
                permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            Intent permissionIntent = new Intent(ctx, VGuardPermissionActivity.class);
            // resolveActivityInfo returns null when the permission activity is not declared in the
            // manifest. In that case no request is made and setup continues.
            final boolean activityExists = permissionIntent.resolveActivityInfo(ctx.getPackageManager(), 0) != null;

            Log.d(TAG, "activityExists:" + activityExists);

            if(activityExists && permission.size() > 0) {
                requestPermission(ctx, permission);
            } else {
                if(mPermissionCallBack != null) {
                    mPermissionCallBack.onChecked(null, null);
                } else {
                    // Reached only when the builder-based entry point has never run, so it relies
                    // on mInstance already being assigned by sharedVGuard(Context).
                    mInstance.setup();
                }
            }
        } else {
            if(mPermissionCallBack != null) {
                mPermissionCallBack.onChecked(null, "invalid_args");
            } else {
                handlePermissionResponse(null);
            }
        }
    }


    /**
     * Config.dbHandler must be created before any addLog call in this method.
     */
    private static void initEnvImpl(final Context ctx) {
        Utility.startWatch();
        VGLogManager.init(ctx.getApplicationContext());

        Config.dbHandler = new DatabaseHandler(ctx.getApplicationContext());

        Config.dbHandler.addEnvironment();
        Config.dbHandler.pruneMainLogs();

        Config.osVer = android.os.Build.VERSION.RELEASE;
        Config.vgSdkVer = "4.9.1(721d44a)";
        Config.sdkVer = Build.VERSION.SDK_INT;
        Config.deviceType = android.os.Build.MANUFACTURER;
        Config.deviceModel = android.os.Build.MODEL;

        // Written before mTroubleshootingId is fetched below, so on the first run of the process
        // this entry carries a null ID.
        Config.dbHandler.addLog(mTroubleshootingId, "---LOG START---", false);
        VGLogManager.addLog("Init", CLASS_NAME, "---LOG START---", false);

        String sdkstartLog = String.format("******** This V-OS App Protection[%s] SDK %s(%s) was built on %s ******** ",
                "debug".toUpperCase(), "4.9.1(721d44a)", "721d44a", "Apr-25-2022 at 04:31:29");

        VGLogManager.addLog("Init", CLASS_NAME, sdkstartLog, false);

        mTroubleshootingId = Utility.getTroubleshootingId(ctx.getApplicationContext());

        if (mTroubleshootingId != null) {
            // A UUID-formatted ID is flagged as randomly generated. Any other non-null value is
            // treated as a hash and leaves the flag unchanged.
            if(Utility.isUUID(mTroubleshootingId)) {
                mIsTroubleshootingIdRandomUUID = true;
                Log.d("Troubleshooting", "Randomly generated uuid");
                Config.dbHandler.addLog(mTroubleshootingId, "Randomly generated TID", false);
            } else {
                Log.d("Troubleshooting", "SHA1 of DFP#");
            }
        } else {
            // The flag keeps its previous value when no ID is available.
            Config.dbHandler.addLog(null, "Troubleshooting ID was null", false);
        }
    }

    /**
     * Runs initEnvImpl on a single-job executor and blocks the caller until it finishes.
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
     * Results go to the shared callback when one is set, and otherwise straight to the static
     * handlers.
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


    private void initializeImp(final Context context) {
        // The application context is kept so the static field does not hold on to an Activity
        // passed in by the caller.
        mAppCtx = context.getApplicationContext(); // caller should guarantee context won't be null

        Config.appCtx = mAppCtx;


        mResponder = new Responder(mAppCtx);

        mAppInBackgroundFinder = AppInBackgroundFinder.getInstance();

        mVgFilesMgr = new VGFilesManager(mAppCtx);

        // Posts through this handler always run on the main thread, whichever thread constructed
        // the instance.
        mMainHandler = new Handler(context.getMainLooper());
    }


    /**
     * Same work as initializeImp, but the calling thread waits until the executor has finished it.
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
     * Prefers the "signature.vky" asset when it exists and falls back to "signature" otherwise.
     */
    private String getSignatureFileName() {
        String signatureFileFullName = "signature.vky";
        String signatureFileName = "signature";
        boolean isExistedNewSignature = Utility.isAssetFileExist(mAppCtx, signatureFileFullName);
        return isExistedNewSignature ? signatureFileFullName : signatureFileName;
    }

}
