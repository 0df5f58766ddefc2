package com.caldefen.android.vtap.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import vkey.android.vos.RestAPI;

/**
 * Static helpers shared by the VTap classes.
 */
public final class VTapUtility {

    private VTapUtility() {
    }

    /**
     * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Moves srcDir + fileName to dstDir + fileName, creating dstDir. Both folders end in "/".
     */
    public static boolean moveFile(String srcDir, String fileName, String dstDir) {
        return moveFile(srcDir, fileName, dstDir, true);
    }

    /**
     * Copies srcDir + fileName to dstDir + fileName, creating dstDir, and deletes the source when
     * deleteSource is set. False when the source is missing or anything fails.
     */
    public static boolean moveFile(String srcDir, String fileName, String dstDir, boolean deleteSource) {
        File src = new File(srcDir, fileName);
        File dstFolder = new File(dstDir);
        if (!src.isFile() || (!dstFolder.isDirectory() && !dstFolder.mkdirs())) {
            return false;
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(new File(dstFolder, fileName))) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            return false;
        }
        return !deleteSource || src.delete();
    }

    /**
     * Drops the trailing 0x00 padding a TA leaves in a fixed-size output buffer.
     */
    public static byte[] trim(byte[] bytes) {
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(bytes, length);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return RestAPI.hexStringToByteArray(hex);
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        return RestAPI.bytesToHex(bytes);
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss" in UTC, the form SQLite's CURRENT_TIMESTAMP writes.
     */
    public static String getCurrentTimeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
