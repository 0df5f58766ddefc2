/*
 * Declares the single-method contract of a scan check and builds the two rows of checks that
 * VGuardEngine runs, each row reported as its own batch.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.RootDetectionData;

import java.util.List;

public interface Check {
    /**
     * The engine iterates this list and drops its null entries before reporting.
     */
    List<Threat> check();

    /**
     * The checks of this package, most of which are package-private: the level 1/2 checks, then
     * the level 3 checks.
     */
    static Check[][] create(Context ctx, RootDetectionData rootDetectionData, NativeThreatsChecker nativeChecker) {
        // Row 0 holds the level 1/2 checks and row 1 the level 3 checks; startScan reads only
        // these two indexes.
        return new Check[][]{
                {new RootedOSBuildCheck(), new SuperSUCheck(ctx, rootDetectionData, nativeChecker),
                        new SuperUserCheck(ctx, rootDetectionData), new SoftKeyboardProCheck(ctx)},
                {new PortsCheck(ctx, nativeChecker), new SUCheck(nativeChecker)}};
    }
}
