/*
 * Queues v-guard threat messages and shows them one at a time through VGDialogActivity once the
 * recorded detection statuses allow it. Callers add messages with setDialogMessage and report
 * results with setStatus. Each status change re-checks the gate in showDialogs, and the immediate
 * key skips that gate. The queue, status map and showing flag are static and shared by every
 * instance, while the geo-fence flag and current message belong to the instance from getInstance.
 * Each shown message registers a VGDialogBroadcast, whose callback drops the head of the queue and
 * calls showDialogList again; that shows the next message or, once the queue is empty, calls
 * clear.
 */
package com.caldefen.android.vguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.caldefen.android.internal.vguard.util.AppCompatUtil;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dialog manager for v-guard dialogs/toasts
 */
public class VGDialogManager{
	
	private static final String TAG = VGDialogManager.class.getSimpleName();
	
	/**
	 * Keys of sStatusMap, each recording whether one detection step has reported. KEY_IMMEDIATE is
	 * never stored; it only forces the queue to show.
	 */
	public static final String KEY_IMMEDIATE = "immediate";
	public static final String KEY_L1L2 = "l1l2_threats";
	public static final String KEY_GF = "geo_fence";
	public static final String KEY_L3 = "l3_threats";
	public static final String KEY_EXPIRED = "date_time_expired";
	public static final String KEY_TIME_ZONE = "date_time_time_zone";
	
	/**
	 * Response modes held by VGDialogMessage. Sorting orders queued messages by this number, so
	 * lower values are shown first.
	 */
	public static final int RESPONSE_BYPASS = 0;
	public static final int RESPONSE_ALERT_USER = 1;
    public static final int RESPONSE_QUIT_APP = 2;
    public static final int RESPONSE_DISABLE_APP = 3;
    public static final int RESPONSE_BLOCK_NETWORK = 4;
    public static final int DENY_APP = 5;
    public static final int DIALOG = 6;

    
	private static final String NEXT_BTN_DEF_VAl = "Next";

	/**
	 * Pending messages in display order, with the head being the one shown. The list is read and
	 * changed from setDialogMessage, showDialogList and the receiver.
	 */
	private static CopyOnWriteArrayList<VGDialogMessage> sDialogList = new CopyOnWriteArrayList<VGDialogMessage>();
	
	private static ConcurrentMap<String, Boolean> sStatusMap = new ConcurrentHashMap<String, Boolean>();
	
	/**
	 * Set true once showDialogList commits to showing and reset only by clear or a background
	 * skip. While it is true, status changes do not start a second run.
	 */
	private static volatile boolean sIshowing = false;
	
	private static VGDialogManager sInstance;
	
	private boolean mGeoFenceStatus;
	private String mButtonText;
	private AlertDialog.Builder mAlertBuilder;
	private Runnable mRunnableCode;
	private Handler mMainHandler;
	private Dialog mDialog;
	private VGDialogBroadcast vgDialogBroadcast;
	private VGDialogMessage mCurrentMessage;
	
	
	/**
	 * For KEY_IMMEDIATE, true shows the queue at once and false does nothing, and neither value is
	 * stored. A null key reaches put, which a ConcurrentHashMap rejects with a
	 * NullPointerException.
	 */
	public synchronized void setStatus(Context context,String key, boolean status) {
		if(sStatusMap != null) {
			if(key != null && key.equals(KEY_IMMEDIATE)) {
				if(status)
					showDialogs(context,true);
			}
			else {
				sStatusMap.put(key, status);
				showDialogs(context);
			}
		}
	}
	
	/**
	 * Duplicates are judged by VGDialogMessage.equals, which compares title, message and mode. The
	 * same text queued under another mode is kept as a separate entry.
	 */
	public void setDialogMessage(VGDialogMessage dialogMsg) {
		if(dialogMsg != null && sDialogList != null && !sDialogList.contains(dialogMsg))
		{
			sDialogList.add(dialogMsg);
		}
	}
	
	private void showDialogs(Context context) {

		if (sStatusMap != null && sStatusMap.size() > 0)
		{
			// There are two ways to pass. When managed (Config.managed 1), L1L2, L3, expired, time
			// zone and the geo-fence flag must all be true. Otherwise L1L2 and L3 are enough when
			// managed is 0 or the network is down. A key never set reads null and counts as false.
			// Example: L1L2 and L3 true, managed 1, network up and time zone unset gives no
			// dialog.
			if (
				    ((sStatusMap.get(KEY_L1L2) != null && sStatusMap.get(KEY_L1L2)) 
				    && (sStatusMap.get(KEY_L3) != null && sStatusMap.get(KEY_L3))
				    && (sStatusMap.get(KEY_EXPIRED) != null && sStatusMap.get(KEY_EXPIRED))
				    && (sStatusMap.get(KEY_TIME_ZONE) != null && sStatusMap.get(KEY_TIME_ZONE))
				    && getGeoFenceStatus() && Config.managed == 1)
				    // -- OR --
				    ||((sStatusMap.get(KEY_L1L2) != null && sStatusMap.get(KEY_L1L2)) 
				    && (sStatusMap.get(KEY_L3) != null && sStatusMap.get(KEY_L3))
				    && (Config.managed == 0 || !Utility.isNetworkAvailable(Config.appCtx) )
				    ))
			{
				if(!sIshowing)
					showDialogList(context, sDialogList);
			}	
		}
		
	}
	/**
	 * A status of true skips the gate in the other overload; false falls back to it.
	 */
	private void showDialogs(Context context, boolean status) {
		
		if(status)
		{
			if(!sIshowing)
				showDialogList(context, sDialogList);
		}
		else
		{
			showDialogs(context);
		}
	}
	
	private void showDialogList(final Context context, final CopyOnWriteArrayList<VGDialogMessage> list)
	{
		// An empty queue ends the run: clear resets the statuses and the showing flag.
		if(list == null || list.size() < 1)
		{
			clear();
			return;
		}
		
		//Condition for "preventing dialog in background"
		boolean isBackground = AppInBackgroundFinder.getInstance().wasInBackground();
		
		Log.d(TAG, "showVGDialog showDialogList background: " + isBackground);
		
		// Nothing is shown while the app is in the background. sIshowing is set to false, so a
		// later status change can try again.
		if(isBackground) {
			Log.d(TAG, "showVGDialog showDialogList background: not show alert because of");
			sIshowing = false;
			return;
		}
		// The list is sorted before the head is taken, so the lowest mode is shown first. For
		// example, queued modes [2, 1] show the mode 1 message first.
		sortDialogList(list);
		sIshowing = true;

		mMainHandler = new Handler(context.getMainLooper());

		mAlertBuilder = new AlertDialog.Builder(context);

		try {
			// A clone is shown so the mode and button changes below stay off the queued entry.
			mCurrentMessage = (VGDialogMessage) list.get(0).clone();
		} catch (Exception e) {
			mCurrentMessage = null;
			Log.d(TAG, "error in cloning dialog "+e.getMessage());
		}
		if(mCurrentMessage == null)
			return;

		final String title = mCurrentMessage.getTitle();
		final String message = mCurrentMessage.getMessage();
		mButtonText = mCurrentMessage.getButtonText();
			
		// With more messages waiting, the button reads Config.btnNext (or Next) and the shown copy
		// is set to alert mode. Its original mode still travels as actualMode.
		if(list.size() > 1)
		{
			if(Config.btnNext != null)
				mButtonText = Config.btnNext;
			else 
				mButtonText = NEXT_BTN_DEF_VAl;
			mCurrentMessage.setMode(RESPONSE_ALERT_USER);
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(message == null)
					return;
				showVGDialog(context, title, message);
			}
		});

	}

	/**
	 * Shows the alert through VGDialogActivity
	 */
	private void showVGDialog(Context context, String title, String message) {

		// Each shown message gets a fresh receiver that waits for the dialog activity's callback.
		// The field keeps it so onReceive can unregister it.
		vgDialogBroadcast = new VGDialogBroadcast();
		LocalBroadcastManager.getInstance(context).registerReceiver(vgDialogBroadcast, new IntentFilter("action_callback_vgdialog") );
		Intent intent = new Intent(context, VGDialogActivity.class);
		// NEW_TASK is needed to start an activity from a context that is not itself an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("message", message);
		extras.putString("mButtonText", mButtonText);
		extras.putInt("mode",mCurrentMessage.getMode());
		extras.putInt("actualMode",mCurrentMessage.getmActualMode());
		intent.putExtras(extras);
		context.startActivity(intent);

	}
	
	private void showApi25CompliantDialogList(final Context context, final CopyOnWriteArrayList<VGDialogMessage> list) {
		mMainHandler = new Handler(context.getMainLooper());
		mRunnableCode = new Runnable() {
			@Override
			public void run() {
				if(list != null && list.size() > 0) {
					try {
						Object[] dialogArray = list.toArray();
						Arrays.sort(dialogArray);
						for(int i = 0; i < dialogArray.length ; i++) {
							list.set(i, (VGDialogMessage)dialogArray[i]);
						}
					}catch(Exception ex) {
						clear();
						Log.d(TAG, "dilaog sorting err:,"+ex.getMessage());
					}
					mCurrentMessage = list.get(0);
					if ( mCurrentMessage != null && mCurrentMessage.getMessage() != null) 
					{
						if(list.size() > 1) {
							if(Config.btnNext != null)
								mCurrentMessage.setButtonText(Config.btnNext);
							else
								mCurrentMessage.setButtonText(NEXT_BTN_DEF_VAl);
							mCurrentMessage.setModifiedMode(RESPONSE_ALERT_USER);
						}

						int mode = mCurrentMessage.getModifiedMode() >= 0 ? mCurrentMessage.getModifiedMode() : mCurrentMessage.getMode();
						Intent i = new Intent("vkey.android.vguard.PROFILE_THREAT_RESPONSE");
						i.putExtra("vkey.android.vguard.PROFILE_THREAT_RESPONSE", mode);
						switch(mode) {
							case RESPONSE_ALERT_USER:
								if(Config.btnNext != null && mCurrentMessage.getButtonText() != null && !mCurrentMessage.getButtonText().equalsIgnoreCase(Config.btnNext)) {
									localBroadcast(context,i);
								}
								Log.d(TAG, "("+mCurrentMessage.toString()+") dismiss for Alert!");
								break;

							case RESPONSE_QUIT_APP:
							case RESPONSE_DISABLE_APP:
							case DENY_APP:
							case DIALOG:
								Log.d(TAG, "("+mCurrentMessage.toString()+") Quit, Disable mode!");
								if(mCurrentMessage.getButtonText() != null && !mCurrentMessage.getButtonText().equalsIgnoreCase(Config.btnNext)) {
									localBroadcast(context,i);
								}
								Log.d(TAG, "("+mCurrentMessage.toString()+") dismiss for Quit, Disable!");
								break;
	
							default:
								break;
						}
						
						mCurrentMessage.show();
						mCurrentMessage.setOnCloseListener(new VGDialogMessage.OnCloseListener() {

							@Override
							public void onDismiss() {
								int mode = mCurrentMessage.getModifiedMode() >= 0 ? mCurrentMessage.getModifiedMode() : mCurrentMessage.getMode();
								switch(mode) {
									case RESPONSE_QUIT_APP:
									case RESPONSE_DISABLE_APP:
									case DENY_APP:
									case DIALOG:
										finishOffActivities(context);
										break;
										
									default:
										break;
								}
								try {
									list.remove(0);
								}catch(Exception ex) {
									Log.e(TAG, "- removing dilog from list: "+ex.getMessage());
								}
								if( mCurrentMessage != null && mCurrentMessage.getMode() > RESPONSE_ALERT_USER && list.size() == 0)
								{
									list.clear();
									clear();
								}
								showApi25CompliantDialogList(context, list);
							}
						});
					}
				} else {
					clear();
					mMainHandler.removeCallbacks(mRunnableCode);
				}
			}
		};

		mMainHandler.post(mRunnableCode);
	}
	
	private void localBroadcast(Context context,Intent i) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	private void finishOffActivities(Context context) {
		localBroadcast(context, new Intent("vkey.android.vguard.Finish"));	
	}
	
	
	/**
	 * Ends a run. It stops the current message's pending redisplay, clears every status so the
	 * gate must be met afresh, and allows the next run to start.
	 */
	public void clear()
	{
		if(mCurrentMessage != null)
			mCurrentMessage.close();
		
		if(sStatusMap != null) 
			sStatusMap.clear();
		
		sIshowing = false;
		mCurrentMessage = null;
	}

	/**
	 * Handles the dialog activity's callback for the shown message and advances the queue.
	 */
	class VGDialogBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			if("action_callback_vgdialog".equals(intent.getAction())){
				try{
					Bundle extras = intent.getExtras();
					// When autoQuit is true, every pending message is dropped, so the following
					// showDialogList finds an empty queue and calls clear.
					if(extras!=null&&extras.containsKey("autoQuit")){
						boolean autoQuit = extras.getBoolean("autoQuit");
						if(autoQuit&&!sDialogList.isEmpty()){
							sDialogList.clear();
						}
					}
					// Removes the head, which showDialogList took as the shown message.
					if(sDialogList!=null && sDialogList.size()>0) {
						sDialogList.remove(0);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				if(mCurrentMessage != null && mCurrentMessage.getMode() > RESPONSE_ALERT_USER && sDialogList.size()==0)
				{
					sDialogList.clear();
				}
				// Shows the next message or, if none remain, clears.
				showDialogList(context, sDialogList);
				// Unregisters by the field. showVGDialog, which reassigns it, is only posted by
				// the call above, so the field names this receiver unless that post has already
				// run.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(vgDialogBroadcast);
			}
		}
	}

	/**
	 * Feeds the managed branch of the gate in showDialogs. It is kept per instance, unlike the
	 * statuses.
	 */
	public void setGeoFenceStatus(boolean status) {
		mGeoFenceStatus = status;
	}
	
	public boolean getGeoFenceStatus() {
		return mGeoFenceStatus;
	}
	
	private void setDialogWindowType(Context context,Dialog dialog) {
		if(context != null && dialog != null) {
			boolean showOnTop = false;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				showOnTop = isDrawingOverOtherAppsPermitted(context);
		
			if(showOnTop) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {						
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				} else {
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					
				}
			} else {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
				
			}
		}
	}
	
	private boolean isDrawingOverOtherAppsPermitted(Context context) {
		AppCompatUtil util = new AppCompatUtil();
		return util.isDrawingOverOtherAppsPermitted(context);
	}
	
	/**
	 * Sorts with VGDialogMessage.compareTo, ascending by mode, into an array and writes the result
	 * back index by index. Arrays.sort on objects is stable, so messages of equal mode keep their
	 * order of arrival. An exception is only logged.
	 */
	private synchronized void sortDialogList(List<VGDialogMessage> list) {
		try {
			Object[] array = list.toArray();
			Arrays.sort(array);
			for(int i = 0; i < array.length ; i++) {
				if(array[i] != null)
					list.set(i, (VGDialogMessage)array[i]);
			}
		}catch(Exception ex) {
			Log.d(TAG, "dilaog sorting err:,"+ex.getMessage());
		}
	}
	/**
	 * Lazily creates the shared manager. The method is synchronized so concurrent first calls get
	 * the same instance.
	 */
	public static synchronized VGDialogManager getInstance() {
		if(sInstance == null) {
			sInstance = new VGDialogManager();
		}
		return sInstance;
		
	}

}
