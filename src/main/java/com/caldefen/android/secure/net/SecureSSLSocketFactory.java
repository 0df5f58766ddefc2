/*
 * Creates TLS sockets whose certificate checks are tied to the host being connected to. Each
 * public createSocket overload builds a new TLSv1.2 SSLContext for that one call. The context gets
 * this instance's key managers and a strict trust manager obtained for the target host name, and
 * the socket then passes through enableTLSOnSocket. If building that context throws a
 * key-management or algorithm exception, the error is logged and the socket is made instead from
 * the context set up in the constructor. IOException from socket creation is not caught and
 * reaches the caller.
 */
package com.caldefen.android.secure.net;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SecureSSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = "com.caldefen.android.secure.net.StrictSSLSocketFactory";
    private static final String LOG_MESSAGE = "vg_createSocket host";
    private static final String TLS_VERSION = "TLSv1.2";
    /**
     * Context built once in the constructor; createSocket uses it only after a per-host context
     * fails to build, and it is the source of internalSSLSocketFactory.
     */
    private SSLContext mSslContext;
    /**
     * This field is per instance. The key managers given to the two-argument constructor are used
     * by this instance's per-host contexts. The no-argument constructor leaves it null.
     */
    private KeyManager[] mKeyManagers = null;
    /**
     * Consulted only for the cipher-suite lists; the createSocket fallbacks call
     * mSslContext.getSocketFactory() again instead of using this field.
     */
    private SSLSocketFactory internalSSLSocketFactory;


    /**
     * The fallback context gets the strict trust manager with no host argument and null key
     * managers, and mKeyManagers stays null, so per-host contexts also receive null.
     */
    public SecureSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super();
        mSslContext = SSLContext.getInstance(TLS_VERSION);
        mSslContext.init(null, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager()}, null);
        internalSSLSocketFactory = mSslContext.getSocketFactory();
    }

    /**
     * The trustManagers given here reach only mSslContext, which is the fallback path; per-host
     * contexts still use the strict trust manager for the host. keyManagers is kept and handed to
     * every per-host context.
     */
    public SecureSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        super();
        mKeyManagers = keyManagers;
        mSslContext = SSLContext.getInstance(TLS_VERSION);
        mSslContext.init(keyManagers, trustManagers, null);
        internalSSLSocketFactory = mSslContext.getSocketFactory();

    }

    @Override
    public String [] getDefaultCipherSuites(){
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String [] getSupportedCipherSuites(){
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    /**
     * A new context per call lets the trust manager be bound to this hostname; the given socket is
     * wrapped, and autoClose decides whether closing the TLS socket also closes it.
     */
    private Socket vg_createSocket(Socket socket, String hostname, int port, boolean
            autoClose) throws IOException, NoSuchAlgorithmException, KeyManagementException{
        Log.d("ssl", LOG_MESSAGE);
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(hostname)}, null);
        return sslContext.getSocketFactory().createSocket(socket, hostname, port, autoClose);

    }

    /**
     * Same per-host context as above, but the returned socket opens its own connection to hostname
     * and port.
     */
    private Socket vg_createSocket(String hostname, int port)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        Log.d("ssl", LOG_MESSAGE);
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(hostname)}, null);
        return sslContext.getSocketFactory().createSocket(hostname, port);
    }

    private Socket vg_createSocket(String host, int port, InetAddress localHost, int localPort)throws IOException, NoSuchAlgorithmException, KeyManagementException {
        Log.d("ssl", LOG_MESSAGE);
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(host)}, null);
        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    /**
     * The trust manager's host comes from getHostName(), which may do a reverse DNS lookup when
     * the address was built from a raw IP, so the name checked is whatever that lookup yields.
     */
    private Socket vg_createSocket(InetAddress host, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        Log.d("ssl", LOG_MESSAGE);
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(host.getHostName())}, null);
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    private Socket vg_createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)throws IOException, NoSuchAlgorithmException, KeyManagementException {
        Log.d("ssl", LOG_MESSAGE);
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        sslContext.init(mKeyManagers, new TrustManager[]{StrictTrustManagerProvider.getStrictTrustManager(address.getHostName())}, null);
        return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }


    /**
     * Failing to build the per-host context does not fail the call. For example, with the
     * no-argument constructor the fallback still uses the strict trust manager, only without the
     * host name.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Log.d(TAG, "createSocket(Socket socket, String host, int port, boolean autoClose) host: " + host);
        try {
             return enableTLSOnSocket(vg_createSocket(socket,host,port,autoClose));
        } catch (KeyManagementException e) {
            Log.e(TAG, TAG, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        // Reached only after one of the two caught exceptions; the fallback socket also goes
        // through enableTLSOnSocket.
        return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Log.d(TAG, "createSocket(String host, int port) host: " + host);
        try {
            return enableTLSOnSocket(vg_createSocket(host, port));
        } catch (KeyManagementException e) {
            Log.e(TAG, TAG, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Log.d(TAG, "createSocket(String host, int port, InetAddress localHost, int localPort) host: " + host);
        try {
            return enableTLSOnSocket(vg_createSocket(host, port, localHost, localPort));
        } catch (KeyManagementException e) {
            Log.e(TAG, TAG, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Log.d(TAG, "createSocket(InetAddress host, int port) host: " + host);
        try {
            return enableTLSOnSocket(vg_createSocket(host, port));
        } catch (KeyManagementException e) {
            Log.e(TAG, TAG, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Log.d(TAG, "createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) host: " + address.getHostName());
        try {
            return enableTLSOnSocket(vg_createSocket(address, port, localAddress, localPort));
        } catch (KeyManagementException e) {
            Log.e(TAG, TAG, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        return enableTLSOnSocket(mSslContext.getSocketFactory().createSocket(address, port, localAddress, localPort));
    }

    /**
     * Reads and logs the socket's enabled protocols and changes nothing on it, so the protocol set
     * stays as the context chose it; null and non-SSL sockets pass straight through.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            try {
                String [] protocols = ((SSLSocket)socket).getEnabledProtocols();
                Log.d("enableTLSOnSocket", "-- enableTLSOnSocket"  + Arrays.toString(protocols));
            } catch (IllegalArgumentException e){
                Log.w(TAG, "Could not enable protocol/s, SSLv3, TLSv1, TLSv1.1, TLSv1.2" + e.getMessage());
            }
        }
        return socket;
    }

}
