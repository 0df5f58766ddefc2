/*
 * Drains queued HTTP requests from the shared database on a background job, posting each one to
 * the tracking web service and deleting it once the matching response callback fires. enqueueWork
 * schedules the job only while the static isRunning flag is false. onHandleWork sets that flag and
 * loops, fetching the oldest request and handing it to processWebServiceCall, which dispatches on
 * the stored URL to one of three post methods. A failure increments mAttemptCount and the same
 * request is retried. Once the count passes maxRetriesTime, the current time is saved in secure
 * preferences, and later runs return at once until two minutes have passed.
 */
package com.caldefen.android.internal.vguard.cache;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.VKJobIntentService;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.vguard.BuildConfig;
import com.caldefen.android.vguard.VGException;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * Background executor that processes the http requests stored in the database.
 */

public class ProcessHttpRequestIntentService extends VKJobIntentService {

    /**
     * Changed from outside through setShouldContinue. The loop in onHandleWork checks it before
     * every attempt and stops when it is false, without saving a disable time.
     */
    public static volatile boolean shouldContinue = true;
    /**
     * Set true once onHandleWork passes the pause check and false when the run ends. enqueueWork
     * reads it to skip scheduling another run while this one is in progress.
     */
    public static volatile boolean isRunning = false;
    /**
     * Number of retries allowed after the first failure. With the default of 2, a request is tried
     * three times (counter 0, 1, 2) before the counter reaches 3 and the run stops.
     */
    private static int maxRetriesTime = 2;
    private static final String SP_KEY_DISABLED_REQ_TIME ="key_dis_req_time";
    /**
     * 120000 ms, the two-minute pause after retries are exhausted, measured from the timestamp
     * saved by saveDisableTime.
     */
    private static final int REQ_DISABLED_TIME_PERIOD = 2 * 60 * 1000;
    private static final int JOB_ID = 1000;
    private SecurePreferences mSecurePrefs;
    private static final String CLASS_NAME = "ProcessHttpRequestIntentService";


    /**
     * Consecutive failures in this run. onHandleWork resets it to 0 at the start, and
     * processWebServiceCall resets it after any call that does not throw.
     */
    private volatile int mAttemptCount;
    public ProcessHttpRequestIntentService() {
        super();
    }

    /**
     * Synchronized on the class so that concurrent callers read isRunning one at a time before
     * enqueueing with the fixed JOB_ID.
     */
    public synchronized static void enqueueWork(final Context context) {
        if (!ProcessHttpRequestIntentService.isRunning) {
            Config.dbHandler.addLog(null, "service is not running, add to queue...",false);
            enqueueWork(context, ProcessHttpRequestIntentService.class, JOB_ID, new Intent(context, ProcessHttpRequestIntentService.class));
        } else {
            Config.dbHandler.addLog(null, "service is running, skip it...",false);
        }
    }

    public static void setShouldContinue(boolean mShouldContinue) {
        shouldContinue = mShouldContinue;
    }

    /**
     * Runs on the job's worker thread. While a saved disable time is younger than two minutes, it
     * returns before isRunning is touched, so the flag stays false and later enqueueWork calls
     * keep scheduling runs that also return early.
     */
    @Override
    protected void onHandleWork(final Intent intent) {

        mSecurePrefs = SecurePreferences.getInstance(getApplicationContext());
        final long disabledTimeStamp = getDisableTime();
        if (isDisableTimeExpired(disabledTimeStamp) == false) {
            Log.i(CLASS_NAME, "Disabled time period still in process..");
            return;
        }

        // Reset the counters every time service is recreated
        mAttemptCount = 0;
        isRunning = true;
        final DatabaseHandler requestsDB = Config.dbHandler;
        // A null handler ends the run with the flag cleared again, so that enqueueWork can
        // schedule a later run.
        if (requestsDB == null) {
            isRunning = false;
            return;
        }
        // Holds the counter as it was before the last call. If that call failed, mAttemptCount is
        // now larger and nonzero, so the fetch below is skipped and the same job is sent again.
        int saveAttemptCount = 0;
        HttpRequest job = null;

        while (mAttemptCount <= maxRetriesTime) {

            if (!ProcessHttpRequestIntentService.shouldContinue ||
                    !Utility.isNetworkAvailable(Config.appCtx)) {
                Config.dbHandler.addLog(null, "Network unavailable or V-OS has stopped, postpone processing requests...",false);
                break;
            }

            Log.i(CLASS_NAME, "Network available, processing requests...");

            // Only update the request job when it's either first time entering, or retrying, else it has the
            // same job
            if (saveAttemptCount == mAttemptCount || mAttemptCount == 0) {
                // Fetches on the first pass and after a success, when the counter is unchanged or
                // has been reset to 0. Example with maxRetriesTime 2: fail, fail, then succeed
                // leaves the counter at 2 before the success; processWebServiceCall then resets it
                // to 0, and the next oldest request is read.
                final List<Object> data = requestsDB.getOldRequest();
                // getOldRequest returns a pair: index 1 holds an error message, and index 0 holds
                // the request, or null when nothing is stored.
                if (data.get(1) != null) {
                    Config.dbHandler.addLog(null, "Can not fetch data " + (String) data.get(1),false);
                    // A read error counts as a failed attempt. saveAttemptCount is set equal to
                    // the counter so that the next pass reads again instead of reusing the
                    // previous job.
                    ++mAttemptCount;
                    saveAttemptCount = mAttemptCount;
                    continue;
                }
                if (data.get(0) == null) {
                    Config.dbHandler.addLog(null, "request DB is empty, quiting.. ",false);
                    // An empty queue leaves the counter within the limit, so no disable time is
                    // saved.
                    break;
                }
                job = (HttpRequest) data.get(0);
                Log.d(CLASS_NAME, "fetch new job ID: " + job.getId());
            }

            Log.d(CLASS_NAME, "request mAttemptCount: " + mAttemptCount);

            saveAttemptCount = mAttemptCount;
            processWebServiceCall(job, requestsDB);
        }
        // True only when the loop ran out of attempts, not when the queue emptied or the network
        // dropped. From then on, onHandleWork returns early for two minutes.
        if (mAttemptCount > maxRetriesTime) {
            Log.d(CLASS_NAME, "request mAttemptCount reach max " + maxRetriesTime);
            saveDisableTime();
        }
        ProcessHttpRequestIntentService.isRunning = false;
    }

    /**
     * Any exception thrown by the post methods is caught here and counted as one failed attempt. A
     * normal return, whether the job was sent or deleted as unknown, resets the counter.
     */
    private void processWebServiceCall(HttpRequest job, DatabaseHandler requestsDB) {
        Log.d(CLASS_NAME, job.getUrl() + ", " + job.getBody());
        Log.d(CLASS_NAME, "request ID:" + job.getId());

        try {

            // Delete request that has no body
            if (TextUtils.isEmpty(job.getBody())) {
                // Returns before the counter reset below, so mAttemptCount keeps its value. The
                // loop still fetches the next request because saveAttemptCount equals it.
                Config.dbHandler.addLog(null, "request body is empty, deleted it.",false);
                requestsDB.deleteRequest(job);
                return;
            }

            VTrackWebService webServiceHandle = new VTrackWebService();

            // Only these three URL strings are sent. Any other value is deleted rather than
            // retried.
            switch (job.getUrl()) {
                case "activationandthreats?_type=json":
                    postActivationThreatReportSynchronous(webServiceHandle, job, requestsDB);
                    break;
                case "application?_type=json":
                    postApplicationSynchronous(webServiceHandle, job, requestsDB);
                    break;
                case "stacktrace":
                    postStacktraceSynchronous(webServiceHandle, job, requestsDB);
                    break;
                default:
                    // Remove any messages that does not comply any of the case
                    Log.e(CLASS_NAME, "Removing requests job that doesn't match, or is empty");
                    requestsDB.deleteRequest(job);
                    break;
            }

            // Reset to zero  if success
            if (mAttemptCount > 0) {
                mAttemptCount = 0;
                Log.i(CLASS_NAME, "Resetting failed attempts counter..");
            }
        } catch (Exception e) {

            // Otherwise increase the errorCount before trying again
            ++mAttemptCount;
            Log.d(CLASS_NAME, "ProcessHttpRequestIntentService" + "onHandleWork parrent failed with exception:" + e.getMessage() + " mAttemptCount:" + mAttemptCount);
        }
    }

    /**
     * Returns 0 when preferences are not loaded, the key is absent or empty, or the stored value
     * does not parse as a long. isDisableTimeExpired treats 0 as no pause in effect.
     */
    private long getDisableTime() {
        long disabledTimeStamp = 0;
        String timeVal = null;
        try {
            if(mSecurePrefs != null) {
                timeVal = mSecurePrefs.get(SP_KEY_DISABLED_REQ_TIME);
            }
            if (timeVal != null && timeVal.length() > 0) {
                disabledTimeStamp = Long.valueOf(timeVal);
            }
        } catch (Exception e) {
            if(BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return disabledTimeStamp;
    }

    /**
     * Stores the current time in milliseconds as a decimal string. If the preference write throws,
     * the pause is not recorded and the next run proceeds normally.
     */
    private void saveDisableTime() {
        try {
            mSecurePrefs.put(SP_KEY_DISABLED_REQ_TIME, "" + System.currentTimeMillis());
            Log.i(CLASS_NAME, "Unsuccessful attempts reached max allowed..");
        } catch (Exception e) {
            if(BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A zero timestamp means no pause. Otherwise, with a value saved at time T, a check at T+90000
     * returns false, while a check at T+120000 returns true and removes the key so that later runs
     * skip the comparison.
     */
    private boolean isDisableTimeExpired(long disabledTimeStamp) {

        if (disabledTimeStamp > 0) {
            long currentTimeStamp = System.currentTimeMillis();
            if (currentTimeStamp - disabledTimeStamp >= REQ_DISABLED_TIME_PERIOD) {
                Log.i(CLASS_NAME, "Disabled time period has expired..");
                try {
                    mSecurePrefs.remove(SP_KEY_DISABLED_REQ_TIME);
                } catch (Exception e) {
                    if(BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The job is deleted only inside onThreatReportResponse; the other callbacks only log. Errors
     * are written to both logs and rethrown so that processWebServiceCall counts the failure.
     */
    private void postActivationThreatReportSynchronous(VTrackWebService webServiceHandle, final HttpRequest job, final DatabaseHandler requestsDB) throws IOException, VGException {
        try {
            Log.i(CLASS_NAME, "Unsuccessful attempts has reached max allowed. exiting.." + (mAttemptCount - 1));
            webServiceHandle.postActivationThreatReportSynchronous(job.getBody(), new VTrackResponseHandler() {
                @Override
                public void onProfileResponse(String result) {
                    Log.d(CLASS_NAME, "onProfileResponse");
                }

                @Override
                public void onApplicationResponse(String result) {
                    Log.d(CLASS_NAME, "onApplicationResponse");
                }

                @Override
                public void onStacktraceResponse(String result) {
                    Log.d(CLASS_NAME, "onStacktraceResponse");
                }

                @Override
                public void onFirmwareResponse(String result) {
                    Log.d(CLASS_NAME, "onFirmwareResponse");

                }

                @Override
                public void onSignatureResponse(String result) throws VGException {
                    Log.d(CLASS_NAME, "onSignatureResponse");
                }

                @Override
                public void onThreatReportResponse(String result) {
                    Log.d(CLASS_NAME, "onThreatReportResponse");

                    // Delete the request
                    requestsDB.deleteRequest(job);
                }

            }, getApplicationContext());
        } catch (VGException | IOException e) {
            Config.dbHandler.addLog(Config.troubleshootingId, "Post report activation Threat in backround error: " + e.getMessage(), false);
            VGLogManager.addErrorLog(  VGLogManager.LOG_TAG_NETWORK,CLASS_NAME, "Post report activation Threat in backround error: " + e.getMessage(), false);
            throw e;
        }
    }

    /**
     * Follows the same pattern as the activation report, with deletion tied to
     * onApplicationResponse.
     */
    private void postApplicationSynchronous(VTrackWebService webServiceHandle, final HttpRequest job, final DatabaseHandler requestsDB) throws IOException, VGException {
        try {
            webServiceHandle.postApplicationSynchronous(job.getBody(), new VTrackResponseHandler() {
                @Override
                public void onProfileResponse(String result) {
                    Log.d(CLASS_NAME, "onProfileResponse");
                }

                @Override
                public void onApplicationResponse(String result) {
                    Log.d(CLASS_NAME, "onApplicationResponse");

                    // Delete the request
                    requestsDB.deleteRequest(job);
                }

                @Override
                public void onStacktraceResponse(String result) {
                    Log.d(CLASS_NAME, "onStacktraceResponse");
                }

                @Override
                public void onFirmwareResponse(String result) {
                    Log.d(CLASS_NAME, "onFirmwareResponse");

                }

                @Override
                public void onSignatureResponse(String result) {
                    Log.d(CLASS_NAME, "onSignatureResponse");
                }

                @Override
                public void onThreatReportResponse(String result) {
                    Log.d(CLASS_NAME, "onThreatReportResponse");
                }

            }, getApplicationContext());
        } catch (VGException | IOException e) {
            Config.dbHandler.addLog(Config.troubleshootingId, "Post Applicationt in backround error: " + e.getMessage(), false);
            VGLogManager.addErrorLog(VGLogManager.LOG_TAG_NETWORK,CLASS_NAME, "Post Applicationt in backround error: " + e.getMessage(), false);
            throw e;
        }
    }

    /**
     * Deletes the job in onStacktraceResponse. Only VGException is logged here. An IOException
     * passes to processWebServiceCall without these log entries, where it is still counted as a
     * failure.
     */
    private void postStacktraceSynchronous(VTrackWebService webServiceHandle, final HttpRequest job, final DatabaseHandler requestsDB) throws IOException, VGException {
        try {
            webServiceHandle.postStacktraceSynchronous(job.getBody(), new VTrackResponseHandler() {
                @Override
                public void onProfileResponse(String result) {
                    Log.d(CLASS_NAME, "onProfileResponse");
                }

                @Override
                public void onApplicationResponse(String result) {
                    Log.d(CLASS_NAME, "onApplicationResponse");
                }

                @Override
                public void onStacktraceResponse(String result) {
                    Log.d(CLASS_NAME, "onStacktraceResponse");

                    // Delete the request
                    requestsDB.deleteRequest(job);
                }

                @Override
                public void onFirmwareResponse(String result) {
                    Log.d(CLASS_NAME, "onFirmwareResponse");

                }

                @Override
                public void onSignatureResponse(String result) {
                    Log.d(CLASS_NAME, "onSignatureResponse");
                }

                @Override
                public void onThreatReportResponse(String result) {
                    Log.d(CLASS_NAME, "onThreatReportResponse");
                }

            }, getApplicationContext());
        } catch (VGException e) {
            Config.dbHandler.addLog(Config.troubleshootingId, "Post stack-trace in background error: " + e.getMessage(), false);
            VGLogManager.addErrorLog(VGLogManager.LOG_TAG_NETWORK,CLASS_NAME, "Post stack-trace in background error: " + e.getMessage(), false);
            throw e;
        }
    }

    /**
     * A negative value falls back to 2. A value of 0 allows a single attempt, because one failure
     * makes the counter 1, which exceeds the limit.
     */
    public static void setMaximumNetworkRetryTime(int retryTime) {
        if (retryTime < 0) {
            maxRetriesTime = 2;
        } else {
            maxRetriesTime = retryTime;
        }
        Config.dbHandler.addLog(Config.troubleshootingId, "setMaximumNetworkRetryTime for " + CLASS_NAME + ": " + maxRetriesTime, false);
    }
}
