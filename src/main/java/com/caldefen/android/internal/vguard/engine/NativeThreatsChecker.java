package com.caldefen.android.internal.vguard.engine;

import android.content.Context;

/**
 * Java side of the native threat checks in libchecks, which VGuardManager loads.
 */
public class NativeThreatsChecker {

    /**
     * Listening sockets as "@"-separated records "a:port:b", or null when there are none.
     */
    public native String listPortUsing(Context ctx);

    /**
     * Paths of the files with the SUID or SGID bit set, or null.
     */
    public native String[] findSuidSgidFiles();

    /**
     * True when any of the first count paths exists.
     */
    public native boolean checkForSuFiles(String[] paths, int count);
}
