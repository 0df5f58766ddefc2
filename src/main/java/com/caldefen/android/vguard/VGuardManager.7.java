package com.caldefen.android.vguard;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.github.mgunlogson.cuckoofilter4j.CuckooFilter;
import com.github.mgunlogson.cuckoofilter4j.HasherWrapper;
import com.github.mgunlogson.cuckoofilter4j.TableWrapper;
import com.github.mgunlogson.cuckoofilter4j.Utils;
import com.google.common.hash.Funnels;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.engine.VGuardEngine;
import com.caldefen.android.internal.vguard.models.CuckooFilterWrapper;
import com.caldefen.android.internal.vguard.models.CuckooSignature;
import com.caldefen.android.internal.vguard.models.CustomerExceptionList;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.ThreatName;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.overlay.OverlayService;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

/**
 * The VGuardManager class is the one who integrates internal classes with external explicit API calls.
 * It is also a singleton class.
 *
 */
final class VGuardManager implements VGuard, ScanListener, VTrackResponseHandler, OnVosStartListener, VosWrapper.Callback, FileIOListener, ThreatIntelligenceResponseHandler {

    /**
     * The instance of VGuard
     */
    private static volatile VGuardManager mInstance;

    private Signature mSignature;
    private byte[] mSignatureFileKey;
    /**
     * 1 means no filter scan has completed yet on this instance. It is set to 0 after the first
     * scan that gets past the package loop.
     */
    private int mIsFirstLaunched = 1;
    /**
     * Replaced as a whole by each completed filter scan.
     */
    private List<BasicThreatInfo> mDetectedThreats = new ArrayList<>();
    // Threats detected without the cuckoo filter scan.
    private List<BasicThreatInfo> mDetectedThreatsOldMethod = new ArrayList<>();

    private static Context mAppCtx;
    private static String mTroubleshootingId;

    private VGuardEngine mEngine;
    private boolean mIsCodeInjectionCheck;
    private boolean mIsDFPHooked;
    private boolean mIsDebuggable;
    private boolean mIsFailAppSignerCheck;
    private boolean mIsJDBAttached;
    private boolean mIsLKMLoaded;
    private boolean mIsPFlagSet;
    private boolean mIsRuntimeTamperingDetected;
    private boolean mIsTimeHooked;

    /**
     * volatile so getIsVosStarted sees updates made on other threads.
     */
    private volatile boolean mIsVosStarted;

    private void setEngineSignature() throws Exception {
        JSONObject sigJSON;
        sigJSON = mSignature.getData(mSignatureFileKey);

        if (sigJSON == null) {
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: signature decryption", true);
            VGLogManager.addLog("Init", "VGuardManager", "Post v-os err: signature decryption", true);

            // The stop is queued on mMainHandler's thread rather than run here. mVos is checked
            // for null when the runnable executes, not when it is posted.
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
            // The VOS stop above is only posted, so this exception reaches the caller before VOS
            // is actually stopped. mEngine is not created on this path, and Config.others and
            // Config.runtime keep whatever they held before.
            throw new Exception("20022");
        }

        Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: signature decrypted", true);
        VGLogManager.addLog("Init", "VGuardManager", "Post v-os: signature decrypted", true);

        // getJSONObject throws JSONException if any of "signature", "data", "others" or "runtime"
        // is absent. The exception propagates out of this method and no engine is built.
        Config.others = sigJSON.getJSONObject("signature").getJSONObject("data").getJSONObject("others");
        Config.runtime = sigJSON.getJSONObject("signature").getJSONObject("data").getJSONObject("runtime");

        // Each call builds a new engine that replaces the previous one. Config.others and
        // Config.runtime are already set when the engine is constructed and given the signature.
        mEngine = new VGuardEngine(mAppCtx, this);
        mEngine.setSignature(sigJSON);
    }

    private Vos mVos;
    private Handler mMainHandler;

    /**
     * <p>Returns an indication if VOS is started or not.</p>
     *
     * @return A boolean value True or False.
     */
    @Override
    public boolean getIsVosStarted() {
        return mIsVosStarted;
    }

    /**
     * <p>Allow SDK to send stacktrace log.</p>
     *
     * @param isAllow
     */
    @Override
    public void setAllowSendStacktraceLog(boolean isAllow) {
        // Stored in Config, a static shared by every instance.
        Config.allowSendStacktraceLog = isAllow;
    }

    @Override
    public void setThreatIntelligenceServerURL(String threatIntelURL) {
        // An empty or null value here makes processDetectedThreats upload signatory data when the
        // signer check passes.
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
        // From API 23 the overlay needs the user's permission. Without it, the overlay service is
        // not started and a broadcast is sent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mAppCtx)) {

            Intent i = new Intent("vkey.android.vguard.VGUARD_OVERLAY_DETECTED_DISABLE");
            // Receivers of this action learn that the overlay permission is off. The service stays
            // stopped.
            localBroadcast(i);
        } else {
            startOverlayService();
        }
    }

    /**
     * Stop OverlayService
     */
    private void stopOverlayService() {
        // Stopping a service that is not running has no effect.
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

        if (mIsLKMLoaded) {
            Threat threat = Threat.loadThreatDetails("DbgAndroidLKMLoaded");
            Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete " + "DbgAndroidLKMLoaded" + " threats:" + JsonUtil.toJsonString(threat), true);
            VGLogManager.addLog("Scan", "VGuardManager", "Post v-os: onScanComplete " + "DbgAndroidLKMLoaded" + " threats:" + JsonUtil.toJsonString(threat), true);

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
            // This branch runs only when the signer check did not fail. The unbraced if governs
            // the whole try, so the signatory data is uploaded only when no threat intelligence
            // URL is set. Upload errors are logged and otherwise ignored.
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

        // This block reads and clears the flag through mInstance, so mInstance must be non-null
        // here. Unlike the other blocks, it writes no log entry.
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
        Log.d("ThreatIntelligence", "Run progressCuckooFilterScanThreats");
        // The filter signature is read from internal storage, while the exception list comes from
        // the VOS payload.
        String dataFromInternalStorage = Utility.readDataFromInternalStorage(mAppCtx, "sig_cfs");
        String dataFromCELInternalStorage = mVos.getVosWrapper().getCelPayload();

        CuckooSignature cuckooSignature;
        CustomerExceptionList customerExceptionList = null;
        // With no stored filter signature the scan stops here. Nothing is broadcast or
        // synchronised, and the first-launch info is not sent.
        if (TextUtils.isEmpty(dataFromInternalStorage)) {
            Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CFS file empty", true);
            VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence CFS file empty", true);
            return;

        } else {
            cuckooSignature = parseCuckooSignatureFromJWT(dataFromInternalStorage);
        }
        // An empty or unparsable exception list leaves customerExceptionList null. Parse errors
        // are only printed.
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
        // valueOf throws IllegalArgumentException for an algorithm name the library does not
        // define. This happens outside the try below, so it propagates to the caller.
        Utils.Algorithm algorithm = Utils.Algorithm.valueOf(cuckooFilterWrapper.getHasherWrapper().getAlgorithm());

        cuckooFilterHasherWrapper.setAlgorithm(algorithm);
        convertedCuckooFilterWrapper.setHasherWrapper(cuckooFilterHasherWrapper);
        convertedCuckooFilterWrapper.setExpectedConcurrency(cuckooFilterWrapper.getExpectedConcurrency());

        // The filter hashes strings as UTF-16LE bytes, so lookups only match if the filter was
        // built with the same encoding. The table bits travel Base64-encoded and are decoded
        // before the rebuild.
        CuckooFilter<String> cuckooFilter = CuckooFilter.rebuildFromWrapper(convertedCuckooFilterWrapper,
                Base64.decode(cuckooFilterWrapper.getTable().getBits(), Base64.DEFAULT),
                Funnels.stringFunnel(StandardCharsets.UTF_16LE));
        List<com.caldefen.android.internal.vguard.models.Threat> detectThreats = new ArrayList<>();

        // A null filter ends the scan silently, leaving the detection lists untouched.
        if (cuckooFilter != null) {
            try {
                List<String> packageNames = Utility.GetAllInstalledApkInfo(mAppCtx);
                for (String packageName : packageNames) {
                    // A cuckoo filter can return false positives but never false negatives. That
                    // is why a hit is checked against the signature's own whitelist before it is
                    // reported.
                    boolean resultCFO = cuckooFilter.mightContain(packageName);
                    Log.d("ThreatIntelligence", "CFO result " + packageName + " : " + resultCFO);
                    if (resultCFO) {
                        // A hit that is on the signature whitelist gets the same customer
                        // blacklist check as a package the filter does not contain.
                        boolean resultCFOWL = cuckooSignature.getWhitelist().contains(packageName);
                        if (resultCFOWL) {
                            Utility.checkAppIsGoodFromCBL(customerExceptionList, packageName, detectThreats);
                        } else {
                            // A non-whitelisted hit is dropped entirely when there is no customer
                            // exception list.
                            if (null == customerExceptionList) {
                                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Customer Exception List is empty", true);
                                VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence Customer Exception List is empty", true);
                                continue;
                            }

                            List<String> whitelist = customerExceptionList.getWhitelist();
                            com.caldefen.android.internal.vguard.models.Threat threat = new com.caldefen.android.internal.vguard.models.Threat();
                            // Both outcomes use threat type 6000. A package on the customer
                            // whitelist is tagged CWL instead of CFO.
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
                // The list is filtered here, so the size and contents logged below reflect the
                // filtered result.
                detectThreats = packageNameLegitimateList(detectThreats);

                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Threat size: " + detectThreats.size(), true);
                Log.d("ThreatIntelligence", " Detect threat after filter Legitimate: " + detectThreats.toString());

                Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Detect threat after filter Legitimate: " + detectThreats.toString(), true);
                VGLogManager.addLog("Scan", "VGuardManager", "ThreatIntelligence Detect threat after filter Legitimate: " + detectThreats.toString(), true);

                List<Threat> mThreatlistOld = threatWrapper(detectThreats);
                sendBroadcastThreatList(mThreatlistOld);

                // The flag is cleared before the sends, so device, app and misc info go out at
                // most once per instance, even if one of the sends throws.
                if (mIsFirstLaunched == 1) {
                    mIsFirstLaunched = 0;
                    sendDeviceInfo(false);
                    sendAppInfo();
                    postSendMicsInfoWS();
                }

                List<BasicThreatInfo> detectedCFS = basicThreatInfoWrappers(detectThreats);
                List<BasicThreatInfo> tobeProcessThreats = new ArrayList<>();
                // Threats found without the filter come first, followed by the filter results.
                // mDetectedThreats is replaced, not appended to.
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
}
