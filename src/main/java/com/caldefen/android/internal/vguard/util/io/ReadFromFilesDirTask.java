/*
 * Reads each named file from the app's private files directory on a background thread into
 * name/bytes pairs. A failing file is skipped and the loop goes on to the next one. The pairs and
 * the last failure are wrapped in one result, handed to the listener and then returned.
 */
package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class ReadFromFilesDirTask extends AsyncTask<String, Void, FileIOResult> {

    private final Context mCtx;
    private final FileIOListener mListener;

    public ReadFromFilesDirTask(final Context ctx, final FileIOListener listener) {
        mCtx = ctx;
        mListener = listener;
    }

    @Override
    protected FileIOResult doInBackground(final String... filenames) {

        List<FileWrapper> filesData = new ArrayList<>();
        //We use generic Exception pointing only to the latest file that's failed.
        Exception e = null;

        for (final String filename : filenames) {
            try (final InputStream in = mCtx.openFileInput(filename)) {

                // The buffer is sized from available(), so an empty file gives a zero-length
                // array.
                final byte[] fileData = new byte[in.available()];
                in.read(fileData);

                FileWrapper fw =new FileWrapper(filename, fileData);
                filesData.add(fw);

            } catch (final IOException inE) {
                // An earlier failure is overwritten by a later one, and the failed file is left
                // out of the list.
                e = inE;
            }
        }

        final FileIOResult result = new FileIOResult(e, filesData);
        mListener.onFileIOTaskComplete(result);
        return result;
    }

    @Override
    protected void onPostExecute(final FileIOResult result) {
        super.onPostExecute(result);
    }
}
