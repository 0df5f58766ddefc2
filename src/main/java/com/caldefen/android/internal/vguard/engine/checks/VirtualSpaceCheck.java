package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects an app running inside a cloner or virtual-app container. Such a host keeps the app's
 * data under its own data directory, e.g. /data/data/&lt;host&gt;/virtual/.../&lt;pkg&gt;, where
 * Android uses /data/data/&lt;pkg&gt; or /data/user/N/&lt;pkg&gt;.
 */
public class VirtualSpaceCheck {
    private static final String TAG = "VirtualSpaceCheck";
    private static final Pattern DATA_DIR = Pattern.compile("^/data/(?:data|user(?:_de)?/\\d+)/([^/]+)(/.*)?$");

    private final Context mCtx;

    public VirtualSpaceCheck(Context ctx) {
        mCtx = ctx;
    }

    /**
     * True when the data or files directory lies in another package's data directory, or deeper
     * than Android puts an app's own.
     */
    public boolean check() {
        String pkg = mCtx.getPackageName();
        return isForeign(mCtx.getApplicationInfo().dataDir, pkg, null)
                || isForeign(mCtx.getFilesDir().getAbsolutePath(), pkg, "/files");
    }

    private boolean isForeign(String path, String pkg, String ownSuffix) {
        Matcher m = path == null ? null : DATA_DIR.matcher(path);
        if (m == null || !m.matches()) {
            return false;
        }
        String rest = m.group(2);
        boolean foreign = !pkg.equals(m.group(1)) || (rest != null && !rest.equals(ownSuffix));
        if (foreign) {
            Log.w(TAG, "app data in " + path);
        }
        return foreign;
    }
}
