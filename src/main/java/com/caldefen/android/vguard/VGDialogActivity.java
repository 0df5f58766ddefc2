/*
 * Shows a threat-response dialog built in code from intent extras: a title, a message, the button
 * text, a mode that decides what the button does, and an actual mode that decides whether the app
 * quits on its own. A button press, or a 5-second timer for actual modes 2 and 3, broadcasts a
 * dialog-reset callback and usually the mode on PROFILE_THREAT_RESPONSE. Quitting then broadcasts
 * Finish, cancels scheduled jobs and finishes the task's activities. Neither the back key nor an
 * outside touch closes the dialog.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldefen.android.internal.vguard.util.Config;

import java.util.TimerTask;

public class VGDialogActivity extends Activity implements View.OnClickListener {

    public static final String BUTTON_TEXT = "mButtonText";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String MODE = "mode";
    public static final String ACTUAL_MODE = "actualMode";
    /**
     * Action broadcast when the dialog is answered; its autoQuit extra tells whether the timer
     * closed it.
     */
    public static final String ACTION_CALLBACK_VGDIALOG = "action_callback_vgdialog";

    /**
     * Created only for actual modes 2 and 3. It is cancelled on a click and in onDestroy, so a
     * dialog that has already closed does not quit the app later.
     */
    private java.util.Timer quitTimer;

    private String title = "";
    private String message = "";
    private String mButtonText = "";
    /**
     * mode selects the button behaviour and actualMode only the auto quit. Both stay 0 when there
     * are no extras, so there is no auto quit, and a click sends only the reset broadcast.
     */
    private int mode;
    private int actualMode;

    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            title = bundle.getString(TITLE);
            message = bundle.getString(MESSAGE);
            mButtonText = bundle.getString(BUTTON_TEXT);
            mode = bundle.getInt(MODE);
            actualMode = bundle.getInt(ACTUAL_MODE);
        }

        Log.d(TAG, "title: " + title);
        Log.d(TAG, "message: " + message);
        Log.d(TAG, "mButtonText: " + mButtonText);
        Log.d(TAG, "Mode: " + mode);

        // quit and disable modes close the app automatically
        if(actualMode == 2 || actualMode == 3 ){
            quitTimer = new java.util.Timer("Quit Timer");
            quitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "run: Automatically quitting the app after 5 seconds.");

                    //inform to reset dialog message
                    Intent intent = new Intent(ACTION_CALLBACK_VGDIALOG);
                    intent.putExtra("autoQuit", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    //inform to handle dialog manager to check status
                    Intent profileResponseIntent = new Intent(Responder.PROFILE_THREAT_RESPONSE);
                    profileResponseIntent.putExtra(Responder.PROFILE_THREAT_RESPONSE, mode);
                    localBroadcast(getApplicationContext(), profileResponseIntent);

                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            quit();
                        }
                    });
                }
            }, 5000);
        }

        // Without both a message and button text, no content view is set and there is no button,
        // so only the auto quit can end the activity.
        if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(mButtonText)){
            LinearLayout parent = new LinearLayout(this);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parent.setGravity(Gravity.END);
            parent.setPadding(30,30,30,20);
            parent.setLayoutParams(param);
            parent.setOrientation(LinearLayout.VERTICAL);

            //for title
            TextView tvAlert = new TextView(this);
            LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramTitle.gravity = Gravity.START;
            tvAlert.setLayoutParams(paramTitle);
            tvAlert.setText(title);
            tvAlert.setTextSize(14);
            tvAlert.setTypeface(tvAlert.getTypeface(), Typeface.BOLD);
            parent.addView(tvAlert);

            //for message
            TextView tvMessage = new TextView(this);
            LinearLayout.LayoutParams paramMessage = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramMessage.gravity = Gravity.START;
            tvMessage.setLayoutParams(paramMessage);
            tvMessage.setText(message);
            parent.addView(tvMessage);

            //for dialog button
            Button tvResult = new Button(this);
            LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutButton.setMargins(10,50,20,10);
            tvResult.setLayoutParams(layoutButton);
            tvResult.setText(mButtonText);
            tvResult.setTextSize(16);
            tvResult.setTypeface(tvResult.getTypeface(), Typeface.BOLD);
            tvResult.setPadding(20,20,20,20);
            tvResult.setOnClickListener(this);
            parent.addView(tvResult);

            setContentView(parent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super means the back key is not handled, so it does not
        // close the dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        //inform to reset dialog message
        Intent intent = new Intent(ACTION_CALLBACK_VGDIALOG);
        intent.putExtra("autoQuit", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        //inform to handle dialog manager to check status
        Intent profileResponseIntent = new Intent(Responder.PROFILE_THREAT_RESPONSE);
        profileResponseIntent.putExtra(Responder.PROFILE_THREAT_RESPONSE, mode);

        // Mode 1 only closes the dialog, and modes 2, 3, 5 and 6 quit the app. Any other mode
        // sends just the reset broadcast and leaves the dialog open.
        switch (mode){
            case 1:
                // When the button text equals btnNext, ignoring case, the mode is not reported
                // back.
                if(mButtonText != null && !mButtonText.equalsIgnoreCase(Config.btnNext))
                    localBroadcast(VGDialogActivity.this, profileResponseIntent);

                this.finish();
                break;

            case 2:
            case 3:
            case 5:
            case 6:
                if(mButtonText != null && !mButtonText.equalsIgnoreCase(Config.btnNext))
                    localBroadcast(VGDialogActivity.this, profileResponseIntent);

                // Cancelling here stops the pending auto quit from running quit a second time
                // after the manual one.
                if(quitTimer != null){
                    quitTimer.cancel();
                }

                Log.i(TAG, "onClick: Manually quitting the App.");
                quit();
                break;
        }
    }

    private void quit(){
        // Finish is broadcast first so other listening activities close. Then every job is
        // cancelled on API 21 and above, and the task's activities are finished; a failure of
        // finishAffinity is only logged.
        setResult(RESULT_CANCELED);
        finishOffActivities(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler mJobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            mJobScheduler.cancelAll();
        }

        try {
            finishAffinity();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending auto quit so a destroyed dialog cannot close the app afterwards.
        if(quitTimer != null){
            quitTimer.cancel();
        }
        quitTimer = null;
    }

    private void localBroadcast(Context context, Intent i){
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void finishOffActivities(Context context){
        localBroadcast(context, new Intent("vkey.android.vguard.Finish"));
    }
}
