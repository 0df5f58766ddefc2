package com.caldefen.android.vguard;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.AppHashData;
import com.caldefen.android.internal.vguard.models.Firmware;
import com.caldefen.android.internal.vguard.models.Policy;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.models.Stacktrace;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.FileIOResult;
import com.caldefen.android.internal.vguard.util.io.FileWrapper;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.net.SecureHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

final class VGuardManager implements VGuard, ScanListener, VTrackResponseHandler, OnVosStartListener, VosWrapper.Callback, FileIOListener,
        ThreatIntelligenceResponseHandler {

    private static volatile VGuardManager mInstance;
    private static Context mAppCtx;
    private Vos mVos;
    private VGFilesManager mVgFilesMgr;
    /**
     * One-element arrays; only element 0 is read. It stays 0 until set, and 0 in both together
     * with a null key means the license failed.
     */
    private int[] mCustomerId = new int[]{0};
    private int[] mCustomerFeature = new int[]{0};
    private byte[] mCustomerKey;
    private byte[] mProfileData;
    private Profile mProfile;
    private Firmware mFirmware;
    private String mFirmwareVersion;
    private Signature mSignature;
    private String mSignatureVersion;
    private byte mSignatureOS;
    /**
     * Bit set of loaded asset files: 1 profile, 2 firmware, 4 signature, so 7 means all three are
     * in. For example, profile then signature gives 1|4 = 5, and firmware then makes 7. A file
     * that fails to parse sets no bit, so 7 is not reached until its retry succeeds.
     */
    private int vgFilesLoaded = 0;
    private boolean mFirmwareLoadRetry = false;
    private boolean mSignatureLoadRetry = false;
    private boolean mHasSignatureUpdates;
    private boolean mIsReadyToStartScan;
    private boolean mHasPassedPolicyChecks;
    private boolean mIsDisabled;
    private Policy mPolicy;
    private static String mTroubleshootingId;
    private boolean mIsLKMLoaded;
    private boolean mIsJDBAttached;
    private boolean mIsPFlagSet;
    private boolean mIsDebuggable;
    private boolean mIsTimeHooked;
    private boolean mIsFailAppSignerCheck;
    private boolean mIsRuntimeTamperingDetected;
    private volatile boolean mIsVosStarted;
    private Thread mStartVosThread;
    private boolean mIsDFPHooked;
    private boolean mIsCodeInjectionCheck;

    /**
     * For each domain in Config.globalSSLLookup except the host of Config.hostname, one background
     * thread sends a single GET through SecureHttpClient and discards the response. This does
     * nothing when the lookup is null or empty. A malformed Config.hostname stops the whole loop.
     */
    private void sslHackForCordovaApps() {
        Log.i("cordova", "performing Cordova SSL Workaround");
        if (Config.globalSSLLookup != null && Config.globalSSLLookup.size() > 0) {
            try {
                URI uri = new URI(Config.hostname);
                String vtrack = uri.getHost();

                Enumeration<String> domains = Config.globalSSLLookup.keys();
                while (domains.hasMoreElements()) {
                    String sslDomain = domains.nextElement();
                    Log.d("cordova", sslDomain);
                    if (!vtrack.equals(sslDomain)) {
                        // Final copy for capture by the anonymous Runnable.
                        final String domain = "https://" + sslDomain;
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                HttpGet request = new HttpGet(domain);

                                // Network availability is checked when the thread runs, not when
                                // it is created. An IOException is only logged.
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
                        // A per-thread handler takes precedence over the default one, so a crash
                        // here is saved as a stack trace instead of reaching the default handler.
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

    @Override
    public void onVosStart(long vosReturnCode) throws VGException {
        // This is set before the interrupt check, so it applies even when the start thread was
        // interrupted.
        ProcessHttpRequestIntentService.setShouldContinue(true);

        if (!mStartVosThread.isInterrupted()) {
            Log.i("VGuard-lifecycle", "vos return code: " + vosReturnCode);
            // All three still unset after start is treated as a failed license. A non-null key
            // alone, or a non-zero id or feature, is enough to continue.
            if (mCustomerKey == null && mCustomerId[0] == 0 && mCustomerFeature[0] == 0) {
                Log.e("VGuard-lifecycle", "fail to verify license");
                handleEx(new VGException("20034"));
                broadcastVguardInitStatus(false, "20034", "fail to verify license");
            } else {
                // Config.customerId is published here. createAppSignatoryData reads it from
                // Config, so it must run after this point.
                Config.customerId = mCustomerId[0];
                Config.managed = mCustomerFeature[0];
                Config.customerKey = mCustomerKey;

                Config.password = getPassword();

                Log.i("VGuard-lifecycle", "customerId: " + mCustomerId.toString());
                Log.i("VGuard-lifecycle", "customerFeature: " + mCustomerFeature.toString());
                Log.i("VGuard-lifecycle", "decrypt profile using customer key and start scan...");

                boolean isProfileValid = false;

                mIsVosStarted = true;
                mTroubleshootingId = com.caldefen.android.internal.vguard.util.Utility.getTroubleshootingId(mAppCtx);

                Log.i("Troubleshooting", "Using troubleshootingId from storage: " + mTroubleshootingId);

                Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: using troubleshootingId from storage", true);
                VGLogManager.addLog("Init", "VGuardManager", "Post v-os: using troubleshootingId from storage", true);

                Intent intent = new Intent("vkey.android.vguard.status");
                intent.putExtra("vkey.android.vguard.message", "Post v-os: using troubleshootingId from storage");
                localBroadcast(intent);

                try {
                    // The profile is Base64 and then encrypted with the customer key. A failure in
                    // decoding, decryption, JSON parsing, or a missing "profile" or "vtrackUrl"
                    // lands in the catch with 20012. In that case isProfileValid stays false and
                    // nothing below runs.
                    byte[] decodedData = SimpleCryptoUtil.decodeBase64(mProfileData);

                    byte[] decryptedData = SimpleCryptoUtil.newDecrypt(decodedData, mCustomerKey);


                    // trim drops leading and trailing characters up to U+0020, control characters
                    // included, before the JSON parse.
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
                        // Only signature OS value 2 is accepted. Otherwise the failure is
                        // broadcast first and then thrown, so handleEx receives it wrapped in a
                        // VGException.
                        if (mSignatureOS != 2) {
                            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: invalid signature", true);

                            VGLogManager.addLog("Init", "VGuardManager", "Post v-os err: invalid signature", true);
                            broadcastVguardInitStatus(false, "20023", "Post v-os err: invalid signature");

                            throw new Exception("20023");
                        }
                        // The engine signature is set before success is broadcast and before scans
                        // are marked ready.
                        setEngineSignature();
                        broadcastVguardInitStatus(true);
                        mIsReadyToStartScan = true;
                        // For a disabled app no policy is loaded and no scan is requested.
                        mIsDisabled = isAppDisabled();
                        if (!mIsDisabled) {
                            mPolicy = mProfile.getPolicy(mAppCtx);
                            try {
                                //hostname set
                                if(Config.hostname != null && Config.hostname.trim().length() > 0) {
                                    getSignatureWS();
                                }
                            } catch (JSONException e) {
                                Log.e(VGuardManager.class.getSimpleName(), VGuardManager.class.getSimpleName(), e);
                            }

                            // The geofence check is posted to the main looper with a 150 ms delay,
                            // so it runs independently of the expiry check below. A scan may
                            // already be requested before it runs.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mPolicy.hasPassedGeofenceChecks(VGuardManager.this);
                                }
                            };
                            mainHandler.postDelayed(myRunnable, 150);

                            // A scan is requested only when the expiry and time-limit checks pass.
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
        // These logs run in every case, interrupted or failed license included, and need mVos to
        // be non-null.
        Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: v-os started (" + vosReturnCode + ")", true);
        VGLogManager.addLog("Init", "VGuardManager", "Post v-os: v-os started (" + vosReturnCode + ")", true);
        Config.dbHandler.addLog(mTroubleshootingId, "V-OS Firmware version: " + mVos.getVosWrapper().getFirmwareVersion(), true);
        VGLogManager.addLog("Info", "VGuardManager", "V-OS Firmware version: " + mVos.getVosWrapper().getFirmwareVersion(), true);
        Config.dbHandler.addLog(mTroubleshootingId, "V-OS Processor version: " + mVos.getVosWrapper().getProcessorVersion(), true);
        VGLogManager.addLog("Info", "VGuardManager", "V-OS Processor version: " + mVos.getVosWrapper().getProcessorVersion(), true);
    }

    /**
     * Called once per file load. Failures are told apart by the exception message, which equals
     * the file name. Only the first file wrapper of a result is read.
     */
    @Override
    public void onFileIOTaskComplete(FileIOResult result) {

        if (result.e != null) {
            Log.w(VGuardManager.class.getSimpleName(), "an error has occurred while reading assets files", result.e);

            VGLogManager.addErrorLog("Init", "VGuardManager", "an error has occurred while reading assets files " + result.e.getMessage(), false);
            if ("firmware".equals(result.e.getMessage())) {
                handleEx(new VGException("20000"));
                Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading firmware", false);
            } else if ("profile".equals(result.e.getMessage())) {
                handleEx(new VGException("20010"));
                Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading profile", false);
                broadcastVguardInitStatus(false, "20010", "Pre v-os: error loading profile");
            } else if ("signature".equals(result.e.getMessage())) {
                handleEx(new VGException("20020"));

                Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading signature", false);
                broadcastVguardInitStatus(false, "20020", "Pre v-os: error loading signature");
            } else {
                // For an unrecognised read failure, available internal memory is checked before
                // the error is reported.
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
                        // At most one retry: the embedded file is cleared and reloaded, and its
                        // result comes back through this same callback. If clearing fails or a
                        // retry already happened, 20001 is thrown and the outer catch passes it to
                        // handleEx.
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
                        // The reload uses getSignatureFileName(), which need not match the name
                        // that failed. Both "signature" and "signature.vky" are accepted above.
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

                // After all three files load, the mask goes back to 0. A later signature-only load
                // then yields exactly 4 for the check below. Because of this reset, both checks
                // never fire in the same call.
                if (vgFilesLoaded == 7) {
                    onVGFilesLoaded();
                    vgFilesLoaded = 0;
                }

                // Signature-update path: a lone signature load after the reset gives 4, and with
                // mHasSignatureUpdates the engine signature is replaced without reloading profile
                // or firmware.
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
     * SHA-256 of each signing certificate's encoded form, hex-encoded. With several signers only
     * the last hash is returned. It returns null if an exception occurs before the first hash; the
     * exception is only logged.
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

    private JSONObject createAppSignatoryData() throws Exception {
        String appId = mAppCtx.getPackageName();
        String appVer = mAppCtx.getPackageManager().getPackageInfo(mAppCtx.getPackageName(), 0).versionName;
        // The platform value "2" matches the signature OS value that onVosStart requires.
        return AppHashData.createAppSignatoryData(appId, String.valueOf(2), getSignature(), appVer, com.caldefen.android.internal.vguard.util.Config.customerId);
    }

    @Override
    public int getCustomerId() {
        // -1 only when the array is null. Before the license is applied, element 0 is still 0.
        if (mCustomerId == null) {
            return -1;
        }

        return mCustomerId[0];
    }

    @Override
    public byte[] getPassword() {
        //encrypt customerId using customer key
        if (mCustomerId == null) {
            return null;
        }

        byte[] customerId = (mCustomerId[0] + "").getBytes();

        return SimpleCryptoUtil.newEncrypt2(customerId, mCustomerKey);
    }

    @Override
    public int lockVos() {
        // -1 when no Vos instance is held; otherwise the result of lock() is passed through.
        if(mVos!=null){
            return mVos.lock();
        }
        else{
            return -1;
        }
    }

    @Override
    public byte[] encryptUsingCustomerKey(byte[] plaintext) {
        // Returns null when no customer key is held.
        if (mCustomerKey != null) {
            return SimpleCryptoUtil.newEncrypt(plaintext, mCustomerKey);
        } else {
            return null;
        }
    }

    @Override
    public byte[] decryptUsingCustomerKey(byte[] ciphertext) {
        // Returns null when no customer key is held.
        if (mCustomerKey != null) {
            return SimpleCryptoUtil.newDecrypt(ciphertext, mCustomerKey);
        } else {
            return null;
        }
    }

    @Override
    public String getTroubleshootingId() {
        return mTroubleshootingId;
    }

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
            case 150994944:
                // This writes through the singleton mInstance rather than this, so it expects
                // mInstance to be set.
                mInstance.mIsRootDetected = true;
                Log.i("V-OS callback","Root Detected by V-OS");
                Config.dbHandler.addLog(mTroubleshootingId, "Root Detected by V-OS. Event ID = " + eventId, false);
                VGLogManager.addLog("Scan", "VGuardManager", "Root Detected by V-OS. Event ID = " + eventId, false);
                break;
            case 16777216:
                Log.i("V-OS callback", "DEBUGGER_CHECK_ID status: " + status);
                // The status is a bit set, one flag per bit. For example, status 33 = 32 + 1 sets
                // mIsJDBAttached and mIsDebuggable and clears the other two.
                mIsLKMLoaded = (status & 64) == 64;
                mIsJDBAttached = (status & 32) == 32;
                mIsPFlagSet = (status & 2) == 2;
                mIsDebuggable = (status & 1) == 1;
                break;
            case 83886080:
                Log.i("V-OS callback", "TIME_HOOKED_ID status: " + status);
                // Only exactly 1 sets the flag. Any other status clears it.
                mIsTimeHooked = status == 1;
                break;
            case 33554432:
                Log.i("V-OS callback", "APP_SIGNER_CHECK_ID status: " + status);
                // Only -1 counts as a failed signer check.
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


        // Once a profile is loaded, every event is reported at once with an empty threat list.
        // Before that, it only goes out as a local status broadcast carrying the event id and
        // status.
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
        // Always returns true, including for event ids not handled above, which are only logged.
        return true;
    }
}
