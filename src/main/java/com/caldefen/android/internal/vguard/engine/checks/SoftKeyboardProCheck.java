/*
 * Adds the "SoftKeyboardProCheck" threat details when any enabled input method's ID contains
 * "SoftKeyboardPRO". Unlike the other checks here, it writes no scan log entry and records no
 * duration.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.caldefen.android.internal.vguard.engine.Threat;

import java.util.ArrayList;
import java.util.List;

final class SoftKeyboardProCheck implements Check {

    private final Context mCtx;

    private static final String KEY = "SoftKeyboardProCheck";

    public SoftKeyboardProCheck(final Context ctx) {
        this.mCtx = ctx;
    }

    @Override
    public List<Threat> check() {
        final List<Threat> threats = new ArrayList<>();
        if (isKeyboardLayoutFound("SoftKeyboardPRO")) {
            threats.add(Threat.loadThreatDetails(KEY));
        }
        return threats;
    }

    /**
     * Only enabled input methods are examined, and the first one whose ID contains the given text
     * ends the loop with true. An ID such as "pkg/.SoftKeyboardPROService" matches, because the
     * test is a case-sensitive substring check. An empty list yields false.
     */
    private boolean isKeyboardLayoutFound(String uri) {
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();
        int N = mInputMethodProperties.size();

        for (int i = 0; i < N; i++) {
            InputMethodInfo imi = mInputMethodProperties.get(i);
            if (imi.getId().contains(uri)) {
                return true;
            }
        }
        return false;
    }
}
