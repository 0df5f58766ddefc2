/*
 * Pairs a file name with that file's bytes, passed between the file tasks.
 */
package com.caldefen.android.internal.vguard.util.io;

public class FileWrapper {
    public String filename;
    public byte[] data;

    public FileWrapper(final String filename, final byte[] data) {
        this.filename = filename;
        this.data = data;
    }
}
