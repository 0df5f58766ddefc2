/*
 * Sends one HTTPS request with the given method to hostname plus endpoint and returns its status
 * code, headers and raw body in a Response. performUrlConnectionImpl opens the connection and has
 * processDefaultConfig install a hostname verifier, an SSL socket factory, headers, timeouts and
 * any request body before connecting. When the server answers 401 with a WWW-Authenticate header,
 * processChallenge builds a Digest or Basic Authorization value and the whole request is repeated
 * recursively with attempt raised by one, which bounds the retries. Non-200 replies from two
 * threat-intel endpoints store a timestamp in secure preferences when none is stored yet.
 */
package com.caldefen.android.secure.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManagerProvider;
import com.caldefen.android.vguard.VGException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import vkey.android.vos.VosWrapper;

/**
 * Not instantiable: every member is static and the constructor is private.
 */
class SecureHttpUrlConnectionImpl {

	private static final String TAG = SecureHttpUrlConnectionImpl.class.getSimpleName();
	
	private static final String HEADER_AUTHENTICATION = "WWW-Authenticate";
	private static final String HEADER_AUTHORIZATION = "Authorization";
	
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	
	/**
	 * The check is attempt >= MAX_AUTH_RETRIES, so a call starting at attempt 0 gets the first
	 * request plus one retry with credentials at attempt 1; a second 401 leads to attempt 2, which
	 * throws.
	 */
	private static final int MAX_AUTH_RETRIES = 2;

	private static final String URL_NULL = "URL can not be null!";

	private static final String MAX_ATTEMPTS_REACHED_ERROR = "Max attempts reached!";

	private static final String NETWORK_UNAVAILABLE_ERROR = "No network available!";

	private static final String CONTENT_TYPE_TAG = " content type: ";

	private SecureHttpUrlConnectionImpl() {};
	
	/**
	 * Returns a Response holding the code, the header map and, unless the code is 401, the whole
	 * body as bytes; data is written only for POST or PUT and only when it is a String or byte[].
	 * Every exception, including one thrown by a nested retry, is rethrown wrapped in a new
	 * VGException.
	 */
	static Response performUrlConnectionImpl(String hostname, String endpt, String contentType, 
			Object data,
			Context ctx, 
			String requestAuthorizationHeader, int attempt,
			int timeoutInMilliseconds,
			String method) throws VGException {
		Log.d(TAG, method + CONTENT_TYPE_TAG + contentType);
		Log.d(TAG, method + " data: " + data);
		Log.d(TAG, method + " hostname: " + hostname);
		Log.d(TAG, method + " endpt: " + endpt);
		// Checked before the network test, so an exhausted retry count fails even when the device
		// is offline.
		if (attempt >= MAX_AUTH_RETRIES) {
			throw new VGException(MAX_ATTEMPTS_REACHED_ERROR);
		}
		
		if (!Utility.isNetworkAvailable(ctx)) {
			throw new VGException(NETWORK_UNAVAILABLE_ERROR);
		}
		
		Response resp = new Response();
		HttpsURLConnection conn = null;
		try {
			URL url = getUrl(hostname, endpt);
			conn = (HttpsURLConnection) url.openConnection();
			
			processDefaultConfig(conn, ctx, hostname, requestAuthorizationHeader, method, contentType, timeoutInMilliseconds, data);
			
			// If a body was written, getOutputStream has already connected the connection, and
			// this call then has no effect.
			conn.connect();
			int responseCode = conn.getResponseCode();
			Log.i(TAG, "HTTP " + method + " response code: " + responseCode);
			Log.i(TAG, "HTTP " + method + " response msg: " + conn.getResponseMessage());
			
			String authenticateHeaderField = conn.getHeaderField(HEADER_AUTHENTICATION);
			Log.d(TAG, "authenticateHeaderField:" + authenticateHeaderField);
			// A 401 without the header skips the retry and returns the code and headers with no
			// body. If the scheme is neither Digest nor Basic, processChallenge returns null and
			// the retry goes out without credentials, so repeated 401s run attempt up to the limit
			// and throw.
			if (authenticateHeaderField!=null && responseCode==HttpURLConnection.HTTP_UNAUTHORIZED) {
				String requestAuthorizationHeaderToSet = processChallenge(url, method, authenticateHeaderField);
				// This runs inside the try, so the finally below disconnects this connection only
				// after the nested call has returned.
				return performUrlConnectionImpl(hostname, endpt, contentType, data, ctx, 
						requestAuthorizationHeaderToSet, attempt+1, timeoutInMilliseconds, method);
			}
			
			processRespondThreadIntelligenceCase(responseCode, endpt, ctx);
			
			setHeaderFields(resp, conn);
			
			resp.responseCode = responseCode;
			
			// getInputStream throws for 4xx and 5xx codes, so any such code other than 401 ends in
			// the catch as a VGException, after the timestamp step above has run.
			if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
				
				InputStream is = conn.getInputStream();
				
				if (is!=null) {
					
					// Exact match on the endpoint, while processDefaultConfig asks for gzip when
					// the URL path contains this text on a POST.
					if(endpt != null && endpt.equals("threat-intel/download-cfs")) {
						is = new GZIPInputStream(is);
					}
					
					
					resp.response = readFully(is);
					// Only closed on success; otherwise the disconnect in finally releases the
					// connection.
					is.close();
				}
				
			} 
			
		} catch (Exception ex) {
			throw new VGException(ex);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return resp;
	}

	/**
	 * When Config.globalSSLLookup is set, a host passes only if it is a key of that map and the
	 * session is not inspected; otherwise the platform default verifier decides.
	 */
	private static void setHostNameVerifier(HttpsURLConnection conn) {
		
		final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		    @Override
		    public boolean verify(String hostname, SSLSession session) {
		        if (Config.globalSSLLookup != null)
		        	return Config.globalSSLLookup.containsKey(hostname);
		        
		        return defaultHostnameVerifier.verify(hostname, session);
		    }
		};
		
		if (conn!=null) {
			conn.setHostnameVerifier(hostnameVerifier);
		} else {
			Log.w(TAG, "setHostNameVerifier: connection is null");
		}
	}
	
	/**
	 * Trust comes from StrictTrustManagerProvider for the host part of hostname, so hostname must
	 * be a full URL with scheme or new URL throws MalformedURLException. A PKCS12 client key is
	 * loaded only when both the certificate bytes and the password are present; otherwise
	 * keyManagers stays null.
	 */
	private static void setSSLSocketFactory(Context ctx, HttpsURLConnection conn, String hostname) 
			throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, 
			CertificateException, UnrecoverableKeyException {
		
        VosWrapper mVos = VosWrapper.getInstance(ctx);
        
        KeyManager[] keyManagers = null;
        
        URL hostUrl = new URL(hostname);
        TrustManager[] trustManagers = new TrustManager[] {StrictTrustManagerProvider.getStrictTrustManager(hostUrl.getHost())};

        KeyStore clientCert = KeyStore.getInstance("PKCS12");   
        
        byte[] mtlsCert = mVos.getMtlsCertificate();
        
        String mtlsPwd = mVos.getMtlsPassword();
        
        if(mtlsCert != null && mtlsPwd != null){
            ByteArrayInputStream certInputStream = new ByteArrayInputStream(mtlsCert);  
            clientCert.load(certInputStream, mtlsPwd.toCharArray());       
            
         	KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
         	keyManagerFactory.init(clientCert, mtlsPwd.toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
        }    
         
        
        SecureSSLSocketFactory socketFactory = new SecureSSLSocketFactory(keyManagers, trustManagers);
		
		if (conn!=null) {
			conn.setSSLSocketFactory(socketFactory);
		} else {
			Log.w(TAG, "setSSLSocketFactory: connection is null");
		}
	}
	
	/**
	 * Line breaks are dropped, so "a\nb" becomes "ab"; a result that is empty after trimming is
	 * returned as null.
	 */
	private static String streamToString(InputStream is) throws IOException {
		
		StringBuilder sb = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = rd.readLine()) != null) {
			sb.append(line);
		}
		String s = sb.toString().trim();
		return s.length() > 0 ? s : null;
	}
	
	/**
	 * Copies in 8192-byte chunks until read returns -1; the caller closes the input.
	 */
	private static byte[] readFully(InputStream input) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }
	
	private static String processChallenge(URL url, String method, String authenticateHeaderField) throws VGException {
		
		// Builds the Authorization header answering a Digest or Basic challenge
		String requestAuthorizationHeader = null;
		String uri = null;
		String  response = null;
		Log.d(TAG, "AuthenticateHeader: " + authenticateHeaderField);
		
		// The split regex cuts only at commas followed by an even number of quotes, so a comma
		// inside a quoted value such as qop="auth,auth-int" stays in its token.
		if(authenticateHeaderField.startsWith("Digest")) {
			
			String[] tokens = authenticateHeaderField.replaceFirst("Digest", "").split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
			
			HashMap<String,String> keyValue = new HashMap<>();
			for(String token: tokens) {
				String [] tmp = token.trim().split("=",2);
				Log.d(TAG, tmp[0] + ", " + tmp[1].substring(1, tmp[1].length()-1));
				// The value is cut at the first '=' and its first and last characters are dropped,
				// which removes the surrounding quotes.
				keyValue.put(tmp[0], tmp[1].substring(1, tmp[1].length()-1));
			}
			String qopOptions = keyValue.get("qop");
			// With several offered options, "auth" is picked when present, e.g. "auth,auth-int"
			// becomes "auth"; a single option is kept as sent.
			if (qopOptions != null && qopOptions.contains(",")) {
				for (String qopOption : qopOptions.split(",")) {
					if (qopOption.trim().equals("auth")) {
						keyValue.put("qop", "auth");
					}
				}
			}
			
			// getFile gives the path plus any query, and the same string is hashed into HA2 and
			// sent as uri.
			uri = url.getFile();
			

			byte[] ha1Bytes;
			byte[] ha2Bytes;
			byte[] responseBytes;
			String cnonce;
			
			MessageDigest md5Helper = createMessageDigest("MD5");	
			// HA1 is the hex MD5 of customerId:realm:hex(password); getBytes here uses the
			// platform default charset.
			ha1Bytes = md5Helper.digest((Config.customerId + ":" + keyValue.get("realm") + ":" + new String(Utility.encodeHex(Config.password))).getBytes());
			String ha1 = new String (Utility.encodeHex(ha1Bytes));
			md5Helper.reset();
			ha2Bytes = md5Helper.digest((method + ":" + uri).getBytes());
			String ha2 = new String(Utility.encodeHex(ha2Bytes));
			cnonce = createCnonce();	
			// response is MD5(HA1:nonce:nc:cnonce:qop:HA2), with nc fixed at "00000001" because
			// each challenge gets a freshly built header.
			responseBytes = md5Helper.digest((ha1 + ":" + keyValue.get("nonce") + ":" + String.format("%08d", 1)+ ":" + cnonce + ":" + keyValue.get("qop") + ":" + ha2).getBytes());
			response = new String (Utility.encodeHex(responseBytes));
			
			
			Log.w(TAG, "ha2: " + ha2);
			
			requestAuthorizationHeader = "Digest username=\""+ Config.customerId  + "\", " +
													"realm=\"" + keyValue.get("realm") + "\", " +
													"nonce=\"" + keyValue.get("nonce") + "\", " +
													"uri=\"" + uri + "\", " +
													"response=\"" + response + "\", " +
													"qop=\"" + keyValue.get("qop") + "\", " +
													"nc=" + String.format("%08d", 1) + ", " +
													"cnonce=\""+ cnonce + "\"";
			
			return requestAuthorizationHeader;
		} else if (authenticateHeaderField.startsWith("Basic")) {
		
			String user = ""+Config.customerId+"";
			
			String passwd = new String (Utility.encodeHex(Config.password));
			
			String userpasswd = user + ":" + passwd;
	
			// NO_WRAP keeps the Base64 text on one line, as a header value must be.
			String finalPasswd = Base64.encodeToString(userpasswd.getBytes(), Base64.NO_WRAP);
			
			requestAuthorizationHeader = "Basic ";
			
			requestAuthorizationHeader = requestAuthorizationHeader + finalPasswd;
			
			return requestAuthorizationHeader;
		}
		
		return null;
	}
	
	/**
	 * Any lookup failure is turned into UnsupportedDigestAlgorithmException with the algorithm
	 * name in its message.
	 */
	private static MessageDigest createMessageDigest(final String digAlg) throws UnsupportedDigestAlgorithmException {
		try {
			return MessageDigest.getInstance(digAlg);
		} catch (Exception e) {
			throw new UnsupportedDigestAlgorithmException("Unsupported algorithm in HTTP Digest authentication: "
							+ digAlg);
		}
	}
	
	/**
	 * The client nonce is the hex MD5 of the current time in milliseconds as decimal ASCII, so two
	 * calls within the same millisecond return the same value.
	 */
	private static String createCnonce() throws VGException {
		MessageDigest md5Helper = createMessageDigest("MD5");
		String cnonce = Long.toString(System.currentTimeMillis());
		cnonce = new String(Utility.encodeHex(md5Helper.digest(EncodingUtils.getAsciiBytes(cnonce))));
		return cnonce;
	}
	
	private static void setHeaderFields(Response response, HttpsURLConnection conn) {
		
		if (response!=null && conn!=null) {
			Map<String, List<String>> headers = conn.getHeaderFields();
			response.headers = headers;
		}
	}
	
	private static URL getUrl(String hostname, String endpt) throws MalformedURLException, VGException {
		
		if (hostname==null) {
			throw new VGException(URL_NULL);
		}
		
		URL url = null;
		if (endpt==null || endpt.trim().length()<=0) {
			// append nothing
			url = new URL(hostname);
		} else {
			url = new URL(hostname + endpt);
		}
		
		return url;
	}
	
	/**
	 * Covers API 16 and 17 only. A non-null requestAuthorizationHeader set later in
	 * processDefaultConfig replaces this value, since setRequestProperty overwrites an existing
	 * key.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setJellyBeanAuth(HttpsURLConnection httpConn) throws VGException {
		// On API 16 and 17 the Basic authorization header is set up front
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(httpConn != null) {

				String user = ""+Config.customerId+"";
				
				String passwd = new String (Utility.encodeHex(Config.password));
				
				String userpasswd = user + ":" + passwd;

				String finalPasswd = Base64.encodeToString(userpasswd.getBytes(), Base64.NO_WRAP);
				
				String requestAuthorizationHeader = "Basic ";
				
				requestAuthorizationHeader = requestAuthorizationHeader + finalPasswd;
				
				httpConn.setRequestProperty(HEADER_AUTHORIZATION, requestAuthorizationHeader);
			}
		}
	}
	
	/**
	 * Every request property is set before the body is written, because writing opens the
	 * connection and later property changes are then rejected. Content-Type always gets ";
	 * charset=UTF-8" appended, so a null contentType is sent as "null; charset=UTF-8".
	 */
	private static void processDefaultConfig(HttpsURLConnection conn, 
			Context ctx, 
			String hostname, 
			String requestAuthorizationHeader, 
			String method, 
			String contentType, 
			int timeoutInMilliseconds, 
			Object data) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException, VGException {
		
		setHostNameVerifier(conn);
		
		setSSLSocketFactory(ctx, conn, hostname);
		
		setJellyBeanAuth(conn);
		
		// set authorization header if any
		if (requestAuthorizationHeader!=null)
			conn.setRequestProperty(HEADER_AUTHORIZATION, requestAuthorizationHeader);
		
		Log.i(TAG, method + " url: "+conn.getURL());

		// Add Content-Type
		conn.setRequestProperty(HEADER_CONTENT_TYPE, contentType+"; charset=UTF-8");
		
		if(method.equals("POST") && (conn.getURL().getPath().contains("threat-intel/download-cfs"))) {
			Log.d(TAG, "threat-intel/download-cfs gzip,compress,deflate");
			conn.setRequestProperty("Accept-Encoding", "gzip,compress,deflate");
		}
		
		// One value serves both timeouts; 0 means wait indefinitely.
		conn.setReadTimeout(timeoutInMilliseconds);
		conn.setConnectTimeout(timeoutInMilliseconds);

			
		conn.setRequestMethod(method);
		conn.setDoInput(true);

		// For POST or PUT with data that is neither String nor byte[], output is enabled but
		// nothing is written.
		if (method.equals("POST") || method.equals("PUT")) {
			conn.setDoOutput(true);
			if (data instanceof String) {
				
				// The writer is flushed but not closed, unlike the byte[] branch, which closes its
				// stream.
				OutputStream os = conn.getOutputStream();
				
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, StandardCharsets.UTF_8));

				String tobeWrittenData = (String) data;
				writer.write(tobeWrittenData);
				writer.flush();
				 
				
			} else if (data instanceof byte[]) {
				
				byte[] tobeWrittenData = (byte[]) data;
				
				DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream ());
				dataOutputStream.write(tobeWrittenData, 0, tobeWrittenData.length);
				dataOutputStream.flush();
				dataOutputStream.close();
			}
		}

	}
	
	/**
	 * Any code other than 200, including other 2xx codes, counts as a failure for the two listed
	 * endpoints. The current time is stored only when the preference is empty, so an existing
	 * stored time is never replaced here.
	 */
	private static void processRespondThreadIntelligenceCase(int response, String endpt, Context ctx) {
		 if (response != HttpURLConnection.HTTP_OK) {
					if (endpt!=null && (endpt.equals("threat-intel/scan-heartbeat") || endpt.equals("threat-intel/send-threats-info"))) {
						SecurePreferences securePreferences = SecurePreferences.getInstance(ctx);
						String lastFailedTime = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
						Config.dbHandler.addLog(Config.troubleshootingId, "postDataSyncCheck get timer:" + lastFailedTime, true);
						long lastSuccessTimeLong = lastFailedTime == null ? -1 : Long.parseLong(lastFailedTime);
						if (lastSuccessTimeLong == -1) {
							long successTime = System.currentTimeMillis();
							Config.dbHandler.addLog(Config.troubleshootingId, "synchronise Post v-os: server failed postDataSyncCheck set the timer:" + successTime + " at endpt:" + endpt, true);
							securePreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag", String.valueOf(successTime));
						}
					}
		 	}
	}
	
}
