package com.caldefen.android.internal.vguard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.models.CustomerExceptionList;
import com.caldefen.android.internal.vguard.models.Threat;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.vguard.OTAUpdateCheck;
import com.caldefen.android.vguard.VGException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import vkey.android.vos.EmulatorDetection.BasicEmulatorDetector;

public final class Utility {
    private static final String TAG = "Utility";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]*={0,2}");
    private static final Pattern UUID_FORM = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final String APP_PREFS = "vkey.android.vguard.app";
    private static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";

    private Utility() {
    }

    // ---- network and device

    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Manufacturer and model joined by a space.
     */
    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The V-OS's basic emulator check (build properties, emulator files, operator name) on the app context.
     */
    public static boolean isInEmulator() {
        return new BasicEmulatorDetector(Config.appCtx).detect();
    }

    /**
     * A Cordova app carries res/xml/config.xml, which Cordova reads its plugins from.
     */
    public static boolean isCordovaApp(Context ctx) {
        return ctx.getResources().getIdentifier("config", "xml", ctx.getPackageName()) != 0;
    }

    // ---- timing

    /**
     * Milliseconds since boot, to hand to stopWatch.
     */
    public static double startWatch() {
        return SystemClock.elapsedRealtimeNanos() / 1e6;
    }

    public static void stopWatch(double startWatch, String message) {
        Log.d(TAG, message + (startWatch() - startWatch) + " ms");
    }

    public static long getEpochUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- hex, base64, hashes

    /**
     * Two lowercase hex digits per byte, high nibble first.
     */
    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return out;
    }

    /**
     * The bytes of a hex string; throws IllegalArgumentException when it is not one.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + s);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * True for non-empty Base64 text; line breaks and spaces are ignored.
     */
    public static boolean isBase64(String s) {
        String text = s == null ? "" : s.replaceAll("\\s", "");
        return text.length() > 0 && text.length() % 4 == 0 && BASE64.matcher(text).matches();
    }

    /**
     * The hex digest of the UTF-8 text.
     */
    public static String shaHashing(String text, SHAMode mode) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(mode.toString());
        return new String(encodeHex(md.digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * The hex SHA-256 of the file's content.
     */
    public static String getSHA256Hash(File file) throws VGException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            return new String(encodeHex(md.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new VGException(e);
        }
    }

    // ---- troubleshooting id

    /**
     * The id in the troubleshooting-id file ".&lt;package with _ for .&gt;.vguard", which V-OS
     * shares; a random UUID is stored there when the file is missing or empty. Also sets
     * Config.troubleshootingId.
     */
    public static String getTroubleshootingId(Context ctx) {
        String fileName = "." + ctx.getPackageName().replace(".", "_") + ".vguard";
        String tid = null;
        for (File f : tidFiles(ctx, fileName)) {
            String content = readFile(f);
            if (content != null && content.trim().length() > 0) {
                tid = content.trim();
                break;
            }
        }
        if (tid == null) {
            tid = UUID.randomUUID().toString();
            for (File f : tidFiles(ctx, fileName)) {
                if (writeFile(f, tid)) {
                    break;
                }
            }
        }
        Config.troubleshootingId = tid;
        return tid;
    }

    /**
     * Deletes the troubleshooting-id file from every place it may be kept; true when none is left.
     */
    public static boolean deleteTroubleshootingId(Context ctx, String fileName) {
        boolean deleted = true;
        for (File f : tidFiles(ctx, fileName)) {
            if (f.exists() && !f.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    public static boolean isUUID(String s) {
        return s != null && UUID_FORM.matcher(s).matches();
    }

    /**
     * The places of the troubleshooting-id file, as V-OS keeps it: the files directory from
     * Android 10, before that the shared storage root (three levels above the external files
     * directory), then the files directory.
     */
    private static List<File> tidFiles(Context ctx, String fileName) {
        List<File> files = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 29) {
            File ext = ctx.getExternalFilesDir(null);
            if (ext != null && ext.getParentFile() != null && ext.getParentFile().getParentFile() != null
                    && ext.getParentFile().getParentFile().getParentFile() != null) {
                files.add(new File(ext.getParentFile().getParentFile().getParentFile(), fileName));
            }
        }
        files.add(new File(ctx.getFilesDir(), fileName));
        return files;
    }

    // ---- permissions, packages, assets

    /**
     * The permissions the app's manifest requests; empty when it requests none.
     */
    public static String[] retrieveRequestPermissions(Context ctx) {
        try {
            String[] requested = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null ? requested : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "retrieveRequestPermissions", e);
            return new String[0];
        }
    }

    public static boolean isPermissionExistInRequestedList(String[] requestedPermissions, String permission) {
        if (requestedPermissions != null) {
            for (String p : requestedPermissions) {
                if (p.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAnyPackageFromListInstalled(Context ctx, List<String> packageNames) {
        PackageManager pm = ctx.getPackageManager();
        for (String name : packageNames) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /**
     * The package names of every installed package.
     */
    public static List<String> GetAllInstalledApkInfo(Context ctx) {
        List<String> names = new ArrayList<>();
        for (android.content.pm.PackageInfo info : ctx.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    public static boolean isAssetFileExist(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True on the first start after an install or update of the app; the install time seen is
     * remembered, so later starts give false.
     */
    public static boolean isAppUpgrade(Context ctx) {
        long lastUpdateTime;
        try {
            lastUpdateTime = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isAppUpgrade", e);
            return false;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (prefs.contains(KEY_LAST_UPDATE_TIME) && prefs.getLong(KEY_LAST_UPDATE_TIME, 0) == lastUpdateTime) {
            return false;
        }
        prefs.edit().putLong(KEY_LAST_UPDATE_TIME, lastUpdateTime).apply();
        return true;
    }

    // ---- threat lists

    /**
     * Adds a threat (class 6000, CBL) when the package is on the customer blacklist.
     */
    public static void checkAppIsGoodFromCBL(CustomerExceptionList cel, String packageName, List<Threat> threats) {
        if (cel != null && cel.getBlacklist() != null && cel.getBlacklist().contains(packageName)) {
            Threat threat = new Threat();
            threat.setThreatTypeId(String.valueOf(6000));
            threat.setName(String.valueOf(ThreatName.CBL));
            threat.setInfo(packageName);
            threats.add(threat);
        }
    }

    public static boolean isExistThreadInfoInList(List<BasicThreatInfo> threats, String threatInfo) {
        for (BasicThreatInfo t : threats) {
            if (t.getThreatInfo() != null && t.getThreatInfo().equals(threatInfo)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExistThreadInList(List<ThreatInfo> threats, String threatHash) {
        for (ThreatInfo t : threats) {
            if (t.getThreatHash() != null && t.getThreatHash().equals(threatHash)) {
                return true;
            }
        }
        return false;
    }

    // ---- update-check timers (secure preferences, epoch seconds)

    /**
     * True when the last check for this update is Config.updateCheckInterval minutes old, or
     * there was none.
     */
    public static boolean shouldCheckForOTAUpdate(OTAUpdateCheck type) {
        long interval;
        try {
            interval = Long.parseLong(Config.updateCheckInterval) * 60;
        } catch (NumberFormatException | NullPointerException e) {
            interval = 60 * 60;
        }
        return isDue(otaKey(type), interval);
    }

    public static void updateTimeStampOTA(OTAUpdateCheck type) {
        stamp(otaKey(type));
    }

    /**
     * True when the threat intelligence signature and exception list were last checked a day ago
     * or never, or the stored signature file is missing.
     */
    public static boolean isUpdateCheckCFSExceptionList(Context ctx, String tid) {
        boolean due = !new File(ctx.getFilesDir(), Constant.CFS_FILE_NAME).exists()
                || isDue(Constant.UPDATE_CHECK_CFS_EXCEPTION_LIST_PREF_TAG, Constant.ONE_DAYS_MIL_SEC);
        Log.d(TAG, "CFS/exception list check due for " + tid + ": " + due);
        return due;
    }

    public static void updateTimeStampCheckSignature() {
        stamp(Constant.UPDATE_CHECK_CFS_EXCEPTION_LIST_PREF_TAG);
    }

    private static String otaKey(OTAUpdateCheck type) {
        switch (type) {
            case FIRMWARE:
                return Constant.LAST_FIRMWARE_UPDATE_CHECK_TIMESTAMP;
            case PROFILE:
                return Constant.LAST_PROFILE_UPDATE_CHECK_TIMESTAMP;
            default:
                return Constant.LAST_SIGNATURE_UPDATE_CHECK_TIMESTAMP;
        }
    }

    private static boolean isDue(String key, long intervalSeconds) {
        try {
            String last = SecurePreferences.getInstance(Config.appCtx).get(key);
            return last == null || getEpochUnixTimestamp() - Long.parseLong(last) >= intervalSeconds;
        } catch (RuntimeException e) {
            // unreadable or missing timestamp: check now
            return true;
        }
    }

    private static void stamp(String key) {
        SecurePreferences.getInstance(Config.appCtx).put(key, String.valueOf(getEpochUnixTimestamp()));
    }

    // ---- files dir

    /**
     * The UTF-8 content of files/name, or null when it cannot be read.
     */
    public static String readDataFromInternalStorage(Context ctx, String name) {
        return readFile(new File(ctx.getFilesDir(), name));
    }

    public static void writeFileOnInternalStorage(Context ctx, String name, String data) {
        writeFile(new File(ctx.getFilesDir(), name), data);
    }

    private static String readFile(File f) {
        if (!f.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read " + f, e);
            return null;
        }
    }

    private static boolean writeFile(File f, String data) {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + f, e);
            return false;
        }
    }
}
