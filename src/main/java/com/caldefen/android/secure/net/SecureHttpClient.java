package com.caldefen.android.secure.net;

import com.caldefen.android.internal.vguard.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Apache HttpClient whose https connections go through StrictSSLSocketFactory, so the server's
 * certificate is checked against the profile's pins for the request's host. Plain http is left as
 * it is.
 */
@Deprecated
public class SecureHttpClient extends DefaultHttpClient {

    private static final String TAG = "com.caldefen.android.secure.net.SecureHttpClient";
    private static final int TIMEOUT = 15000;

    public SecureHttpClient() {
        HttpConnectionParams.setConnectionTimeout(getParams(), TIMEOUT);
        HttpConnectionParams.setSoTimeout(getParams(), TIMEOUT);
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        try {
            registry.register(new Scheme("https", 443, new PinnedSocketFactory(new StrictSSLSocketFactory())));
        } catch (GeneralSecurityException e) {
            // https stays unregistered, so an https request fails instead of going out unpinned.
            Log.e(TAG, TAG, e);
        }
        return new BasicClientConnectionManager(registry);
    }

    /**
     * Connects a plain socket, then puts TLS over it with StrictSSLSocketFactory.createSocket(Socket,
     * host, port, autoClose): that is the call that builds a trust manager pinned for the host.
     * (HttpClient 4.5's own SSLSocketFactory paths would use its default context instead.)
     */
    private static final class PinnedSocketFactory implements SchemeLayeredSocketFactory {

        private final StrictSSLSocketFactory mFactory;

        PinnedSocketFactory(StrictSSLSocketFactory factory) {
            mFactory = factory;
        }

        @Override
        public Socket createSocket(HttpParams params) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpParams params) throws IOException {
            Socket sock = socket != null ? socket : new Socket();
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            try {
                sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            } catch (SocketTimeoutException e) {
                throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
            }
            String host = remoteAddress instanceof HttpInetSocketAddress
                    ? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
                    : remoteAddress.getHostName();
            return createLayeredSocket(sock, host, remoteAddress.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
                throws IOException {
            SSLSocket sslSocket = (SSLSocket) mFactory.createSocket(socket, target, port, true);
            sslSocket.startHandshake();
            mFactory.getHostnameVerifier().verify(target, sslSocket);
            return sslSocket;
        }

        @Override
        public boolean isSecure(Socket sock) {
            return true;
        }
    }
}
