/*
 * Detects signs of root with eight independent probes: known APK files on disk, a ps scan for a
 * daemon process, an installed-package lookup, su files under known directories, a run of which
 * su, a native file check, non-empty hide directories, and rw mounts of system paths. The
 * constructor merges the RootDetectionData lists with the built-in defaults into the m-prefixed
 * arrays, and check reads those arrays. Each call to check runs every probe and reports at most
 * one threat under KEY. I/O errors in the shell-based probes are logged or swallowed and count as
 * false.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.RootDetectionData;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Checks for the SuperSU or SuperUser package that is used for Rooting the device. Also Checks for root package management applications.
 */
public final class SuperSUCheck implements Check {

    /**
     * Used both as the key passed to Threat.loadThreatDetails and as the log tag.
     */
    private static final String KEY = "SuperSUCheck";
    private Context mContext;
    private NativeThreatsChecker mNativeThreatsChecker;
    /**
     * May be null, in which case initialize uses only the built-in default lists.
     */
    private RootDetectionData mRootDetectionData;            //Updatable list of Data
    /**
     * Default package names for the installed-package probe, merged with the RootDetectionData
     * list when that list is non-empty.
     */
    private static final String[] KNOWN_SU_APPS = new String[]{"com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su","com.topjohnwu.magisk"};
    private static final String[] KNOW_SU_APK_FILES = new String[]{"/data/app/eu.chainfire-supersu-1.apk", "/system/app/eu.chainfire-supersu-1.apk"};
    /**
     * Entries are treated as prefixes: checkForSuBinary and checkForRootNative append "su"
     * directly, so "/system/xbin/" is probed as "/system/xbin/su".
     */
    private static final String[] KNOW_SU_BIN_PATHS = new String[]{
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/magisk/phh",
            "/cache/",
            "/data/local/bin/su",
            "/data/local/su",
            "/data/local/xbin/su",
            "/data/",
            "/system/bin/failsafe/su",
            "/system/bin/.ext/su",
            "/su/bin/",
            "/sbin/su",
            "/dev/",
            "/system/xbin/su",
            "/system/usr/we-need-root/su",
            "/system/sd/xbin/su",
            "/system/bin/su" };
    /**
     * A listed directory counts only if it exists, is a directory and lists at least one entry.
     */
    private static final String[] KNOW_SU_HIDE_PATHS = new String[]{"/su", "/magisk"};

    /**
     * Matched case-insensitively and exactly against the mount-point field of each mount line, not
     * as a prefix.
     */
    protected static final String[] PATHS_SHOULD_NOT_BE_WRITABLE = new String[]{"/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"};

    /**
     * Effective lists set once in initialize; the probes read these rather than the constants.
     */
    private String[] mKnownSuApps;
    private String[] mKnownSuApkFiles;
    private String[] mKnownSuBinPaths;
    private String[] mKnownSuHidePaths;

    public SuperSUCheck(Context context, RootDetectionData rootDetData, NativeThreatsChecker nativeCheck) {
        this.mContext = context;
        this.mNativeThreatsChecker = nativeCheck;
        this.mRootDetectionData = rootDetData;
        initialize();
    }

    /**
     * Each list is the merged set when RootDetectionData supplies a non-empty array, otherwise the
     * default constant itself.
     */
    private void initialize() {
        if(mRootDetectionData != null) {
            mKnownSuApps = getRootDetectionData(mRootDetectionData.getSuApps(), KNOWN_SU_APPS);
            mKnownSuApkFiles = getRootDetectionData(mRootDetectionData.getSuApkPaths(), KNOW_SU_APK_FILES);
            mKnownSuBinPaths = getRootDetectionData(mRootDetectionData.getSuBinPaths(), KNOW_SU_BIN_PATHS);
            mKnownSuHidePaths = getRootDetectionData(mRootDetectionData.getSuHidePaths(), KNOW_SU_HIDE_PATHS);
        } else {
            mKnownSuApps = KNOWN_SU_APPS;
            mKnownSuApkFiles = KNOW_SU_APK_FILES;
            mKnownSuBinPaths = KNOW_SU_BIN_PATHS;
            mKnownSuHidePaths = KNOW_SU_HIDE_PATHS;
        }
    }

    /**
     * Example: supplied {"a","b"} with default {"b","c"} yields a, b and c once each, in HashSet
     * order; a null or empty supplied array returns the default array reference unchanged.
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
     * Null entries from both arrays are dropped and duplicates collapse; dataFromServer is
     * non-null here because getRootDetectionData checks it first.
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
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 1: SuperSUCheck", true);
        List<Threat> threats = new ArrayList<Threat>();
        boolean hasSuperSu = hasSuperSU(mKnownSuApkFiles);
        boolean hasDaemonSu = hasDaemonSu();
        boolean hasMagiskPackage = hasRootManagementApps(mKnownSuApps);                 //To check for the existence of the root package management apps
        boolean checkForSuBinary = checkForSuBinary(mKnownSuBinPaths);
        boolean checkSuExists = checkSuExists();
        boolean hasSuJni = checkForRootNative();             //Check for SU Binary
        boolean hiddenDirFiles = hasSuHideDirs(mKnownSuHidePaths);
        // All probes are evaluated before the test below, so a positive early probe does not skip
        // the later ones.
        boolean hasRW = hasRWPaths(PATHS_SHOULD_NOT_BE_WRITABLE);           //See if system paths are mounted as rw

        // Any single positive probe adds exactly one threat; otherwise the returned list is empty.
        if (hasSuperSu || hasDaemonSu || hasMagiskPackage || checkForSuBinary || checkSuExists || hasSuJni || hiddenDirFiles || hasRW){
            threats.add(Threat.loadThreatDetails(KEY));
        }

        Utility.stopWatch(watch, "L1 SuperSU check duration; ");
        return threats;
    }

    /**
     * Returns true at the first path that exists; a null or empty array gives false.
     */
    private boolean hasSuperSU(final String[] superSUPackages){
        if (superSUPackages != null && superSUPackages.length > 0) {
            for(String superSU : superSUPackages){
                File superSUApk = new File(superSU);
                if(superSUApk.exists()){
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasDaemonSu() {
        Log.d(KEY, "hasDaemonSu");
        try {
            Process p = new ProcessBuilder("ps").start();
            try (Scanner sc = new Scanner(new DataInputStream(p.getInputStream()))) {
                // Consumes the first line so it is not matched against the process names.
                sc.nextLine(); // skip header line
                while(sc.hasNext()) {
                    String s1 = sc.nextLine();
                    // A plain substring test on the whole ps line, so any line containing daemonsu
                    // anywhere matches.
                    if (s1.contains("daemonsu") || s1.contains("daemonsu:mount:master")) {
                        Log.e(KEY, s1);
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(KEY, "SuperSUCheck", e);
        }
        return false;
    }

    private boolean hasRootManagementApps(final String[] rootPackageManagementApps){

        // True if Utility reports any package in the list as installed.
        return  Utility.isAnyPackageFromListInstalled(mContext, Arrays.asList(rootPackageManagementApps));
    }

    private boolean checkForSuBinary(final String[] suBinaryPath) {
        String suName = "su";
        if (suBinaryPath != null && suBinaryPath.length > 0) {
            for (String path : suBinaryPath) {
                // Plain concatenation, so each entry must end with a separator for the result to
                // be a file inside that directory.
                String completePath = path + suName;
                File f = new File(completePath);
                boolean fileExists = f.exists();
                if (fileExists) {
                    Log.e(KEY, completePath);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkSuExists() {
        Process process;
        try {
            // If the command cannot be started, su is treated as absent.
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/which", "su"});
        } catch (IOException e) {
            return false;
        }

        try(BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Any first line of output counts as su found; no output means which located nothing.
            if (in.readLine() != null) {
                Log.e(KEY, "checkSuExists, su found..");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the same path + "su" list as checkForSuBinary and hands it, with its length, to the
     * native checker; false when the checker or the path list is missing.
     */
    private boolean checkForRootNative() {
        boolean hasFile = false;

        if(mNativeThreatsChecker != null) {
            if(mKnownSuBinPaths != null && mKnownSuBinPaths.length > 0) {
                String suName = "su";

                String[] paths = new String[mKnownSuBinPaths.length];
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = mKnownSuBinPaths[i] + suName;
                }
                hasFile = mNativeThreatsChecker.checkForSuFiles(paths, paths.length);
                Log.e(KEY, "checkForRootNative-"+hasFile);
            }
        }
        return hasFile;
    }

    private boolean hasSuHideDirs(String[] rootHideDirs) {
        boolean hasRootDirs = false;
        if(rootHideDirs != null) {
            for(String rootHideDir : rootHideDirs) {
                File dir = new File(rootHideDir);
                if(dir.exists() && dir.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, which is treated
                    // the same as empty.
                    File[] files = new File(rootHideDir).listFiles();
                    if(files != null && files.length > 0) {
                        // Keeps scanning after a hit instead of returning; the result is the same
                        // either way.
                        hasRootDirs = true;
                    }
                }
            }
        }
        return hasRootDirs;
    }

    /**
     * ORs the result of checkPath over every mount line, so one matching line is enough for true.
     */
    public boolean hasRWPaths(String[] pathsShouldNotBeWritable) {
        boolean result = false;
        String[] mounts = mountReader();
        if (mounts.length > 0){
            for (String mount : mounts) {
                if (mount == null) continue;

                // Field 1 is read as the mount point and field 3 as the options; lines with fewer
                // than four space-separated fields are skipped. Example: "/dev/block/sda1 /system
                // ext4 rw,seclabel" gives "/system" and "rw,seclabel", which yields true.
                String[] args = mount.split(" ");
                if (args.length < 4) continue;
                result |= checkPath(args, pathsShouldNotBeWritable, mount);
            }
        }
        return result;
    }
    /**
     * Returns true only when the mount point equals a listed path and one of its options is
     * exactly rw.
     */
    private boolean checkPath(String[] args, String[] pathsShouldNotBeWritable, String mount) {
        String mountPoint = args[1];
        String mountOptions = args[3];
        boolean result = false;

        if (mountPoint == null || mountOptions == null || pathsShouldNotBeWritable == null || pathsShouldNotBeWritable.length <= 0){
            return result;
        }

        for (String pathToCheck : pathsShouldNotBeWritable) {
            if(mountPoint.equalsIgnoreCase(pathToCheck)) {
                // Options are compared as whole comma-separated tokens, so "ro,relatime" does not
                // match.
                for (String option : mountOptions.split(",")) {
                    if (option.equalsIgnoreCase("rw")) {
                        Log.d(KEY,pathToCheck + " path is mounted with rw permissions! " + mount);
                        return true;
                    }
                }
            }
        }

        return result;
    }

    private String[] mountReader(){
        InputStream inputStream = null;

        try {
            inputStream = Runtime.getRuntime().exec("mount").getInputStream();
        } catch (IOException e) {
            Log.d(KEY,"mountReader:"+e.getMessage());
        }

        // If mount cannot be started, the empty array makes hasRWPaths return false.
        if (inputStream == null) return new String[0];
        String propVal = "";
        try (Scanner scanner = new Scanner(inputStream)) {
            // The \A delimiter makes next() return the entire output as one token; empty output
            // throws, which the catch turns into an empty string.
            propVal = scanner.useDelimiter("\\A").next();
        } catch (Exception e) {
            Log.d(KEY,"mountReader:"+e.getMessage());
        }
        // One element per output line; an empty string gives a single empty element, which has too
        // few fields and is skipped.
        return propVal != null ? propVal.split("\n") : new String[0];
    }
}
