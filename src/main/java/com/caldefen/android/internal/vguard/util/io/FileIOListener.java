package com.caldefen.android.internal.vguard.util.io;

/**
 * Told the outcome of a file task; called on the task's worker thread.
 */
public interface FileIOListener {
    void onFileIOTaskComplete(FileIOResult result);
}
