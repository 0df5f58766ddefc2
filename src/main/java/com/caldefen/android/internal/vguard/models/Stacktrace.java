/*
 * Builds a JSON crash report for a throwable. getCause walks to the deepest cause in the chain,
 * and getStacktraceAsString renders that cause's trace as text. The trace is stored with an OS
 * code, the OS release, the device model and a local timestamp, all nested under one "stacktrace"
 * key. A JSONException makes the method return null.
 */
package com.caldefen.android.internal.vguard.models;

import android.os.Build;
import android.text.format.Time;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class Stacktrace extends JSONObject {
	public static final String STACKTRACE = "stacktrace";

	public static final String OS = "os";

	public static final String OS_VER = "osVer";

	public static final String DEVICE_MODEL = "deviceModel";

	public static final String DEVICE_TIMESTAMP = "deviceTimestamp";

	public static final String STACKTRACE_INNER = "stackTrace";

	private static final String TAG = "Stacktrace";

	public static JSONObject createStacktrace(final Throwable e) {

		try {

			JSONObject stacktrace = new JSONObject();

			// Only the root cause is reported. If e wraps an IOException that wraps a
			// NullPointerException, only the NullPointerException's trace is printed.
			Throwable cause = getCause(e);

			final String deviceModel = Utility.getDeviceModel();

			final Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			// The current local time as epoch milliseconds, stored as a long under
			// deviceTimestamp.
			final long time = now.toMillis(false);

			stacktrace.put(OS, Integer.toString(Config.ANDROID));

			stacktrace.put(OS_VER, Build.VERSION.RELEASE);

			stacktrace.put(DEVICE_MODEL, deviceModel);
			stacktrace.put(DEVICE_TIMESTAMP, time);

			String stacktraceStr = getStacktraceAsString(cause);

			// Caps the text at 1000 characters, so a 2500-character trace keeps only its first
			// 1000 and loses its trailing frames.
			if (stacktraceStr.length() > 1000) {
				stacktraceStr = stacktraceStr.substring(0, 1000);
			}

			stacktrace.put(STACKTRACE_INNER, stacktraceStr);

			JSONObject container = new JSONObject();
			container.put(STACKTRACE, stacktrace);

			return container;
		} catch (JSONException jsonEx) {
			Log.e(TAG, "Stacktrace", jsonEx);
		}

		// Reached only when a put throws JSONException, so callers must handle a null report.
		return null;
	}

	/**
	 * Prints the full trace through a PrintWriter into an in-memory StringWriter. e must be
	 * non-null.
	 */
	private static String getStacktraceAsString(final Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		e.printStackTrace(pw);

		return sw.toString();
	}

	private static Throwable getCause(final Throwable e) {

		Throwable result = e;

		Throwable cause;

		// Follows getCause until it returns null. The result != cause check stops at a throwable
		// that reports itself as its own cause.
		while ((cause = result.getCause()) != null && result != cause) {
			result = cause;
		}

		return result;
	}
}
