/*
 * Draws random numbers from /dev/urandom: a private reader takes one 32-bit int per call, and the
 * public methods scale that int into an integer or a double range.
 */
package com.caldefen.crypto;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Random {
    private final static String TAG = Random.class.getSimpleName();

	private Random() {
	}

	/**
	 * Opens the device anew on every call and reads four bytes; on IOException it logs the message
	 * and yields 0.
	 */
	private static int randomInt() {
		File urandomFile = new File("/dev/urandom");
		try (DataInputStream dis = new DataInputStream(new FileInputStream(urandomFile))) {
			return dis.readInt();
		} catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
		}
		return 0;
	}

	public static int randomInt(int low, int high) {
		// 2^32: maps the shifted 32-bit value into [0, 1)
		final double ival32s = 4294967296.0;
		final double range = (double) high - (double) low + 1.0;
		// Shifting by Integer.MIN_VALUE maps the int onto 0 to 2^32-1, so for low 1 and high 6 the
		// range is 6, Integer.MIN_VALUE gives 0 and then 1, and Integer.MAX_VALUE gives 5.99 and
		// then 6.
		double rdm = ((double) randomInt() - (double) Integer.MIN_VALUE) / ival32s;
		rdm = Math.floor(rdm * range);
		rdm += low;
		return (int) Math.floor(rdm);
	}

	public static double randomDouble(double low, double high) {
		final double dval31s = (double) Integer.MAX_VALUE;
		double rdm = (double) Math.abs(randomInt()) / dval31s;
		rdm *= high - low;
		rdm += low;
		return rdm;
	}
}
