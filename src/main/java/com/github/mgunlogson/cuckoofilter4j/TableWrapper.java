package com.github.mgunlogson.cuckoofilter4j;

/**
 * The filter table of an exported {@link CuckooFilter}: its bit set as Base64 text and the
 * number of bits in use.
 */
public class TableWrapper {
	private String bits;
	private long numBits;

	public void setBits(String bits) {
		this.bits = bits;
	}

	long getNumBits() {
		return numBits;
	}

	public void setNumBits(long numBits) {
		this.numBits = numBits;
	}
}
