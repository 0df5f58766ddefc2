package com.caldefen.android.internal.vguard.engine;

import java.util.List;

/**
 * Receives the threats of a scan. alertCaller names the source, e.g. "threatResponseDialogL1L2"
 * and "threatResponseDialogL3" from VGuardEngine. Called on a worker thread.
 */
public interface ScanListener {
    void onScanComplete(List<Threat> threats, String alertCaller);
}
