/*
 * Adds the threat details stored under "RootedOSBuildCheck" when the build tags contain
 * "test-keys", logging the check as a level-1 scan step and timing it.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.os.Build;

import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.ArrayList;
import java.util.List;

final class RootedOSBuildCheck implements Check {

    private static final String KEY = "RootedOSBuildCheck";

    @Override
    public List<Threat> check() {
        double startTime = Utility.startWatch();
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 1: " + KEY, true);
        final List<Threat> threats = new ArrayList<>();
        if (isOnTestKeys()) {
            threats.add(Threat.loadThreatDetails(KEY));
        }
        Utility.stopWatch(startTime, "L1 RootedOSBuild check duration; ");
        return threats;
    }

    private boolean isOnTestKeys() {
        String buildTags = Build.TAGS;
        // This is a case-sensitive substring test, so "release-keys,test-keys" matches, and a null
        // TAGS value counts as not found.
        return buildTags != null && buildTags.contains("test-keys");
    }
}
