/*
 * Writes each name/bytes pair to a file of that name in the app's files directory, on a background
 * thread. An existing file of the same name is replaced, not appended to. A wrapper whose write
 * fails is left out of the result, which keeps only the last exception.
 */
package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class SaveToFilesDirTask extends AsyncTask<FileWrapper, Void, FileIOResult> {

    private final Context mCtx;
    private final FileIOListener mListener;

    public SaveToFilesDirTask(final Context ctx, final FileIOListener listener) {
        mCtx = ctx;
        mListener = listener;
    }

    @Override
    protected FileIOResult doInBackground(final FileWrapper... fileWrappers) {

        Exception e = null;
        List<FileWrapper> savedFileWrappers = new ArrayList<>();

        for (FileWrapper fw : fileWrappers) {

            File f = new File(mCtx.getFilesDir(), fw.filename);

            try (OutputStream out = new FileOutputStream(f)) {
                out.write(fw.data);
                out.flush();
                // The wrapper is added only after both the write and the flush return without
                // throwing.
                savedFileWrappers.add(fw);
            } catch (IOException ioE) {
                e = ioE;
            }
        }

        final FileIOResult result = new FileIOResult(e, savedFileWrappers);

        // The listener is called inside doInBackground, so it runs on the worker thread before
        // onPostExecute.
        mListener.onFileIOTaskComplete(result);
        return result;
    }

    @Override
    protected void onPostExecute(final FileIOResult result) {
        super.onPostExecute(result);
    }
}
