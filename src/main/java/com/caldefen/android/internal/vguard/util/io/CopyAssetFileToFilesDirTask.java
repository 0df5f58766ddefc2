package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.caldefen.android.internal.vguard.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies each named asset into the app's Files directory, reads the copy back, and reports the
 * results to the listener.
 */
class CopyAssetFileToFilesDirTask extends AsyncTask<String, Void, FileIOResult> {
    private static final String TAG = "CopyAssetFileToFilesDirTask";

    private final Context mCtx;
    private final FileIOListener mListener;

    public CopyAssetFileToFilesDirTask(final Context ctx, final FileIOListener listener) {
        mCtx = ctx;
        mListener = listener;
    }

    private void copyFile(final InputStream in, final OutputStream out) throws IOException {
        // Copies in 1024-byte chunks and stops when read returns -1 at end of stream.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected FileIOResult doInBackground(final String... assetFiles) {

        List<FileWrapper> copiedFiles = new ArrayList<>();
        //We use generic Exception pointing only to the latest asset file that's failed.
        Exception e = null;
        final AssetManager am = mCtx.getAssets();

        // Iterate through each asset file.
        for (final String assetFile : assetFiles) {

            // Attempt to open selected asset file.
            try (final InputStream in = am.open(assetFile);

                 // Attempt to create corresponding file in Files directory.
                 final OutputStream out = new FileOutputStream(new File(mCtx.getFilesDir(), assetFile));

                 // Attempt to open corresponding file in Files directory.
                 final InputStream fis = new FileInputStream(new File(mCtx.getFilesDir(), assetFile))) {

                // If asset was successfully opened and file in Files directory was successfully created, begin
                // copying.
                copyFile(in, out);
                // out is declared before fis, so the target file exists when fis opens it. The
                // copy and flush finish before fis is read.
                out.flush();

                // Read corresponding file in Files directory.
                final byte[] fileData = new byte[fis.available()];
                fis.read(fileData);

                // Store file and data for reference by listener; this data may be used by the listener to pass to
                // native code.
                copiedFiles.add(new FileWrapper(assetFile, fileData));

            } catch (final IOException inE) {

                // I/O failures are logged; the latest one is reported in the result.
                e = inE;
                Log.e(TAG, "failed to copy asset file: " + assetFile, inE);

            } catch (final Exception inE) {

                // Other failures are only reported in the result.
                e = inE;
            }
        }

        // e stays null only if no asset failed. Failed assets are left out of the list, and no
        // arguments give an empty list.
        final FileIOResult result = new FileIOResult(e, copiedFiles);

        // Invoke listener.
        mListener.onFileIOTaskComplete(result);
        return result;
    }

    @Override
    protected void onPostExecute(final FileIOResult result) {
        super.onPostExecute(result);
    }
}
