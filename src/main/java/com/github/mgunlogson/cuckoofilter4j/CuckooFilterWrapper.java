/*
 * Carries a filter's exported state as plain fields: public setters let code outside the package
 * fill it, while package-private getters let only this package read it back. Setters store values
 * as given, with no checks or copies.
 */
package com.github.mgunlogson.cuckoofilter4j;

import com.github.mgunlogson.cuckoofilter4j.Utils.Victim;

/**
 * The state of a {@link CuckooFilter} as exported by the filter's producer, from which
 * {@link CuckooFilter#rebuildFromWrapper} builds the filter again.
 */
public class CuckooFilterWrapper {
	/**
	 * FilterTable.rebuild accepts only 5 to 47 here.
	 */
	private int bitsPerTag;
	/**
	 * IndexTagCalc requires a power of two above 1, for example 1024.
	 */
	private long numBuckets;
	private long currentCount;
	/**
	 * Set separately from victim; this class does not keep the two consistent.
	 */
	private boolean hasVictim;
	private Victim victim;
	private TableWrapper table;
	private HasherWrapper hasherWrapper;
	private int expectedConcurrency;

	int getBitsPerTag() {
		return bitsPerTag;
	}

	public void setBitsPerTag(int bitsPerTag) {
		this.bitsPerTag = bitsPerTag;
	}

	long getNumBuckets() {
		return numBuckets;
	}

	public void setNumBuckets(long numBuckets) {
		this.numBuckets = numBuckets;
	}

	long getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(long currentCount) {
		this.currentCount = currentCount;
	}

	boolean isHasVictim() {
		return hasVictim;
	}

	public void setHasVictim(boolean hasVictim) {
		this.hasVictim = hasVictim;
	}

	Victim getVictim() {
		return victim;
	}

	public void setVictim(Victim victim) {
		this.victim = victim;
	}

	TableWrapper getTable() {
		return table;
	}

	public void setTable(TableWrapper table) {
		this.table = table;
	}

	HasherWrapper getHasherWrapper() {
		return hasherWrapper;
	}

	public void setHasherWrapper(HasherWrapper hasherWrapper) {
		this.hasherWrapper = hasherWrapper;
	}

	int getExpectedConcurrency() {
		return expectedConcurrency;
	}

	public void setExpectedConcurrency(int expectedConcurrency) {
		this.expectedConcurrency = expectedConcurrency;
	}
}
