/*
 * Static logging front end that pads the tag, category and class name to fixed widths and forwards
 * each entry to a VosWrapper held by a singleton. init must run before any logging call; until
 * then writeLog drops every entry. The addLog variants log at info level and the addErrorLog
 * variants at error level, all under the fixed CATEGORY.
 */
package com.caldefen.android.internal.vguard.cache;

import android.content.Context;

import com.caldefen.vos.vslogger.LogLevel;

import vkey.android.vos.VosWrapper;

public class VGLogManager {

    public static final String LOG_TAG_INFO = "Info";
    public static final String LOG_TAG_MISC = "Misc";
    public static final String LOG_TAG_INIT = "Init";
    public static final String LOG_TAG_NETWORK = "Network";
    public static final String LOG_TAG_SECURE_KB = "SecureKB";
    public static final String LOG_TAG_SCAN = "Scan";
    public static final String LOG_TAG_OTA = "OTA";

    protected static final String CATEGORY = "App Protection";
    /**
     * Created by the first init call. Later init calls keep the first instance and the wrapper
     * obtained from its context.
     */
    public static VGLogManager _instance;

    public static void init (Context context){
        if(_instance == null){
            _instance = new VGLogManager(context);
        }
    }

    /**
     * Minimum widths for left-justified padding. String.format pads shorter values with spaces and
     * passes longer values through untruncated.
     */
    private static int TAG_MAX_LENGTH = 9;

    private static int CATEGORY_MAX_LENGTH = 14;

    private static int CLASSNAME_MAX_LENGTH = 24;

    private VosWrapper _vosWrapper;

    private VGLogManager(Context context){

        _vosWrapper = VosWrapper.getInstance(context);
    }

    public static void addLog(String tag, String className, String message, boolean isMethodExecution){
        // isMethodExecution selects log mode 3, otherwise 0, and the mode is passed unchanged to
        // the wrapper.
        VGLogManager.writeLog(LogLevel.LOG_LEVEL_INFO,  isMethodExecution ? (short) 3 : (short) 0, CATEGORY, className, tag,  message);
    }

    public static void addLog(String tag, String className, String message, boolean isMethodExecution,  Object... params){
        VGLogManager.writeLog(LogLevel.LOG_LEVEL_INFO, isMethodExecution ? (short) 3 : (short) 0, CATEGORY, className, tag, message, params);
    }

    public static void addErrorLog(String tag, String className, String message, boolean isMethodExecution){
        VGLogManager.writeLog(LogLevel.LOG_LEVEL_ERROR,  isMethodExecution ? (short) 3 : (short) 0, CATEGORY, className, tag, message);
    }

    public static void addErrorLog(String tag, String className, String message, boolean isMethodExecution,  Object... params){
        VGLogManager.writeLog(LogLevel.LOG_LEVEL_ERROR, isMethodExecution ? (short) 3 : (short) 0, CATEGORY, className, tag, message, params);
    }

    public static void writeLog(LogLevel level, short logMode, String category, String className, String tag, String message, Object... params){

        if(_instance != null && _instance._vosWrapper != null){
            // Fill the spaces to make it uniform
            tag = String.format ("%1$-" + TAG_MAX_LENGTH + "s", tag);
            category = String.format ("%1$-" + CATEGORY_MAX_LENGTH + "s", category);
            className = String.format ("%1$-" + CLASSNAME_MAX_LENGTH + "s", className);
            _instance._vosWrapper.log(level, logMode,category, className, tag, message, params);
        }
    }
}
