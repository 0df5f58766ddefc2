package com.caldefen.android.internal.vguard.models;

/**
 * The hash settings of a cuckoo filter in the CFS. The algorithm is the name of a
 * {@code com.github.mgunlogson.cuckoofilter4j.Utils.Algorithm} constant.
 */
public class HasherWrapper {
    private long seedNSalt;
    private long addlSipSeed;
    private String algorithm;

    public long getSeedNSalt() {
        return seedNSalt;
    }

    public void setSeedNSalt(long seedNSalt) {
        this.seedNSalt = seedNSalt;
    }

    public long getAddlSipSeed() {
        return addlSipSeed;
    }

    public void setAddlSipSeed(long addlSipSeed) {
        this.addlSipSeed = addlSipSeed;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
