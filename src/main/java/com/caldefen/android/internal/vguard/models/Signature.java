/*
 * Decodes a signature blob: two trailing bytes are dropped, and the rest is Base64-decoded and
 * read as a little-endian header of version, OS byte, release value, encrypted key and offset,
 * followed by a body. The header is first read with a 32-byte key; if copying the IV or body then
 * overruns the array bounds, everything is reread with a 48-byte key. getData later decrypts the
 * body with a caller-supplied key and parses it as JSON, keeping the result in mData.
 */
package com.caldefen.android.internal.vguard.models;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * vguard rasp agent signature
 */
public class Signature {
	private static final String TAG = "Signature";
    /**
     * 4 version bytes + 1 OS byte + 8-byte long + 32-byte key + 4-byte offset = 49.
     */
    private static final int FIXED_HEADER_SIZE_128 = 49;
    private static final int ENCRYPTED_KEY_SIZE_128 = 32;
    /**
     * The same fields with a 48-byte key: 4 + 1 + 8 + 48 + 4 = 65.
     */
    private static final int FIXED_HEADER_SIZE_256 = 65;
    private static final int ENCRYPTED_KEY_SIZE_256 = 48;

	public static final String SIGNATURE = "signature";
	public static final String DATA = "data";
	public static final String VER = "ver";
	public static final String OS = "os";
	public static final String RELEASE_DATE = "releaseDate";
	public static final String RUNTIME = "runtime";
	public static final String OTHERS = "others";
	public static final String SU_APPS = "su_apps";
	public static final String SU_BIN_PATHS = "su_bin_paths";
	public static final String SU_HIDE_PATHS = "su_hide_paths";
	public static final String SPYWARE = "spyware";
	public static final String TROJANS = "trojans";
	public static final String ROOT_CLOAKING_APPS = "root_cloaking_apps";
	public static final String SUPER_USER_APK_PATHS = "super_user_apk_paths";
	public static final String SU_APK_PATHS = "su_apk_paths";
	public static final String ROOT_DETECTION = "RootDetection";

	private JSONObject mData;
	private String mVersion;
	private byte mOS;
	private long mReleaseDate;
	/**
	 * Filled from the first 16 bytes of the body, so mBin begins with these same bytes.
	 */
	private byte[] mIV = new byte[16];
	private int mOffset;
	private byte[] mEncryptedKey;
	private byte[] mBin;
	
	public Signature(byte[] blob) throws VGException {
		byte[] temp = Arrays.copyOfRange(blob, 0, blob.length - 2);
		byte[] decoded = SimpleCryptoUtil.decodeBase64(temp);
		try {
			ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			mEncryptedKey = new byte[ENCRYPTED_KEY_SIZE_128];
			mVersion = (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff);
			mOS = byteBuffer.get();
			mReleaseDate = byteBuffer.getLong();
			byteBuffer.get(mEncryptedKey);
			mOffset = byteBuffer.getInt();
			// The IV and the body both start at offset + 49; with 200 decoded bytes and offset 0,
			// the body is 151 bytes whose first 16 are the IV.
			System.arraycopy(decoded, mOffset + FIXED_HEADER_SIZE_128, mIV, 0, mIV.length);
			mBin = new byte[decoded.length - (mOffset + FIXED_HEADER_SIZE_128)];
			System.arraycopy(decoded, mOffset + FIXED_HEADER_SIZE_128, mBin, 0, mBin.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			// header does not fit the 128-bit key layout, retry with the 256-bit one
			ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			// Every field is assigned again here because the first attempt may have set some of
			// them before failing.
			mEncryptedKey = new byte[ENCRYPTED_KEY_SIZE_256];
			mVersion = (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff);
			mOS = byteBuffer.get();
			mReleaseDate = byteBuffer.getLong();
			byteBuffer.get(mEncryptedKey);
			mOffset = byteBuffer.getInt();
			System.arraycopy(decoded, mOffset + FIXED_HEADER_SIZE_256, mIV, 0, mIV.length);
			mBin = new byte[decoded.length - (mOffset + FIXED_HEADER_SIZE_256)];
			System.arraycopy(decoded, mOffset + FIXED_HEADER_SIZE_256, mBin, 0, mBin.length);
		}

		Log.i(TAG, "version: " + mVersion);
		Log.i(TAG, "os: " + mOS);
		Log.i(TAG, "release date: " + mReleaseDate);
		Log.i(TAG, "key: " + new String(Utility.encodeHex(mEncryptedKey)));
		Log.i(TAG, "offset: " + mOffset);
		Log.i(TAG, "iv: " + new String(Utility.encodeHex(mIV)));
	}

	public String getVersion() {
		return mVersion;
	}
	
	public byte getOS() {
		return mOS;
	}
	
	public long getReleaseDate() {
		return mReleaseDate;
	}
	
	public byte[] getIV() {
		return mIV;
	}
	
	public int getOffset() {
		return mOffset;
	}
	
	public byte[] getEncryptedKey() {
		return mEncryptedKey;
	}
	
	public JSONObject getData(byte[] key) {
		
		 // The whole body, IV bytes included, is passed to newDecrypt.
		 byte[] b = SimpleCryptoUtil.newDecrypt(mBin, key);
		 try {
				// On a parse or encoding error the failure is only logged and the previous mData
				// is returned, which is null if no call has succeeded yet.
				this.mData = new JSONObject(new String(b,"UTF-8"));
			} catch (JSONException e) {
				Log.e(TAG, TAG, e);
			}catch(UnsupportedEncodingException e){
				Log.e(TAG, TAG, e);
			}
		
		return mData;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller affect later getData calls.
	 */
	public byte[] getmBin() {
		return mBin;
	}

	/**
	 * Replaces the body that getData decrypts; the IV and the other header fields are left
	 * unchanged.
	 */
	public void setmBin(byte[] mBin) {
		this.mBin = mBin;
	}
	
}
