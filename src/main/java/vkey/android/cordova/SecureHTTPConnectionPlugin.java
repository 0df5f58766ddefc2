/*
 * Runs GET and POST requests through SecureHttpUrlConnection for a Cordova plugin and reports the
 * outcome to a CallbackContext. execute checks the string arguments by position, then hands the
 * request to the Cordova thread pool, where handleRespone turns the result into JSON. One shared
 * instance holds the owning CordovaPlugin, which supplies the thread pool and the application
 * context. A failed check sends an error code string and returns false, while an accepted request
 * returns true before the network call completes.
 */
package vkey.android.cordova;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.vguard.VGException;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureHTTPConnectionPlugin
{
	private static final String TAG = SecureHTTPConnectionPlugin.class.getName();

	private static final String ACT_MTLS_GET = "act_mtls_get";
	private static final String ACT_MTLS_POST = "act_mtls_post";
	private static final String RET_CODE_SUCCESS = "1";
	private static final String CODE_VOS_NOT_STARTED = "-1000";
	private static final String CODE_INVALID_PARAMS = "-1001";
	/**
	 * Shared instance; getInstance replaces it when it is absent or when its plugin reference is
	 * null.
	 */
	private static SecureHTTPConnectionPlugin sInstance;
	private CordovaPlugin mPlugin;
	
	private interface secureHTTP
	{
		void exec();
	}

	/**
	 * Once an instance with a non-null plugin exists, a plugin passed on a later call is ignored
	 * and the first one is kept.
	 */
	public static SecureHTTPConnectionPlugin getInstance(CordovaPlugin plugin)
	{
		if (sInstance == null || sInstance.mPlugin == null)
			sInstance = new SecureHTTPConnectionPlugin(plugin);
		return sInstance;
	}

	private SecureHTTPConnectionPlugin(CordovaPlugin plugin)
	{
		this.mPlugin = plugin;
	}

	public boolean execute(String action, final List<String> args,
			final CallbackContext callbackContext)
	{
		// An empty argument list fails before the action is checked, so even an unknown action
		// reports CODE_INVALID_PARAMS here.
		if(args.size() == 0){
			callbackContext.error(CODE_INVALID_PARAMS);
			return false;
		}
		// GET expects url and dst, a third value passed through unchecked, and a port at index 3;
		// a port that is missing, empty, "null" or not an integer rejects the call.
		if (action.equals(ACT_MTLS_GET))
		{
			if (!checkVosStatus(callbackContext))
				callbackContext.error(CODE_VOS_NOT_STARTED);

			// url
			if (checkStringNull(getArgAtIndex(args, 0), callbackContext))
				return false;
			// dst
			if (checkStringNull(getArgAtIndex(args, 1), callbackContext))
				return false;
			// port
			if (checkIntegerNull(getArgAtIndex(args, 3), callbackContext))
				return false;
			
			// The request runs off the calling thread: execute returns true at once and the
			// callback is completed later from the pool thread.
			threadHelper(new secureHTTP()
			{
				@Override
				public void exec()
				{
					Context ctx = mPlugin.cordova.getActivity().getApplicationContext();
					Response result;
					try
					{
						// Index 2 may be null if it was the text "null"; the port already passed
						// the parse check, so parseInt here does not throw for it.
						result = SecureHttpUrlConnection.get_urlconnection(
								getArgAtIndex(args,0), getArgAtIndex(args,1), ctx,
								getArgAtIndex(args,2), Integer.parseInt(getArgAtIndex(args,3)));
						handleRespone(result, callbackContext);
					}
					catch (VGException e)
					{
						e.printStackTrace();
						callbackContext.error(e.getMessage());
					}
				}
			});
		}
		else if (action.equals(ACT_MTLS_POST))
		{
			// POST expects url, data, dst, mime, an unchecked value at index 4 and a port at index
			// 5.
			if (!checkVosStatus(callbackContext))
				callbackContext.error(CODE_VOS_NOT_STARTED);
			
			// url
			if (checkStringNull(getArgAtIndex(args, 0), callbackContext))
				return false;
			// Data
			if (checkStringNull(getArgAtIndex(args, 1), callbackContext))
				return false;
			// dst
			if (checkStringNull(getArgAtIndex(args, 2), callbackContext))
				return false;
			// mime
			if (checkStringNull(getArgAtIndex(args, 3), callbackContext))
				return false;
			// port
			if (checkIntegerNull(getArgAtIndex(args, 5), callbackContext))
				return false;

			threadHelper(new secureHTTP()
			{
				@Override
				public void exec()
				{
					Context ctx = mPlugin.cordova.getActivity().getApplicationContext();
					Response result;
					try
					{
						result = SecureHttpUrlConnection.post_urlconnection(
								getArgAtIndex(args, 0),
								getArgAtIndex(args, 1),
								getArgAtIndex(args, 2),
								getArgAtIndex(args, 3), ctx,
								getArgAtIndex(args, 4),
								Integer.parseInt(getArgAtIndex(args, 5)));
						handleRespone(result, callbackContext);
					}
					catch (VGException e)
					{
						e.printStackTrace();
						callbackContext.error(e.getMessage());
					}
				}
			});
		}
		else
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Wraps the task in a Runnable for the Cordova thread pool; any exception that exec does not
	 * catch is only logged, so the callback gets no result.
	 */
	private void threadHelper(final secureHTTP task)
	{
		this.mPlugin.cordova.getThreadPool().execute(
				new Runnable()
				{
					public void run()
					{
						try
						{
							task.exec();
						}
						catch (Exception e)
						{
							Log.d("SecureHTTP", e.getMessage());
						}
					}
				}
				);
	}
	
	/**
	 * A 2xx response succeeds with a JSON object holding the code, the body parsed as JSON and the
	 * headers map; a code of 400 or more sends the number as the error; a null result or any other
	 * code sends nothing.
	 */
	private void handleRespone(Response result, CallbackContext callbackContext)
	{
		if (result != null)
		{
			int responseCode = result.responseCode;
			Log.d("SecureHTTP", "return code" + responseCode);
			Map<String, List<String>> headers = result.headers;
			
			if(responseCode >= 200 && responseCode < 300){
				try
				{
					callbackContext.success(new JSONObject().put("responseCode", result.responseCode).put("response", byteToJSonObject(result.response)).put("header", headers));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}else if(responseCode >= 400){
				callbackContext.error(responseCode);
			}
				
		}
	}
	
	/**
	 * Decodes the bytes with the platform default charset and parses them as a single JSON object;
	 * a body that is not a JSON object, such as an array or plain text, yields null.
	 */
	private JSONObject byteToJSonObject(byte[] response){
		if(response != null){
			try
			{
				return new JSONObject(new String(response));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * Turns the literal text "null" into null and returns an empty string for an index past the
	 * end, so both cases fail the later TextUtils.isEmpty check.
	 */
	private static String getArgAtIndex(List<String> args, int index)
	{
		String value = "";
		try
		{
			value = args.get(index);
			value = value.equals("null") ? null : value;
		}
		catch (IndexOutOfBoundsException ioe)
		{
			ioe.printStackTrace();
		}
		return value;
	}

	private boolean checkStringNull(String value,
			CallbackContext callbackContext)
	{
		if (TextUtils.isEmpty(value))
		{
			callbackContext.error(CODE_INVALID_PARAMS);
			return true;
		}

		return false;
	}

	/**
	 * A value passes only when it is non-empty and parses as an int: "443" passes, while "",
	 * "null" or "44a" each send CODE_INVALID_PARAMS.
	 */
	private boolean checkIntegerNull(String value,
			CallbackContext callbackContext)
	{
		if (checkStringNull(value, callbackContext))
			return true;

		try
		{
			Integer.parseInt(value);
		}
		catch (Exception e)
		{
			callbackContext.error(CODE_INVALID_PARAMS);
			return true;
		}

		return false;
	}

	private boolean checkVosStatus(CallbackContext callbackContext)
	{
		return true;
	}
}
