/*
 * Sends one JSON HTTPS request per call and records the resulting status code and body on the
 * instance. A caller sets URL, method, headers, body, timeout, credentials and an optional PKCS12
 * client keystore, then calls send, which runs performHttps on the calling thread or, when a
 * completion is set, on a new thread followed by the callback. performHttps picks a socket factory
 * (TLSSocketFactory when a keystore is set, else the platform default) and writes the body. On a
 * 401 it builds an Authorization value with processChallenge and calls itself again, up to
 * MAX_HTTP_AUTH_RETRIES times. Results are read afterwards through getStatus and getResponse.
 */
package vkey.android.vos;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RestAPI {

    /**
     * Callback that send runs on its worker thread after performHttps returns; it receives this
     * instance so the callee can read status and response.
     */
    public interface Completion {
        void completion(RestAPI completed);
    };

    /**
     * Counts retries after the first attempt: if every reply is a 401, one request plus four
     * retries are sent, and the fifth 401 sets status to -1.
     */
    private static final int MAX_HTTP_AUTH_RETRIES = 4;
    private static final String TAG = "V-OS.RestAPI";

    private String url;

    private String method;
    private String username;
    private String password;
    /**
     * Per-instance retry counter, set to zero only in the constructor, so it is shared by every
     * send made through the same object.
     */
    private int httpAuthRetries;

    /**
     * Milliseconds, applied to both the connect timeout and the read timeout; defaults to 20000.
     */
    private int timeout;
    private Map<String,String> headers;
    /**
     * JSON request body; performHttps writes it only for methods other than GET.
     */
    private String jReq;

    /**
     * Volatile so threads other than the worker started by send see its writes. jRes holds the
     * last 2xx body; status holds the HTTP code or -1 on failure, and is 0 before any request.
     */
    private volatile String jRes;
    private volatile int status;

    /**
     * PKCS12 bytes and their password; performHttps uses TLSSocketFactory only when both are
     * non-null.
     */
    private byte[] keystore;
    private String keystorePass;

    private Boolean shouldValidateSSLCert;

    /**
     * When non-null, send becomes asynchronous and this callback runs after the request.
     */
    private Completion completion;


    // Socket factory that presents the client certificate (mTLS) and builds a TLSv1.2 context per connection
    private static class TLSSocketFactory extends SSLSocketFactory {

        private final String TAG = TLSSocketFactory.class.getSimpleName();

        /**
         * Factory built once in the constructor; the createSocket overloads fall back to it only
         * when building a per-call context throws.
         */
        private SSLSocketFactory internalSSLSocketFactory;
        private SSLContext mSslContext;

        /**
         * Key managers from the PKCS12 keystore; stays null when no keystore was given, so no
         * client certificate is presented.
         */
        private KeyManager[] mKeyManagers = null;

        /**
         * Builds a TLSv1.2 context with no client keys, trusting what the platform trust manager
         * accepts.
         */
        public TLSSocketFactory () throws NoSuchAlgorithmException, KeyManagementException {
            mSslContext = SSLContext.getInstance("TLSv1.2");
            mSslContext.init(null, new TrustManager[] { new StrictTrustManager(TAG) }, null);
            internalSSLSocketFactory = mSslContext.getSocketFactory();
        }


        public TLSSocketFactory (URL hostUrl, byte[] mtlsCert, String mtlsPwd) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException {

            // Port -1 means the URL named none, so the scheme's default port is used instead (443
            // for https).
            TrustManager[] mTrustManagers = {new StrictTrustManager(TAG, hostUrl.getHost(), (hostUrl.getPort() == -1) ? hostUrl.getDefaultPort() : hostUrl.getPort())};

            KeyStore clientCert = KeyStore.getInstance("PKCS12");
            // Loads the keystore and creates key managers only when both bytes and password are
            // present; bad bytes or a wrong password throw, and performHttps turns that into
            // status -1.
            if (mtlsCert != null && mtlsPwd != null) {
                InputStream certInputStream = new ByteArrayInputStream(mtlsCert);
                clientCert.load(certInputStream, mtlsPwd.toCharArray());

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientCert, mtlsPwd.toCharArray());

                mKeyManagers = keyManagerFactory.getKeyManagers();
            }

            mSslContext = SSLContext.getInstance("TLSv1.2");
            mSslContext.init(mKeyManagers, mTrustManagers, null);
            internalSSLSocketFactory = mSslContext.getSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return internalSSLSocketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return internalSSLSocketFactory.getSupportedCipherSuites();
        }

        /**
         * Builds a fresh TLSv1.2 context per connection, reusing mKeyManagers with a new trust
         * manager for this host and port.
         */
        private Socket vg_createSocket(String host, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(mKeyManagers, new TrustManager[] { new StrictTrustManager("vg_createSocket", host, port) }, null);
            return sslContext.getSocketFactory().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // If the per-call context throws KeyManagementException or NoSuchAlgorithmException,
            // it is logged and the socket comes from the constructor's factory; an IOException
            // from either path propagates to the caller.
            try {
                return enableTLSOnSocket(vg_createSocket(host, port));
            } catch (KeyManagementException kme) {
                Log.e(TAG, TAG, kme);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, TAG, e);
            }
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        private Socket vg_createSocket(InetAddress host, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(mKeyManagers, new TrustManager[] { new StrictTrustManager("vg_createSocket", host.getHostName(), port) }, null);
            return sslContext.getSocketFactory().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // Same fallback order as the host-name overload above.
            try {
                return enableTLSOnSocket(vg_createSocket(host, port));
            } catch (KeyManagementException kme) {
                Log.e(TAG, TAG, kme);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, TAG, e);
            }
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        private Socket vg_createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(mKeyManagers, new TrustManager[] { new StrictTrustManager("vg_createSocket", host, port) }, null);
            return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            // Same fallback order as the host-name overload above.
            try {
                return enableTLSOnSocket(vg_createSocket(host, port, localHost, localPort));
            } catch (KeyManagementException kme) {
                Log.e(TAG, TAG, kme);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, TAG, e);
            }
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
        }

        private Socket vg_createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(mKeyManagers, new TrustManager[] { new StrictTrustManager("vg_createSocket", address.getHostName(), port) }, null);
            return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            // Same fallback order as the host-name overload above.
            try {
                return enableTLSOnSocket(vg_createSocket(address, port, localAddress, localPort));
            } catch (KeyManagementException kme) {
                Log.e(TAG, TAG, kme);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, TAG, e);
            }
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
         * socket also closes the underlying one.
         */
        private Socket vg_createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(mKeyManagers, new TrustManager[] { new StrictTrustManager("vg_createSocket", host, port) }, null);
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Same fallback order as the host-name overload above.
            try{
                return enableTLSOnSocket(vg_createSocket(socket, host, port, autoClose));
            } catch (KeyManagementException kme) {
                Log.e(TAG, TAG, kme);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, TAG, e);
            }
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
        }

        private Socket enableTLSOnSocket(Socket socket) {
            if(socket != null && (socket instanceof SSLSocket)) {
                try {
                    SSLSocket sslSocket = (SSLSocket) socket;
                    sslSocket.getEnabledProtocols();
                } catch (IllegalArgumentException ex) {
                    // do not log anything just prevent IllegalArgumentException
                    return socket;
                }
            }
            return socket;
        }
    }



    /**
     * Delegates client and server checks and the issuer list to the platform's default X509 trust
     * manager; if none could be loaded, both checks throw CertificateException and no issuers are
     * accepted.
     */
    private static class StrictTrustManager implements X509TrustManager {
        // Platform trust manager that performs the actual certificate validation
        private final X509TrustManager defaultTrustManager;

        public StrictTrustManager (String tag) {
            defaultTrustManager = loadDefaultTrustManager();
        }

        public StrictTrustManager (String tag, String hostname, int port) {
            defaultTrustManager = loadDefaultTrustManager();
        }

        /**
         * Initializing the factory with a null KeyStore selects the system default trust store,
         * and the first X509TrustManager it returns is used; a GeneralSecurityException is logged
         * and yields null.
         */
        private static X509TrustManager loadDefaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        return (X509TrustManager) trustManager;
                    }
                }
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "Default trust manager unavailable", e);
            }
            return null;
        }

        public void checkClientTrusted(
                java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            // Without a delegate, every client chain is rejected.
            if (defaultTrustManager == null) {
                throw new CertificateException("No trust manager available");
            }
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(
                java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            // Without a delegate, every server chain is rejected.
            if (defaultTrustManager == null) {
                throw new CertificateException("No trust manager available");
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            if (defaultTrustManager == null) {
                // Returns an empty array rather than null, so callers can iterate it.
                return new X509Certificate[]{};
            }
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Defaults: GET, no credentials, 20000 ms timeout, empty headers, no body or keystore, status
     * 0 and synchronous send.
     */
    public RestAPI(String url) {
        this.url = url;
        method = "GET";
        username = null;
        password = null;
        httpAuthRetries = 0;
        timeout = 20000;
        headers = new HashMap<>();
        jReq = null;
        jRes = null;
        status = 0;
        keystore = null;
        keystorePass = null;
        shouldValidateSSLCert = true;
        completion = null;
    }

    public void setShouldValidateSSLCert () {
        shouldValidateSSLCert = false;
    }

    /**
     * Consulted only after a 401; unless both are set, processChallenge answers with an empty
     * Authorization value.
     */
    public void setCredentials (String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setKeystore (byte[] keystore, String password) {
        this.keystore = keystore;
        this.keystorePass = password;
    }

    public void setMethod(String method) {
        // Only these five methods are accepted; any other value is logged and the current method,
        // GET by default, is kept. A null argument throws NullPointerException.
        if (method.equals("GET") ||
                method.equals("POST") ||
                method.equals("PUT") ||
                method.equals("PATCH") ||
                method.equals("DELETE"))
            this.method = method;
        else
            Log.e(TAG, "Method " + method + "not supported");
    }

    public void addHeader(String key, String value) {
        // A repeated key replaces the earlier value, since the map keeps one value per key.
        headers.put(key, value);
    }

    public void setJBody(String jBody) {
        jReq = jBody;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCompletion(Completion completion) {
        this.completion = completion;
    }

    private void done() {
        // Runs on whichever thread called done, which in send is the worker thread.
        if (completion != null) {
            completion.completion(this);
        }
    }

    public void send() {
        // With a completion, the request runs on a new thread and send returns at once; otherwise
        // it blocks the caller and no callback runs.
        if (completion != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts with no Authorization header; one is added only on a 401 retry.
                    performHttps(null);
                    done();
                }
            }).start();
        } else {
            performHttps(null);
        }
    }

    /// Perform the Https operation.
    ///
    public void performHttps(String cr) {
        // cr is the Authorization header value, or null to send none. Failures while parsing the
        // URL, opening the connection, building the socket factory, answering a challenge or doing
        // I/O set status to -1 instead of throwing.
        URL urlObj;
        HttpsURLConnection conn;
        try {
            urlObj = new URL(url);
            // The URL must use https, because the opened connection is cast to HttpsURLConnection.
            conn = (HttpsURLConnection) urlObj.openConnection();
        } catch(MalformedURLException ex) {
            ex.printStackTrace();
            this.status = -1;
            return;
        } catch(IOException ex) {
            ex.printStackTrace();
            this.status = -1;
            return;
        }

        // Accepts a host name only when it appears, ignoring case, somewhere in the configured URL
        // string and the platform default verifier also accepts the session.
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return url.toLowerCase().contains(s.toLowerCase())
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });

        // With both keystore and password, a client-certificate factory for this URL is used,
        // otherwise the platform default factory; a keystore that fails to load ends the call with
        // status -1.
        if (keystore != null && keystorePass != null) {
            try {
                conn.setSSLSocketFactory(new TLSSocketFactory(urlObj, keystore, keystorePass));
            } catch (Exception ex) {
                ex.printStackTrace();
                this.status = -1;
                return;
            }
        } else {
            conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }

        // Request headers
        conn.setRequestProperty ("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty ("Accept", "application/json");
        if (cr != null)
            conn.setRequestProperty("Authorization", cr);
        // Applied last, so a custom header with the same name as Content-Type, Accept or
        // Authorization replaces the value set above.
        for (HashMap.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }

        try {
            conn.setRequestMethod(method);
        } catch(ProtocolException ex)  {
            ex.printStackTrace();
            return;
        }
        // The same value bounds both connecting and each read.
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);
        conn.setDoInput(true);

        OutputStream os = null;
        InputStream is = null;
        try {

            // Body
            if (!method.equals("GET") && jReq != null) {
                // Any method other than GET, including DELETE, writes jReq as a UTF-8 body when one is set.
                conn.setDoOutput(true);
                // getOutputStream opens the connection, so the later connect call has no further
                // effect on this path.
                os = conn.getOutputStream();
                os.write(jReq.getBytes("UTF-8"));
            }

            conn.connect();
            // This local shadows the status field; the field is written only after the response
            // has been classified.
            int status = conn.getResponseCode();
            if (status == 401) {
                // A 401 without a WWW-Authenticate header yields null here, which makes
                // processChallenge throw and ends the call with status -1.
                String authenticateHeaderField = conn.getHeaderField("WWW-Authenticate");
                String chalResp;
                try {
                    chalResp = processChallenge(urlObj, method, authenticateHeaderField);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.status = -1;
                    return;
                }
                // Retries by calling this method again with the challenge answer as the
                // Authorization header, and the retry overwrites status and jRes. Example: four
                // 401s followed by a 200 leave retries at 4 and status 200; a fifth 401 instead
                // gives -1. This call's streams stay open until the retry returns.
                if (this.httpAuthRetries < MAX_HTTP_AUTH_RETRIES) {
                    this.httpAuthRetries++;
                    performHttps(chalResp);
                } else {
                    this.status = -1;
                }
            } else {
                // Only a 2xx reply has its body read into jRes; a 404, for instance, sets status
                // to 404 and leaves jRes as it was.
                if (status/100 == 2) {
                    is = conn.getInputStream();
                    jRes = streamToString(is);
                }
                this.status = status;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            this.status = -1;
        }
        // Streams are closed whether or not the request succeeded; failures to close are only
        // printed.
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (os != null)  {
            try {
                os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public int getStatus () {
        return this.status;
    }

    public String getResponse () {
        return this.jRes;
    }

    private String processChallenge(URL url, String method, String authenticateHeaderField) throws Exception {
        // Answers a Digest challenge with a digest response and any other scheme with Basic.
        // Unless both username and password are set, the result is an empty string, which the
        // retry still sends as the Authorization header.
        if (authenticateHeaderField.startsWith("Digest")) {
            if (this.username != null && this.password != null) {
                // Drops the leading "Digest" and splits only on commas followed by an even number
                // of quotes, i.e. commas outside quoted values, so realm="a,b" stays one token.
                String[] tokens = authenticateHeaderField.replaceFirst("Digest","").split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                HashMap<String,String> keyValue = new HashMap<>();
                for (String token: tokens) {
                    // Splits each token at its first '=' and drops the value's first and last
                    // character, removing the surrounding quotes; a token with no '=' throws
                    // ArrayIndexOutOfBoundsException, which surfaces as status -1.
                    String[] tmp = token.trim().split("=", 2);
                    keyValue.put(tmp[0], tmp[1].substring(1,tmp[1].length()-1));
                }
                // A qop listing several options, such as "auth,auth-int", is narrowed to "auth".
                if (keyValue.containsKey("qop") && keyValue.get("qop").contains(","))
                    keyValue.put("qop", "auth");
                // getFile gives the path plus any query, and the same string is sent as uri in the
                // header.
                String uri = url.getFile();
                MessageDigest md5Helper = MessageDigest.getInstance("MD5");
                // ha1 is the hex MD5 of username:realm:password; ha2 below is the hex MD5 of
                // method:uri.
                byte[] ha1Bytes = md5Helper.digest((this.username + ":" + keyValue.get("realm") + ":" + this.password).getBytes("US-ASCII"));
                String ha1 = bytesToHex(ha1Bytes);
                md5Helper.reset();
                byte[] ha2Bytes = md5Helper.digest((method + ":" + uri).getBytes("UTF-8"));
                String ha2 = bytesToHex(ha2Bytes);
                // cnonce is the hex MD5 of the current time in milliseconds, so two calls within
                // the same millisecond produce the same value.
                String cnonce = bytesToHex(md5Helper.digest(Long.toString(System.currentTimeMillis()).getBytes("US-ASCII")));
                // response is the hex MD5 of ha1:nonce:nc:cnonce:qop:ha2, with the nonce count
                // fixed at 00000001 to match nc in the header.
                byte[] responseBytes = md5Helper.digest((ha1 + ":" + keyValue.get("nonce") + ":00000001:"  + cnonce + ":" + keyValue.get("qop") + ":" + ha2).getBytes("UTF-8"));
                String response = bytesToHex(responseBytes);

                return "Digest username=\"" + this.username + "\", realm=\"" + keyValue.get("realm") + "\", nonce=\"" + keyValue.get("nonce") + "\", uri=\"" + uri + "\", response=\"" + response + "\", qop=\"" + keyValue.get("qop") +"\", nc=00000001, cnonce=\"" + cnonce + "\"";
            } else {
                return "";
            }
        } else {
            if (this.username != null && this.password != null) {
                String authString = this.username + ":" + this.password;
                // NO_WRAP keeps the Base64 text on one line, with no trailing newline in the
                // header value. Example: user "a" and password "b" encode "a:b" as YTpi.
                String authStringEnc = Base64.encodeToString(authString.getBytes(), 0, authString.getBytes().length, Base64.NO_WRAP);
                return "Basic " + authStringEnc;
            } else {
                return "";
            }
        }
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
        // Two lowercase hex characters per byte, high nibble first: byte 0xAB (-85) is masked to
        // 171, giving 171>>>4 = 10, which is 'a', and 171&15 = 11, which is 'b'. An empty array
        // gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Reads two characters per byte, the first as the high nibble: "0aff" gives 0x0a, then
        // 240+15 = 255, stored as (byte) -1. An odd length throws StringIndexOutOfBoundsException
        // when the last character is read as the start of a pair.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    private static String streamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // readLine drops line terminators, so a body "a\nb" comes back as "ab"; bytes are decoded
        // with the platform default charset.
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
