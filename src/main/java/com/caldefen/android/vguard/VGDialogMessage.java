/*
 * Holds one queued v-guard message and can show it as a non-cancelable alert on the main looper of
 * its context. The constructor keeps the mode twice, so a caller may change mMode while
 * mActualMode keeps the original, and it prepares the runnable that show posts. Ordering by mode
 * drives the manager's sort, and equality by title, message and mode drives its duplicate check.
 */
package com.caldefen.android.vguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.WindowManager;

import com.caldefen.android.internal.vguard.util.Log;

/**
 * The dialog class for v-guard toasts
 */
public class VGDialogMessage implements Comparable<VGDialogMessage>, Cloneable{
	
	public interface OnCloseListener{
		public void onDismiss();
	}
	
	private static final String TAG = VGDialogMessage.class.getSimpleName();
	
	private static final int TOAST_WINDOW_TIMEOUT = 3500;

	private Context mContext;
	private String mTitle;
	private String mMessage;
	
	private String mButtonText;
	
	private int mMode;
	private int mActualMode;
	/**
	 * The value -1 means unset. Callers use this instead of mMode when it is zero or more.
	 */
	private int mModifiedMode = -1;
	private Handler mHandler;
	private Runnable mRunnableCode;
	private OnCloseListener mOnCloseListener;
	
	public VGDialogMessage(Context context, int mode, String title,
			String message, String buttonText) {
		mContext = context;
		mMode = mode;
		mActualMode = mode;
		mTitle = title;
		// HTML in the message is reduced to plain text; a null message leaves mMessage null.
		setMessage(message);
		mButtonText = buttonText;
		initialize();
	}
	
	private void initialize() {
		mHandler = new Handler(mContext.getMainLooper());
		// Each run builds and shows a fresh dialog, then reposts itself every TOAST_WINDOW_TIMEOUT
		// ms (3.5 s) while mHandler is set.
		mRunnableCode = new Runnable() {
			@Override
			public void run() {
				if(mContext != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
					alertBuilder.setPositiveButton(mButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(dialog != null)
								dialog.dismiss();
							
							// Stopping the repost and nulling the handler and runnable make later
							// show and close calls do nothing for this message. The listener runs
							// last.
							if(mHandler != null)
								mHandler.removeCallbacks(mRunnableCode);
							
							mHandler = null;
							mRunnableCode = null;
							
							if(mOnCloseListener != null) {
								mOnCloseListener.onDismiss();
							}
						}
					});
					Dialog dialog = alertBuilder.setTitle(mTitle).setMessage(mMessage).create(); 
					dialog.setCancelable(false);
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);

					try {
						// A failure to show is logged, and the repost below still goes ahead.
						dialog.show();
					}catch(Exception e) {
						Log.i(TAG, "-- dialog.show(), "+e.getMessage());
					}

					if(mHandler != null) {
						mHandler.postDelayed(mRunnableCode, TOAST_WINDOW_TIMEOUT);
					}
				}
			}
		};
	}
	
	public void show() {
		if(mHandler != null && mRunnableCode != null)
		{
			// Removing first keeps at most one run pending.
			mHandler.removeCallbacks(mRunnableCode);
			mHandler.post(mRunnableCode);			
		}
	}
	
	/**
	 * Cancels only the pending run; a dialog already on screen stays.
	 */
	public void close() {
		if(mHandler != null) {
			mHandler.removeCallbacks(mRunnableCode);
		}
	}

	@Override
	public int compareTo(VGDialogMessage another) {
		// Orders ascending by mode, so mode 1 against mode 2 gives -1. A null argument returns 1.
		if(another != null && mMode < another.getMode())
			return -1;
		if(another != null && mMode == another.getMode())
			return 0;
		return 1;
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}
	
	public int getmActualMode() {
		return mActualMode;
	}
	
	public int getModifiedMode() {
		return mModifiedMode;
	}
	
	/**
	 * This will allow to set the different mode than actual once for purpose
	 */
	public void setModifiedMode(int modf) {
		mModifiedMode = modf;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		if(message != null) {
            mMessage = Html.fromHtml(message).toString();
		}
	}

	public String getButtonText() {
		return mButtonText;
	}

	public void setButtonText(String buttonText) {
		mButtonText = buttonText;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mMessage == null) ? 0 : mMessage.hashCode());
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof VGDialogMessage) {
			
			try {
				VGDialogMessage temp = (VGDialogMessage) obj;
				
				boolean isModeMatched = temp.getMode() == mMode ? true : false;
				
				// A queued copy whose modified mode equals this mode also counts as a match. A
				// null title or message matches only a null title or message.
				if(!isModeMatched && temp.getModifiedMode() == mMode) {
					isModeMatched = true;
				}
				
				if(isModeMatched && (mTitle == null ? temp.getTitle() == null : mTitle.equals(temp.getTitle())) &&
						(mMessage == null ? temp.getMessage() == null : mMessage.equals(temp.getMessage())))
					return true;
			}catch(Exception ex) {
				Log.d(VGDialogMessage.class.getSimpleName(),ex.getMessage());
			}
		}	
		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException { 
        // Object.clone is shallow, so the clone shares this message's handler, runnable and
        // listener.
        return super.clone(); 
    }
	
	@Override
	public String toString() {
		String res = mTitle+" msg:"+mMessage+" mode:"+mMode+" btn:"+mButtonText;
		return res;
	}
	
}
