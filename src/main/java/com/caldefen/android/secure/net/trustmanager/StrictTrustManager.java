/*
 * Performs the same server-certificate checks as ExtendedStrictTrustManager, on the plain
 * X509TrustManager interface, with the steps inlined in one checkServerTrusted. In order, it
 * rejects null or empty chains and honours the Config block switch, then runs the platform's
 * default trust manager. Last, unless the static allowsArbitraryNetworking flag is set, it checks
 * SHA-256 pins for the constructor's host against Config.globalSSLLookup. Every rejection goes
 * through StrictTrustManagerProvider.showAlert, which raises the alert and throws.
 */
package com.caldefen.android.secure.net.trustmanager;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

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

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import vkey.android.vos.VosWrapper;

public class StrictTrustManager implements X509TrustManager {

    private static final String TAG = "com.caldefen.android.secure.net.trustmanager.StrictTrustManager";
    /**
     * Log texts that record whether pinning ran for a handshake.
     */
    static final String SSL_PINING_MESSAGE_DISABLED ="SSL Pinning disabled";
    static final String SSL_PINING_MESSAGE_ENABLED ="SSL Pinning enabled";
    /**
     * Platform default trust manager; null if the factory could not be built, in which case only
     * the block switch and pinning apply.
     */
    private X509TrustManager mTrustManager;
    /**
     * Host to fingerprint-list map copied by reference from Config.globalSSLLookup at
     * construction.
     */
    private Map<String, List<String>> mSslLookup;
    private String mHost;

    /**
     * Separate from ExtendedStrictTrustManager's flag, so setting one class's flag leaves the
     * other class pinning as before.
     */
    private static volatile boolean allowsArbitraryNetworking = false;
    /** allows application to override the SSL pinning
     */
    public static void setAllowsArbitraryNetworking(final boolean allow) {
        if(Config.appCtx != null) {
            // The flag is written only when VosWrapper runs this Runnable; with no app context
            // only an error is logged.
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

    public StrictTrustManager() {
        final GeneralSecurityException exception;

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            if (trustManagers.length > 0) {
                mTrustManager = (X509TrustManager) trustManagers[0];
            }
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            exception = e;
            // Construction still completes after this log, leaving mTrustManager null.
            Log.d(TAG, "StrictTrustManager, " + exception.getMessage());
        }

        mSslLookup = Config.globalSSLLookup;
    }

    public StrictTrustManager(String host) {
        this();
        // Only instances built through this constructor have a host, so only they get pinned.
        mHost = host;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Client chains go straight to the platform manager with no blocking or pinning.
        mTrustManager.checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null) {
            // Null and empty chains raise an unchecked IllegalArgumentException, not a
            // CertificateException.
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        DevLog.i("vg", "shoudlBlockNetwork " +Config.shoudlBlockNetwork);
        DevLog.i("vg", "mHost " + mHost);

        // The block switch is checked before platform validation, so it rejects even chains the
        // platform would trust.
        if(Config.shoudlBlockNetwork) {
            throw new CertificateException("V-Guard has detected threat, blocking network");
        }

        if (mTrustManager != null) {
            try {
                mTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // showAlert rethrows e, so a platform rejection ends here and pinning is skipped.
                StrictTrustManagerProvider.showAlert(e);
            }
        }

        if (allowsArbitraryNetworking) {
            Log.i(TAG,SSL_PINING_MESSAGE_DISABLED);
        } else {
            Log.i(TAG,SSL_PINING_MESSAGE_ENABLED);
            checkSSLCert(chain);
        }
    }

    private void checkSSLCert(X509Certificate[] chain) throws  CertificateException {
        if (mSslLookup != null) {
            if (mHost != null) {
                // The lowercased value is stored back, so lookup keys must be lowercase, e.g.
                // "Api.Example.com" is looked up as "api.example.com".
                mHost = mHost.toLowerCase(Locale.ENGLISH);
            }
            // A null host or an unlisted host passes without pin comparison.
            boolean checkSSL = mHost != null && mSslLookup.containsKey(mHost);
            if (checkSSL) {
                boolean hasValidSSL = false;
                List<String> sslList = mSslLookup.get(mHost);
                // A listed host with a null or empty fingerprint list leaves hasValidSSL false and
                // always fails.
                if (sslList != null && !sslList.isEmpty()) {
                    // Any one certificate in the chain matching a listed fingerprint accepts the
                    // connection.
                    for (X509Certificate cert : chain) {
                        // A CertificateEncodingException from getEncoded propagates out as a
                        // CertificateException.
                        String sha256Ssl = getSha256Ssl(cert.getEncoded());
                        Log.d(TAG, "Checking SSL SHA256 fingerprint (" + sha256Ssl + ") for " + mHost);
                        if (sslList.contains(sha256Ssl)) {
                            hasValidSSL = true;
                            Log.d(TAG, sha256Ssl + " found");
                            break;
                        }
                    }
                }
                if (!hasValidSSL) {
                    Log.e(TAG, "Certificate Not Match");
                    DevLog.e("VGuard", mHost + " SSL mismatch!");
                    // This path's exception message differs from the extended trust manager's,
                    // though the alert shown is the same.
                    StrictTrustManagerProvider.showAlert(new CertificateException("Certificate not match exception"));
                } else {
                    Log.i(TAG, "Certificate Match");
                }
            } else {
                Log.i(TAG, mHost + " not in lookup list");
            }
        } else {
            Log.e(TAG, "Lookup is null");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Unlike the extended variant, this reports the platform's accepted issuers when the
        // platform manager exists.
        return mTrustManager != null ? mTrustManager.getAcceptedIssuers() : new X509Certificate[0];
    }


    /**
     * Returns the hex SHA-256 of the bytes, or null after logging if hashing fails.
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
}
