/*
 * Opens a buffered file output stream for the archive, then for each input path opens a buffered
 * input stream, starts an entry and copies the file through one shared 1024-byte array before
 * closing it. Any exception stops the loop, closes the archive with only the entries written so
 * far, and is only logged, so the caller gets no signal of failure.
 */
package vkey.android.cordova;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip archive, each as an entry named after its last path
 * segment. An existing archive at zipFile is replaced.
 */
public class Compress {
    private static final String TAG = Compress.class.getSimpleName();
    private static final int BUFFER = 1024;

    private final String[] files;
    private final String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip() {
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            try {
                byte[] data = new byte[BUFFER];
                for (String file : files) {
                    BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER);
                    try {
                        // With no "/" lastIndexOf gives -1, so +1 keeps the whole string: "a.log"
                        // stays "a.log", "/data/x/a.log" becomes "a.log"; two inputs with the same
                        // base name make putNextEntry throw a ZipException.
                        out.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf("/") + 1)));
                        int count;
                        // read returns up to BUFFER bytes and -1 at end of file, so only count
                        // bytes are written to handle a short last chunk.
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        origin.close();
                    }
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "zip - exception while writing " + zipFile + ": " + e.getMessage());
        }
    }
}
