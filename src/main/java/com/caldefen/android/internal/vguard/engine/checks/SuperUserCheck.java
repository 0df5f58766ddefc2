/*
 * Flags root when a known superuser APK file exists or any known root-cloaking package is
 * installed, adding one threat under KEY. The constructor merges the RootDetectionData lists with
 * the built-in defaults in the same way as SuperSUCheck, and both probes run on every call to
 * check.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.RootDetectionData;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SuperUserCheck implements Check {

    private static final String KEY = "SuperUserCheck";
    private Context mContext;
    /**
     * May be null, in which case only the default lists below are used.
     */
    private RootDetectionData mRootDetectionData;            //Updatable list of Data
    private static final String[] KNOWN_SU_APK_PATHS = new String[]{"/system/app/Superuser.apk"};
    /**
     * Default package names for the installed-package probe, merged with the RootDetectionData
     * list when that list is non-empty.
     */
    protected static final String[] KNOWN_ROOT_CLOAKING_APPS = new String[]{"com.devadvance.rootcloak", "de.robv.android.xposed.installer", "com.saurik.substrate", "com.devadvance.rootcloakplus"
            , "com.zachspong.temprootremovejb", "com.amphoras.hidemyroot", "com.formyhm.hideroot"};

    /**
     * Effective lists set once in initialize and read by the probes in check.
     */
    private String[] mKnownSuperUserApkPaths;
    private String[] mKnownRootCloakingApps;

    public SuperUserCheck(Context context, RootDetectionData rootDetData) {
        this.mContext = context;
        this.mRootDetectionData = rootDetData;
        initialize();
    }

    private void initialize() {
        if(mRootDetectionData != null) {
            mKnownSuperUserApkPaths = getRootDetectionData(mRootDetectionData.getSuperUserApkPaths(), KNOWN_SU_APK_PATHS);
            mKnownRootCloakingApps = getRootDetectionData(mRootDetectionData.getRootCloakingApps(), KNOWN_ROOT_CLOAKING_APPS);
        } else {
            mKnownSuperUserApkPaths = KNOWN_SU_APK_PATHS;
            mKnownRootCloakingApps = KNOWN_ROOT_CLOAKING_APPS;
        }
    }

    /**
     * A null or empty supplied array returns the default array reference unchanged; otherwise the
     * result is the deduplicated union of both arrays.
     */
    private String[] getRootDetectionData(String[] dataFromServer, String[] defaultRootDetectionList) {
        if(dataFromServer != null && dataFromServer.length > 0) {
            Set<String> list = getHashSet(dataFromServer, defaultRootDetectionList);
            return list.toArray(new String[list.size()]);
        } else {
            return defaultRootDetectionList;
        }
    }

    /**
     * Null entries are dropped, and entries present in both arrays appear once.
     */
    private Set<String> getHashSet(String[] dataFromServer, String[] defaultRootDetectionList) {
        Set<String> list = new HashSet<>();
        for(String data : dataFromServer) {
            if(data != null) {
                list.add(data);
            }
        }

        if(defaultRootDetectionList != null && defaultRootDetectionList.length > 0) {
            for(String data : defaultRootDetectionList) {
                if(data != null) {
                    list.add(data);
                }
            }
        }
        return list;
    }

    @Override
    public List<Threat> check() {
        double watch = Utility.startWatch();
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 1: SuperUserCheck", true);
        List<Threat> threats = new ArrayList<Threat>();
        boolean superUserApk = hasSuperUser();
        // Both probes run before the test, so their cost is always included in the measured
        // duration.
        boolean rootCloakingApps = hasRootCloakingApps(mKnownRootCloakingApps);

        // Either probe alone adds exactly one threat; otherwise the returned list is empty.
        if (superUserApk || rootCloakingApps){
            threats.add(Threat.loadThreatDetails(KEY));
        }

        Utility.stopWatch(watch, "L1 SuperUser check duration; ");
        return threats;
    }

    private boolean hasSuperUser() {
        if(mKnownSuperUserApkPaths != null) {
            if(mKnownSuperUserApkPaths.length > 0) {
                for(String suIapk : mKnownSuperUserApkPaths) {
                    // Null entries are skipped here because the default path may be returned
                    // unmerged.
                    if(suIapk != null) {
                        File superUser = new File(suIapk);
                        if(superUser.exists()){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean hasRootCloakingApps(final String[] rootCloakingApps){
        // True if Utility reports any listed package as installed.
        return  Utility.isAnyPackageFromListInstalled(mContext, Arrays.asList(rootCloakingApps));
    }



}
