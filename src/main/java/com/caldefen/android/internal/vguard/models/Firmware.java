/*
 * Decodes a firmware blob: the last two bytes are dropped, the rest is Base64-decoded, and the
 * result is read as a little-endian header followed by a payload. The header gives a four-part
 * version, an expiry value and an offset, and the payload copied into mBin starts that many bytes
 * after the 16-byte header.
 */
package com.caldefen.android.internal.vguard.models;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * vGuard firmware
 */
public final class Firmware {
	private static final String TAG = "Firmware";
	/**
	 * The header is 4 version bytes, an 8-byte long and a 4-byte int: 4 + 8 + 4 = 16.
	 */
	private static final int FIXED_HEADER_SIZE = 16;
	
	private String mVersion;
	private long mExpiryDate;
	private int mOffset;
	private byte[] mBin;
	
	public Firmware(byte[] blob) throws VGException {
		byte[] temp = Arrays.copyOfRange(blob, 0, blob.length - 2);
		byte[] decoded = SimpleCryptoUtil.decodeBase64(temp);

		ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		mVersion = (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff) + "." + (byteBuffer.get() & 0xff);
		mExpiryDate = byteBuffer.getLong();

		mOffset = byteBuffer.getInt();
		// Keeps the copy below inside the decoded array: with 100 decoded bytes, the offset may be
		// 0 to 84.
		if (mOffset < 0 || mOffset > decoded.length - FIXED_HEADER_SIZE) {
			throw new IllegalArgumentException("firmware offset out of range: " + mOffset);
		}
		// With 100 decoded bytes and offset 4, the payload is 80 bytes taken from index 20 to the
		// end.
		mBin = new byte[decoded.length - FIXED_HEADER_SIZE - mOffset];
		System.arraycopy(decoded, mOffset + FIXED_HEADER_SIZE, mBin , 0, mBin.length);

		Log.i(TAG, "version: " + mVersion);
		Log.i(TAG, "expiry date: " + mExpiryDate);
		Log.i(TAG, "offset: " + mOffset);
		Log.i(TAG, "start of data: " + (mOffset + FIXED_HEADER_SIZE));
		Log.i(TAG, new String(Utility.encodeHex(mBin)));
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	public long getExpiryDate() {
		return mExpiryDate;
	}
	
	public int getOffset() {
		return mOffset;
	}
	
	public byte[] getBinary() {
		return mBin;
	}
}
