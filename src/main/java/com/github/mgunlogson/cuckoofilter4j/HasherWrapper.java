package com.github.mgunlogson.cuckoofilter4j;

import com.github.mgunlogson.cuckoofilter4j.Utils.Algorithm;

/**
 * The hash settings of an exported {@link CuckooFilter}: seeds and algorithm of its
 * {@link SerializableSaltedHasher}.
 */
public class HasherWrapper {
	private long seedNSalt;
	private long addlSipSeed;
	private Algorithm algorithm;

	long getSeedNSalt() {
		return seedNSalt;
	}

	public void setSeedNSalt(long seedNSalt) {
		this.seedNSalt = seedNSalt;
	}

	long getAddlSipSeed() {
		return addlSipSeed;
	}

	public void setAddlSipSeed(long addlSipSeed) {
		this.addlSipSeed = addlSipSeed;
	}

	Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}
}
