/*
 * Adds the "SUCheck" threat details when the native checker's findSuidSgidFiles returns at least
 * one entry. The check is logged as a level-3 scan step and timed.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.ArrayList;
import java.util.List;

final class SUCheck implements Check {
    private static final String KEY = "SUCheck";
    private final NativeThreatsChecker mNativeThreatsChecker;

    public SUCheck(final NativeThreatsChecker nativeThreatsChecker) {
        mNativeThreatsChecker = nativeThreatsChecker;
    }

    @Override
    public List<Threat> check() {
        double startTime = Utility.startWatch();
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 3: " + KEY, true);
        final List<Threat> threats = new ArrayList<>();
        if (hasSU()) {
            threats.add(Threat.loadThreatDetails(KEY));
        }
        Utility.stopWatch(startTime, "L3 SU check duration; ");
        return threats;
    }

    /**
     * A null or empty array yields false. Otherwise each entry is logged at debug level and the
     * result is true, whatever the entries contain.
     */
    private boolean hasSU() {
        String[] suidSgidFiles = mNativeThreatsChecker.findSuidSgidFiles();
        if (suidSgidFiles != null && suidSgidFiles.length > 0) {
            for (String s : suidSgidFiles) {
                Log.d(KEY, s);
            }
            return true;
        }
        return false;
    }
}
