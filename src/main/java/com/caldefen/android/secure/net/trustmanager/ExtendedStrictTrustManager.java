/*
 * Validates server certificate chains on the extended trust-manager interface, adding a network
 * block switch and SHA-256 certificate pinning on top of the platform's default trust manager.
 * Each checkServerTrusted variant runs the same three steps in order. First, checkCertChain
 * rejects null or empty chains and throws when Config.shoudlBlockNetwork is set. Next, the default
 * manager validates the chain. Last, unless the static allowsArbitraryNetworking flag is set,
 * checkSSLCert compares chain fingerprints against Config.globalSSLLookup for the host given at
 * construction. Platform rejections and pin mismatches both go through
 * StrictTrustManagerProvider.showAlert, which raises the alert and rethrows, so either one ends
 * the handshake.
 */
package com.caldefen.android.secure.net.trustmanager;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import vkey.android.vos.VosWrapper;

public class ExtendedStrictTrustManager extends X509ExtendedTrustManager {

    private static final String TAG = "com.caldefen.android.secure.net.trustmanager.ExtendedStrictTrustManager";
    /**
     * Shared by every instance of this class and separate from StrictTrustManager's flag; volatile
     * so a write made on whatever thread runs the setter's Runnable is seen by handshake threads.
     */
    private static volatile boolean allowsArbitraryNetworking = false;

    /**
     * Platform default trust manager; it stays null if the factory cannot be built, and then the
     * platform check is skipped while the block switch and pinning still apply.
     */
    private X509ExtendedTrustManager mExtendedTrustManager;
    /**
     * Host name to accepted SHA-256 hex fingerprints; the reference is copied once in the
     * constructor, so a later reassignment of Config.globalSSLLookup is not seen by this instance.
     */
    private Map<String, List<String>> mSslLookup;
    /**
     * Host to pin against; null with the no-argument constructor, which makes checkSSLCert skip
     * pinning.
     */
    private String mHost;



    /** allows application to override the SSL pinning
     */
    public static void setAllowsArbitraryNetworking(final boolean allow) {
        if(Config.appCtx != null) {
            // The flag changes only when VosWrapper runs this Runnable; with no app context
            // nothing changes and only an error is logged.
            VosWrapper.getInstance(Config.appCtx).execute(new Runnable() {
                @Override
                public void run() {
                    allowsArbitraryNetworking = allow;
                }
            });
        } else {
            Log.e(TAG, "setAllowsArbitraryNetworking failed because of context null");
        }
    }

    public ExtendedStrictTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the system's default trust anchors.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            if (trustManagers.length > 0) {
                // Only the first returned manager is used, cast to the extended type.
                mExtendedTrustManager = (X509ExtendedTrustManager) trustManagers[0];
            }
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            final GeneralSecurityException exception = e;
            // The failure is only logged; construction still completes with mExtendedTrustManager
            // left null.
            Log.d(TAG, "StrictTrustManager, " + exception.getMessage());
        }

        mSslLookup = Config.globalSSLLookup;
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket) throws CertificateException {
        Log.i(TAG, "checkServerTrusted X509ExtendedTrustManager socket "+socket);
        // Runs first so the block switch rejects the connection even when the chain would
        // otherwise be trusted.
        checkCertChain(chain);
        if (mExtendedTrustManager != null) {
            try {
                mExtendedTrustManager.checkServerTrusted(chain, authType, socket);
            } catch (CertificateException e) {
                // showAlert rethrows e, so a platform rejection still fails the handshake and
                // pinning is never reached.
                StrictTrustManagerProvider.showAlert(e);
            }
        }
        // Read on every handshake, so toggling the flag affects the next connection.
        if (allowsArbitraryNetworking) {
            Log.i(TAG,"SSL Pinning disabled");
        } else {
            Log.i(TAG,"SSL Pinning enabled");
            checkSSLCert(chain);
        }
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine sslEngine) throws CertificateException {
        Log.i(TAG, "checkServerTrusted X509ExtendedTrustManager sslEngine "+sslEngine);
        checkCertChain(chain);
        if (mExtendedTrustManager != null) {
            try {
                mExtendedTrustManager.checkServerTrusted(chain, authType, sslEngine);
            } catch (CertificateException e) {
                StrictTrustManagerProvider.showAlert(e);
            }
        }
        if (allowsArbitraryNetworking) {
            Log.i(TAG,"SSL Pinning disabled");
        } else {
            Log.i(TAG,"SSL Pinning enabled");
            checkSSLCert(chain);
        }
    }


    /**
     * Pinning can only apply through this constructor, since it is the only one that sets mHost.
     */
    public ExtendedStrictTrustManager(String host) {
        this();
        mHost = host;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Client chains go straight to the platform manager, with no block switch or pinning.
        mExtendedTrustManager.checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkCertChain(chain);
        if (mExtendedTrustManager != null) {
            try {
                mExtendedTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                StrictTrustManagerProvider.showAlert(e);
            }
        }
        if (allowsArbitraryNetworking) {
            Log.i(TAG,"SSL Pinning disabled");
        } else {
            Log.i(TAG,"SSL Pinning enabled");
            checkSSLCert(chain);
        }
    }

    /** Rejects empty chains and blocks all connections once a threat has been detected. */
    private void checkCertChain(X509Certificate[] chain) throws CertificateException {
        if (chain == null) {
            // Null and empty chains raise an unchecked IllegalArgumentException rather than a
            // CertificateException.
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        DevLog.i("vg", "shoudlBlockNetwork " +Config.shoudlBlockNetwork);
        DevLog.i("vg", "mHost " + mHost);

        // When the global switch is true, every server check fails here, before platform
        // validation.
        if(Config.shoudlBlockNetwork) {
            throw new CertificateException("V-Guard has detected threat, blocking network");
        }
    }

    private void checkSSLCert(X509Certificate[] chain) throws CertificateException {
        if (mSslLookup != null) {
            if (mHost != null) {
                // ENGLISH locale gives a device-independent result, e.g. "API.Example.com" becomes
                // "api.example.com"; the field keeps the lowercased value, so lookup keys must be
                // lowercase to match.
                mHost = mHost.toLowerCase(Locale.ENGLISH);
            }
            // Hosts absent from the lookup pass without any pin comparison.
            boolean checkSSL = mHost != null && mSslLookup.containsKey(mHost);
            if (checkSSL) {
                boolean hasValidSSL = false;
                List<String> sslList = mSslLookup.get(mHost);
                // A listed host whose fingerprint list is null or empty leaves hasValidSSL false
                // and so always fails.
                if (sslList != null && !sslList.isEmpty()) {
                    // One match anywhere in the chain is enough; e.g. for [leaf, intermediate]
                    // where only the intermediate's fingerprint is listed, the match comes on the
                    // second pass.
                    for(X509Certificate cert : chain) {
                        // The SHA-256 is taken over the DER encoding; if getEncoded throws its
                        // CertificateEncodingException, a CertificateException, it propagates out
                        // of the check.
                        String sha256Ssl = getSha256Ssl(cert.getEncoded());
                        Log.d(TAG,"Checking SSL SHA256 fingerprint (" + sha256Ssl + ") for " + mHost);
                        // Exact string comparison, so stored fingerprints must use the same hex
                        // form that Utility.encodeHex produces.
                        if (sslList.contains(sha256Ssl)) {
                            hasValidSSL = true;
                            Log.d(TAG,sha256Ssl + " found");
                            break;
                        }
                    }
                }
                if (!hasValidSSL) {
                    Log.e(TAG,"Certificate Not Match");
                    DevLog.e("VGuard", mHost + " SSL mismatch!");
                    // showAlert throws this exception, which rejects the connection.
                    StrictTrustManagerProvider.showAlert(new CertificateException("Certificate Not Match"));
                } else {
                    Log.i(TAG,"Certificate Match");
                }
            } else {
                Log.i(TAG, mHost + " not in lookup list");
            }
        } else {
            // With no lookup, pinning is skipped and the chain is accepted once the earlier checks
            // pass.
            Log.e(TAG, "Lookup is null");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array without consulting the platform manager.
        return new X509Certificate[0];
    }


    /**
     * Returns the hex SHA-256 of the given bytes, or null if hashing fails, after logging the
     * error.
     */
    private String getSha256Ssl(byte[] cert) {
        String digest = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            digest = new String(Utility.encodeHex(md.digest(cert)));
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }

        return digest;
    }


    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine sslEngine) {
        Log.i(TAG, "checkClientTrusted X509ExtendedTrustManager");
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket) {
        Log.i(TAG, "checkClientTrusted X509ExtendedTrustManager");
    }
}
