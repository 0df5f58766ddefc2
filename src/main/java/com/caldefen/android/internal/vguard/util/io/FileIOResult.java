/*
 * Holds a batch file task's outcome: the latest exception, or null, plus the files that succeeded.
 */
package com.caldefen.android.internal.vguard.util.io;

import java.util.List;

public class FileIOResult {
    public Exception e;
    public List<FileWrapper> fileWrappers;

    public FileIOResult(Exception e, List<FileWrapper> filesData) {
        this.e = e;
        this.fileWrappers = filesData;
    }
}
