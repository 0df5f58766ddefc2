package com.caldefen.android.secure.net;

/**
 * Thrown when the HTTP Digest challenge names an algorithm that MessageDigest does not provide.
 * Unchecked, as its counterpart in Apache HttpClient.
 */
public class UnsupportedDigestAlgorithmException extends RuntimeException {

    public UnsupportedDigestAlgorithmException(String message) {
        super(message);
    }
}
