package com.caldefen.android.internal.vguard.models;

/**
 * The table of a cuckoo filter in the CFS: its bit set as Base64 text and the number of bits in
 * use.
 */
public class Table {
    private String bits;
    private int numBits;

    public String getBits() {
        return bits;
    }

    public void setBits(String bits) {
        this.bits = bits;
    }

    public int getNumBits() {
        return numBits;
    }

    public void setNumBits(int numBits) {
        this.numBits = numBits;
    }
}
