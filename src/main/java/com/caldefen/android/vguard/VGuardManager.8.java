package com.caldefen.android.vguard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.cache.VGLogManager;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.CheckUpdateRequest;
import com.caldefen.android.internal.vguard.models.CuckooFilterWrapper;
import com.caldefen.android.internal.vguard.models.CuckooSignature;
import com.caldefen.android.internal.vguard.models.DownloadSignatureRequest;
import com.caldefen.android.internal.vguard.models.Table;
import com.caldefen.android.internal.vguard.models.Victim;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.ThreatName;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.support.permission.PermissionResponse;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

final class VGuardManager implements VGuard, ScanListener, VTrackResponseHandler, OnVosStartListener, VosWrapper.Callback,
        FileIOListener, ThreatIntelligenceResponseHandler {
    private static Context mAppCtx;

    private static String mTroubleshootingId;

    private Vos mVos;

    private VGFilesManager mVgFilesMgr;
    private MemoryConfiguration memoryConfiguration = MemoryConfiguration.DEFAULT;
    private int[] mCustomerId = new int[]{0};

    private boolean isDownloadBothCFSAndEL = false;

    private void sendBroadcastThreatList(List<Threat> threats) {
        Set<Threat> foo = new HashSet<>(threats);
        List<Threat> threatList = new ArrayList<>();
        ArrayList<BasicThreatInfo> sanitized = new ArrayList<>();
        if (!foo.isEmpty()) {
            Config.dbHandler.addLog(mTroubleshootingId,
                    "Post v-os: scan complete, threats found", true);
            VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "Post v-os: scan complete, threats found", true);
            DevLog.d("VGuard", "Scan complete, threats found!");
            for (Threat t : foo) {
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

    private List<Threat> threatWrapper(List<com.caldefen.android.internal.vguard.models.Threat> threats) {
        List<Threat> threatList = new ArrayList<>();
        for (com.caldefen.android.internal.vguard.models.Threat threat : threats) {
            threatList.add(new Threat(threat.getThreatTypeId(), threat.getName(), threat.getInfo(), threat.getInfo()));
        }
        return threatList;
    }

    private List<com.caldefen.android.internal.vguard.models.Threat> packageNameLegitimateList(
            List<com.caldefen.android.internal.vguard.models.Threat> threatList) {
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
            Log.d("ThreatIntelligence", "Legitimate List: " + threat.getInfo() + " - " + origin);
            // Only threats installed from a known source other than the Play Store are kept
            if (origin != null && !origin.equals("com.android.vending"))
                threats.add(threat);
        }
        return threats;
    }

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
        return mVgFilesMgr.clearVOSTrustedStorage();
    }

    @Override
    public String sdkVersion() {
        return Config.vgSdkVer;
    }

    private CuckooSignature parseCuckooSignatureFromJWT(String jwtToken) {
        try {

            String[] splitToken = jwtToken.split("\\.");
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

                cuckooFilterWrapper.setExpectedConcurrency(Integer.parseInt(Objects.requireNonNull(mapFilter.get("expectedConcurrency")).toString()));

                cuckooSignature.setFilter(cuckooFilterWrapper);

                cuckooSignature.setVersion(Objects.requireNonNull(claims.get("version")).toString());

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
        int cfoJwsVerify = mVos.getVosWrapper().cfoJwsVerify(response);
        Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence cfoJwsVerify: " + cfoJwsVerify, true);
        VGLogManager.addLog("Scan", VGuardManager.class.getSimpleName(), "ThreatIntelligence cfoJwsVerify: " + cfoJwsVerify, true);
        // Only a signature that passed verification is stored
        if (cfoJwsVerify == 0) {
            Utility.writeFileOnInternalStorage(mAppCtx, "sig_cfs", response);
        }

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
        this.memoryConfiguration = memoryConfiguration;
    }

    @Override
    public boolean resetVOSTrustedStorage() {
        boolean isClearVOSSucceed, isDeleteTIDSuccess;

        try {

            isClearVOSSucceed = this.mVos.getVosWrapper().clearVOS();
            Log.d("resetVOSTrustedStorage:", "isClearVOSSucceed:" + isClearVOSSucceed);

            String mainPath = mAppCtx.getPackageName();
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
        VTrackWebService.setMaximumNetworkRetryTime(retry);
        ProcessHttpRequestIntentService.setMaximumNetworkRetryTime(retry);
    }

    private interface PermissionCallBack {
        void onChecked(PermissionResponse result, String engineType);
    }
}
