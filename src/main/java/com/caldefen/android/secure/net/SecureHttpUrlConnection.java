/*
 * Exposes one static entry point per HTTP method (GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE),
 * each forwarding to SecureHttpUrlConnectionImpl.performUrlConnectionImpl with the method name as
 * its final argument. Most methods come in pairs: the short form supplies the default timeout and
 * the long form passes one chosen by the caller. Methods without a body send an empty protocol
 * prefix and null data. Every forwarding call turns an OutOfMemoryError into an entry in
 * Config.dbHandler under Config.troubleshootingId, then throws VGException with code "20080";
 * other exceptions pass through unchanged.
 */
package com.caldefen.android.secure.net;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vguard.VGException;

/**
 * Wrapper class for HTTP
 *
 */

public class SecureHttpUrlConnection {
	
	/**
	 * The value is in milliseconds, so 15000 is 15 seconds. Every overload that takes no explicit
	 * timeout uses it.
	 */
	static final private int DEFAULT_CONNECTION_TIMEOUT = 15000;
	
	/**
	 * The short GET form delegates to the timed overload instead of the implementation, which
	 * keeps the OutOfMemoryError handling in one place.
	 */
	public static Response get_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader) throws
			VGException {
		return get_urlconnection(hostname, domainPath, ctx, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	/**
	 * The timeout is handed on unchanged, so how zero or negative values are treated is up to the
	 * implementation.
	 */
	public static Response get_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader,
											 final int timeoutInMilliseconds) throws VGException {

		try {
			// GET carries no body, hence the empty prefix and null data. Every method in this
			// class passes the same 0 as the seventh argument.
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, "", null, ctx, requestAuthorizationHeader, 0, timeoutInMilliseconds,
					"GET");
		}
		catch (OutOfMemoryError e) {
			// The label and the message are joined with no separator. For example, a message
			// "Failed to allocate" is logged as "get_urlconnectionFailed to allocate", and a null
			// message is logged as "get_urlconnectionnull".
			Config.dbHandler.addLog(Config.troubleshootingId, "get_urlconnection" + e.getMessage(), false);
			// The caught error is not chained into the exception, so callers see only the code
			// "20080"; the log entry above is the only record of its message.
			throw new VGException("20080");
		}	

	}
	
	/**
	 * Short POST form that applies the default timeout and passes protocolPrefix and data through
	 * untouched.
	 */
	public static Response post_urlconnection(final String hostname, final String domainPath, final String protocolPrefix, final String data,
			final Context ctx, final String requestAuthorizationHeader) throws VGException {
		return post_urlconnection(hostname, domainPath, protocolPrefix, data, ctx, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	public static Response post_urlconnection(final String hostname, final String domainPath, final String protocolPrefix, final String data,
			final Context ctx, final String requestAuthorizationHeader, final int timeoutInMilliseconds) throws VGException {

		try {
			// POST is the first verb here that forwards the caller's protocolPrefix and data
			// instead of an empty prefix and null.
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, protocolPrefix, data, ctx, requestAuthorizationHeader, 0,
					timeoutInMilliseconds, "POST");
		}
		catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId, "post_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}
	}

	/**
	 * Method specification for TI client
	 */
	public static Response postUrlConnectionForTI(final String hostname, final String domainPath, final String protocolPrefix, final String data,
			final Context ctx, final String requestAuthorizationHeader) throws	VGException {

		// This makes the same call as the short post_urlconnection but has no timeout overload. It
		// also logs under the label "post_urlconnection", so entries from the two methods cannot
		// be told apart in the log.
		try {
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, protocolPrefix, data, ctx, requestAuthorizationHeader, 0,
					DEFAULT_CONNECTION_TIMEOUT, "POST");
		}
		catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId, "post_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}	
	}

	/**
	 * DELETE, HEAD, OPTIONS and TRACE below follow the GET pattern: no body, an empty prefix and
	 * null data, with only the verb string differing.
	 */
	public static Response delete_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader)
			throws VGException {
		return delete_urlconnection(hostname, domainPath, ctx, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	public static Response delete_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader,
												final int timeoutInMilliseconds) throws VGException {

		try {
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, "", null, ctx, requestAuthorizationHeader, 0, timeoutInMilliseconds,
					"DELETE");
		}
		catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId, "delete_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}
	}

	public static Response head_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader)
			throws VGException {
		return head_urlconnection(hostname, domainPath, ctx, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	public static Response head_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader,
											  final int timeoutInMilliseconds) throws VGException {

		try {
			// HEAD still passes the authorization header, as all the bodyless verbs do.
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, "", null, ctx, requestAuthorizationHeader, 0, timeoutInMilliseconds,
					"HEAD");
		}
		catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId, "head_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}
	}

	public static Response options_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader)
			throws VGException {
		return options_urlconnection(hostname, domainPath, ctx, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	public static Response options_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader,
												final int timeoutInMilliseconds) throws VGException {

		try {
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, "", null, ctx, requestAuthorizationHeader, 0, timeoutInMilliseconds,
					"OPTIONS");
		}
		catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId, "options_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}
	}

	/**
	 * PUT has four overloads, with String and byte[] bodies, each with and without a timeout. The
	 * compiler picks one by the static type of data, so passing a literal null as data would be
	 * ambiguous and needs a cast.
	 */
	public static Response put_urlconnection(final String hostname, final String domainPath, final String protocolPrefix, final String data, Context context,
			final String requestAuthorizationHeader) throws VGException {
		return put_urlconnection(hostname, domainPath, protocolPrefix, data, context, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	public static Response put_urlconnection(final String hostname, final String domainPath, final String protocolPrefix, final String data, Context context,
			final String requestAuthorizationHeader, final int timeoutInMilliseconds) throws VGException {

		try {
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, protocolPrefix, data, context, requestAuthorizationHeader, 0,
					timeoutInMilliseconds, "PUT");
		}
		catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId, "put_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}
	}

	public static Response put_urlconnection(final String hostname, final String domainPath, final String protocolPrefix, final byte[] data, Context context,
			final String requestAuthorizationHeader) throws VGException {
		return put_urlconnection(hostname, domainPath, protocolPrefix, data, context, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	/**
	 * PUT variant that sends the request body as raw bytes.
	 */
	public static Response put_urlconnection(final String hostname, final String domainPath, final String protocolPrefix, final byte[] data, Context context,
			final String requestAuthorizationHeader, final int timeoutInMilliseconds) throws VGException {

		// Identical to the String PUT except that the bytes go to performUrlConnectionImpl as they
		// are, in the same argument position the String variant uses for its text.
		try {
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, protocolPrefix, data, context, requestAuthorizationHeader, 0,
					timeoutInMilliseconds, "PUT");
		}
		catch (OutOfMemoryError e) {
			// Uses the same log label as the String PUT, so the log does not show which body type
			// failed.
			Config.dbHandler.addLog(Config.troubleshootingId, "put_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}
	}

	public static Response trace_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader)
			throws VGException {
		return trace_urlconnection(hostname, domainPath, ctx, requestAuthorizationHeader, DEFAULT_CONNECTION_TIMEOUT);
	}

	public static Response trace_urlconnection(final String hostname, final String domainPath, final Context ctx, final String requestAuthorizationHeader,
			final int timeoutInMilliseconds) throws VGException {

		try {
			// TRACE sends no body, so it passes an empty prefix and null data, like GET.
			return SecureHttpUrlConnectionImpl.performUrlConnectionImpl(hostname, domainPath, "", null, ctx, requestAuthorizationHeader, 0, timeoutInMilliseconds,
					"TRACE");
		}
		catch (OutOfMemoryError e) {
			Config.dbHandler.addLog(Config.troubleshootingId, "trace_urlconnection" + e.getMessage(), false);
			throw new VGException("20080");
		}
	}	
}
