/*
 * Gives Apache HttpClient's SSLSocketFactory TLS sockets checked by the strict trust manager and
 * restricted to TLS_VERSION. The socket-wrapping and unconnected createSocket overrides each first
 * try a per-call context from the static vg_createSocket helpers. On key-management or algorithm
 * errors they fall back to the constructor's context, and either way the socket's protocols are
 * then narrowed by enableTLSOnSocket.
 */
package com.caldefen.android.secure.net;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

@Deprecated
public class StrictSSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = "com.caldefen.android.secure.net.StrictSSLSocketFactory";
    /**
     * Mutable and package-visible; its value at call time sets both the context protocol and the
     * single protocol enableTLSOnSocket enables, for every instance and the static helpers alike.
     */
    static String TLS_VERSION = "TLSv1.2";
    SSLContext mSslContext;

    /**
     * The fallback context trusts through the strict trust manager with no host and gets no key
     * managers.
     */
    public StrictSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);
        mSslContext = SSLContext.getInstance(TLS_VERSION);
        mSslContext.init(null, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager()}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Log.d(TAG, "createSocket(Socket socket, String host, int port, boolean autoClose) host: " + host);
        try {
             return enableTLSOnSocket(vg_createSocket(socket,host,port,autoClose));
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    /**
     * An unconnected socket has no host yet, so the per-call context uses the host-less strict
     * trust manager, just like the fallback.
     */
    @Override
    public Socket createSocket() throws IOException {
        try {
            return enableTLSOnSocket(vg_createSocket());
        } catch (KeyManagementException e) {
            Log.e(TAG, TAG, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket());
    }

    /**
     * Public and static, so a host-bound strict socket can be had without an instance; no key
     * managers are ever passed.
     */
    public static Socket vg_createSocket(Socket socket, String hostname, int port, boolean autoClose) throws IOException,NoSuchAlgorithmException, KeyManagementException{
        Log.d("ssl", "vg_createSocket host");
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        sslContext.init(null, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(hostname)}, null);
        return sslContext.getSocketFactory().createSocket(socket, hostname, port, autoClose);

    }

    public static Socket vg_createSocket() throws IOException,NoSuchAlgorithmException, KeyManagementException{
        Log.d("ssl", "vg_createSocket no host");
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        sslContext.init(null, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager()}, null);
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Replaces the enabled protocol list with TLS_VERSION alone; if the socket rejects that name,
     * a warning is logged and the socket keeps its previous protocols.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            try {
                ((SSLSocket)socket).setEnabledProtocols(new String[] {TLS_VERSION});
            } catch (IllegalArgumentException e){
                Log.w(TAG, "Could not enable protocol " + TLS_VERSION + " " + e.getMessage());
            }
        }
        return socket;
    }

}
