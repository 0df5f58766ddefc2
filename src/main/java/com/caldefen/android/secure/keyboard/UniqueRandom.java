/*
 * Draws the integers added by setData in random order, removing each drawn entry from the pool so
 * it is not drawn again, and returns -1 once the pool is empty.
 */
package com.caldefen.android.secure.keyboard;

import com.caldefen.crypto.Random;

import java.util.ArrayList;
import java.util.Collections;

class UniqueRandom {
	ArrayList<Integer> temp = new ArrayList<Integer>();

	// set the data
	public void setData(final int first, final int last) {
		for (int i = first; i <= last; i++)
			temp.add(i);
	}

	public int random() {

		int num = -1;
		if (!temp.isEmpty()) {
			Collections.shuffle(temp);
			// With one element left the factor is zero, so index 0 is taken.
			int rand = (int) ((temp.size() - 1) * Random.randomDouble(0.0, 1.0));

			num = temp.get(rand);
			temp.remove(rand);
		}

		return num;
	}
}
