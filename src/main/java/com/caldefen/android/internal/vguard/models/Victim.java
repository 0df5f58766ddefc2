package com.caldefen.android.internal.vguard.models;

/**
 * The victim slot of a cuckoo filter in the CFS: the tag that found no place and its two bucket
 * indexes.
 */
public class Victim {
    private long i1;
    private long i2;
    private long tag;

    public long getI1() {
        return i1;
    }

    public void setI1(long i1) {
        this.i1 = i1;
    }

    public long getI2() {
        return i2;
    }

    public void setI2(long i2) {
        this.i2 = i2;
    }

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }
}
