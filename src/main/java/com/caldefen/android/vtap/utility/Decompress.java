/*
 * Extracts a zip archive into a destination directory. The archive is read from the given file
 * path when that file exists, and otherwise from the app's assets under the same name. The
 * constructor makes the destination directory. unzip() then walks the entries, rejects any that
 * resolve outside the destination, creates directories and copies file bytes, and reports the
 * outcome as a boolean.
 */
package com.caldefen.android.vtap.utility;

import android.content.Context;
import android.util.Log;

import com.caldefen.android.vtap.troubleshoot.VTapTroubleShootHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	
    private static final String TAG = VTapConstants.TAG_VTAP_LOG + ":" + Decompress.class.getName();

	private String mZipFile;
	private String mLocation;

    private Context	mContext;

	public Decompress(Context ctx,String zipFile,String location) {

        mContext = ctx;
		mZipFile = zipFile;
		mLocation = location;

		// Creating the destination up front lets unzip() open output files directly under it;
		// mkdirs is skipped when it is already a directory.
		_dirChecker("");
	}

	public boolean unzip() {

        boolean success = false;

        ZipInputStream zin = null;

		try  {


            File downloadedFile = new File(mZipFile);

            if(downloadedFile.exists()){
                FileInputStream fin = new FileInputStream(mZipFile);
                zin = new ZipInputStream(fin);
                Log.d(TAG,"Found downloaded file "+mZipFile);
            }else{
                Log.d(TAG,mZipFile+" Not found in files dir, so searching in assets");
                zin = new ZipInputStream(mContext.getAssets().open(mZipFile));
            }

			ZipEntry ze;

            String destDirCanonicalPath = new File(mLocation).getCanonicalPath();

			while ((ze = zin.getNextEntry()) != null) {

                Log.d("Decompress", "Unzipping file name:" + ze.getName());

                // Example: with mLocation "/data/x" and entry "../y", this resolves to "/data/y",
                // matching neither "/data/x" nor the prefix "/data/x/", so the entry is rejected.
                String outputFileCanonicalPath = new File(mLocation, ze.getName()).getCanonicalPath();

                // Reject entries that resolve outside the destination directory
                if (!outputFileCanonicalPath.equals(destDirCanonicalPath)
                        && !outputFileCanonicalPath.startsWith(destDirCanonicalPath + File.separator)) {
                    VTapTroubleShootHandler.getInstance(mContext).addTraceLog(String.format("Found Zip Path Traversal Vulnerability with FileCanonicalPath %s and DirCanonicalPath %s", outputFileCanonicalPath, destDirCanonicalPath), true);
                    // The catch below absorbs this, so unzip() returns false; files written for
                    // earlier entries remain.
                    throw new SecurityException(String.format("Found Zip Path Traversal Vulnerability with file  path %s and dir path %s", outputFileCanonicalPath, destDirCanonicalPath));
                }

				if (ze.isDirectory()) {

					_dirChecker(ze.getName());

				} else {

					FileOutputStream fout = new FileOutputStream(mLocation + 
							ze.getName());

					try {
						// read() yields the next byte of the current entry, or -1 at that entry's
						// end.
						for (int c = zin.read(); c != -1; c = zin.read()) {

							fout.write(c);
						}
					} finally {
						fout.close();
					}

					zin.closeEntry();
				}
			}
			zin.close();

            success = true;

		} catch (Exception e) {

            VTapTroubleShootHandler.getInstance(mContext).addTraceLog("*** Exception: unzip:"+e.getMessage(),true);
		} finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception ignored) {
                }
            }
		}

        // True only when every entry was processed and the stream closed without an exception.
        return success;
	}

	private void _dirChecker(String dir) {

		File f = new File(mLocation + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
