/*
 * A mutable bean for the filter's exported state: scalar sizes and counts plus nested victim,
 * table and hasher objects, with no behaviour beyond getters and setters.
 */
package com.caldefen.android.internal.vguard.models;

/**
 * The "filter" claim of the cuckoo filter signature (CFS): the exported state of the filter of
 * flagged package names.
 */
public class CuckooFilterWrapper {
    /**
     * Until a setter runs, the int fields are 0, hasVictim is false and the object fields are
     * null.
     */
    private int bitsPerTag;
    private int numBuckets;
    private int currentCount;
    /**
     * hasVictim and victim are set separately and nothing here keeps them consistent, so a reader
     * should consult hasVictim before using victim.
     */
    private boolean hasVictim;
    private Victim victim;
    private Table table;
    private HasherWrapper hasherWrapper;
    private int expectedConcurrency;

    public int getBitsPerTag() {
        return bitsPerTag;
    }

    public void setBitsPerTag(int bitsPerTag) {
        this.bitsPerTag = bitsPerTag;
    }

    public int getNumBuckets() {
        return numBuckets;
    }

    public void setNumBuckets(int numBuckets) {
        this.numBuckets = numBuckets;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    /**
     * The is-prefix follows the bean convention for a boolean field named hasVictim.
     */
    public boolean isHasVictim() {
        return hasVictim;
    }

    public void setHasVictim(boolean hasVictim) {
        this.hasVictim = hasVictim;
    }

    public Victim getVictim() {
        return victim;
    }

    public void setVictim(Victim victim) {
        this.victim = victim;
    }

    /**
     * Returns the stored Table itself, so changes made through it show up in this object.
     */
    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public HasherWrapper getHasherWrapper() {
        return hasherWrapper;
    }

    public void setHasherWrapper(HasherWrapper hasherWrapper) {
        this.hasherWrapper = hasherWrapper;
    }

    public int getExpectedConcurrency() {
        return expectedConcurrency;
    }

    public void setExpectedConcurrency(int expectedConcurrency) {
        this.expectedConcurrency = expectedConcurrency;
    }
}
