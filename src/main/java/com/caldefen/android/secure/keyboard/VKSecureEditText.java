/*
 * Replaces the system soft keyboard for a text field with a custom keyboard view shown in a
 * bottom-anchored PopupWindow, and routes entered text, cut, copy and paste through the field.
 * Focus gain, touch release, window focus, input-connection creation and configuration changes can
 * each lead to showSecureKeyboard. It builds the popup only after an input connection exists,
 * places it from rotation, navigation-bar and visible-frame measurements, then shifts the host
 * layout so the field sits above the keys. Dismissal resets that shift, drops the popup and
 * notifies the optional listeners. mKeyboardPopupWindow, mRotation and the root layout listener
 * are shared by these callbacks: a null popup means the next show rebuilds the keyboard view.
 */
package com.caldefen.android.secure.keyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.lang.reflect.Method;

/**
 * Acts as the KeyboardListener for its own VKKeyboardView (passed as `this` when the view is
 * built), so special key codes come back to onSpecialKeyClicked.
 */
public class VKSecureEditText extends EditText implements KeyboardListener {

    private static final String TAG = VKSecureEditText.class.getName();
    /**
     * Always the view taken from the latest mVkKeyboardView; its keyboard's height and min width
     * are what listeners receive, and its on-screen position drives translateParentView.
     */
    private KeyboardView mKbView;
    /**
     * Scratch buffer reused by addText to build the resulting text, and to measure its length,
     * before it is written back with setText.
     */
    private Editable mEditableCopy;
    /**
     * Holds only the latest input, with the field's filters applied, so the shrink branch of
     * addText can count how many characters the filters kept.
     */
    private Editable mInputEditable;
    /**
     * Read on every putParentViewUp call: true moves the parent through its bottom margin when its
     * layout params are a known type, false translates the root or its first child.
     */
    private boolean adjustMode;
    /**
     * Null whenever no keyboard is shown, because dismissSecureKeyboard clears it; a non-null
     * value is what lets onWindowFocusChanged and onLayout reposition or reshow the keyboard.
     */
    private PopupWindow mKeyboardPopupWindow;
    /**
     * Switches positioning to updatePositionWhenIndialog, makes putParentViewUp translate the root
     * itself, and gates both the dialog listener and the relayed layout callback.
     */
    private boolean mInDialog;
    /**
     * Passed to VKKeyboardView at each build, so a change only shows once the popup is rebuilt.
     */
    private boolean mRandomized;
    /**
     * Stays null until the framework asks for an input connection; showSecureKeyboard won't create
     * the popup before then.
     */
    private InputConnection mInputConn;
    private static final String COPY_PASTE_NORMAL = "none";
    private static final String COPY_PASTE_SHARED = "shared";
    private static final String COPY_PASTE_DISABLE = "disable";
    /**
     * Set when the first input connection is made so the delayed check there shows the keyboard
     * even if no native keyboard is measured; cleared after that one check.
     */
    private boolean isInputMethodInitializing = false;
    private final CapsLockState DEFAULT_STATE = CapsLockState.CAPS_LOCK_STATE_LOWER;

    private VKKeyboardView mVkKeyboardView;
    private OnVKSecureKeyboardListener mVKSecureKeyboardListener;
    private OnVKKeyBoardDialogListener mVKSecureDialogListener;

    /**
     * Last rotation recorded by onConfigurationChanged or onLayout; onLayout compares against it
     * to tell a rotation from an ordinary relayout. It starts at 0, the value of
     * Surface.ROTATION_0.
     */
    private int mRotation;

    /**
     * Each constructor skips init in edit mode, since init sets the soft input mode on the
     * Activity window and talks to the input method service.
     */
    public VKSecureEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(null);
        }
    }

    public VKSecureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public VKSecureEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    /**
     * The listener hears (true, min width, height) when the keyboard shows and (false, 0, 0) when
     * it is dismissed.
     */
    public void setKeyBoardListener(OnVKSecureKeyboardListener listener) {
        mVKSecureKeyboardListener = listener;
    }

    /**
     * Only notified while mInDialog is true; see handleVKKeyBoardDialog.
     */
    public void setKeyBoardDialogListener(OnVKKeyBoardDialogListener listener) {
        mVKSecureDialogListener = listener;
    }

    public boolean isAdjustMode() {
        return adjustMode;
    }

    /**
     * Takes effect the next time putParentViewUp runs, including the reset to 0 on dismissal.
     */
    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    /**
     * Expects an Activity somewhere in the context chain, because the soft input mode is set on
     * its window here. XML attributes, when present, override the false defaults before the first
     * keyboard view is built.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, VKeySecureKeypad.VKSecureEditTextAttrs);
            mInDialog = typedArray.getBoolean(VKeySecureKeypad.VKSecureEditTextInDialogIdx, false);
            adjustMode = typedArray.getBoolean(VKeySecureKeypad.VKSecureEditTextAdjustModeIdx, false);
            mRandomized = typedArray.getBoolean(VKeySecureKeypad.VKSecureEditTextRandomizedIdx, false);
            typedArray.recycle();
        }

        setupEditableCopy();
        disableSystemKeyboard();
        setImeOptions(268435462);
        getActivity().getWindow().setSoftInputMode(3);

        // Builds a keyboard view up front so mKbView is non-null before any popup exists;
        // showSecureKeyboard replaces it when it creates the popup.
        mVkKeyboardView = new VKKeyboardView(this, mRandomized, this, CapsLockState.CAPS_LOCK_STATE_LOWER);
        mKbView = mVkKeyboardView.getKeyboardView();
    }

    /**
     * Both editables are created once and emptied and refilled by addText on each call, so no
     * buffer is allocated per key press.
     */
    private void setupEditableCopy() {
        Editable.Factory mEditableFactory = Editable.Factory.getInstance();
        mEditableCopy = mEditableFactory.newEditable("");
        mInputEditable = mEditableFactory.newEditable("");
    }

    /**
     * Hex identity hash, used only to tell instances apart in the log.
     */
    private String getHashCode() {
        return Integer.toHexString(hashCode());
    }

    public boolean getInDialog(){
        return mInDialog;
    }

    public void setInDialog(boolean inDialog){
        mInDialog = inDialog;
    }

    public boolean getRandomized(){
        return mRandomized;
    }

    /**
     * Has no effect on a keyboard already built; it applies when showSecureKeyboard next creates
     * the popup.
     */
    public void setRandomized(boolean randomized){
        mRandomized = randomized;
    }

    /**
     * Unwraps the context through getBaseContext until it reaches an Activity, and returns null
     * once it reaches a context that is not a wrapper. The framework ContextThemeWrapper is a
     * ContextWrapper, so it goes through the last branch.
     */
    protected Activity getActivity(){
        Context context = getContext();
        while (context instanceof ContextThemeWrapper || context instanceof android.view.ContextThemeWrapper || context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            } else if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    /**
     * Treats a gap of more than 100 pixels between the display height and the visible window frame
     * as a native keyboard. Example: display 2000 and frame 0..1200 give 800, so true; a frame of
     * 24..2000 gives 24, so false. It is false whenever the field lacks focus.
     */
    private boolean isNativeKeyboardVisible() {
        boolean isNativeKeyboardVisible = false;
        if (hasFocus()) {
            Activity activity = getActivity();
            if (activity != null) {
                View decorView = activity.getWindow().getDecorView();
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int usableHeight = getUsableScreenHeight();
                int heightDiff = usableHeight - (r.bottom - r.top);
                if (heightDiff > 100) {
                    // Keyboard is active
                    isNativeKeyboardVisible = true;
                }
            }
        }
        return isNativeKeyboardVisible;
    }


    private int getPhysicalScreenWidth() {
        int x = getRealScreenSize().x;
        Log.d(TAG,"showSecureKeyboard physicalScreenWidth x: " + x);
        return x;
    }

    /**
     * get Real screen Size height, include show hide or cover phone Softkey screen
     * @return height : Real Screen Size for height
     */

    private int getPhysicalScreenHeight() {
        int y = getRealScreenSize().y;
        Log.d(TAG,"showSecureKeyboard getPhysicalScreenHeight y: " + y);
        return y;
    }



    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param dp      A value in dp (density independent pixels) unit
     * @return The rounded pixel value equivalent to the dp value
     */
    public static int convertDpToPixel(float dp) {
        // Uses the system resources, not this view's, and scales by densityDpi/160. Example: 220
        // dp at 480 dpi is 220 × 3 = 660 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        Log.d(TAG,"convertDpToPixel: " + px);
        return Math.round(px);
    }


    /**
     * Returns early if the root is not shown or the popup is already showing, so repeated delayed
     * calls from focus, touch and input-connection events produce at most one popup.
     */
    private void showSecureKeyboard(CapsLockState capsLockState){

        View rootView = this.getRootView();


        boolean isViewShow = rootView.isShown();
        Log.d(TAG,"showSecureKeyboard rootView isViewShow: " + isViewShow);

        if(!isViewShow)
            return;


        if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
            Log.d(TAG, "showSecureKeyboard the keyboard already show!! Consider to update the position?");
            return;
        }
        // Hides the system keyboard again in case it was raised between the triggering event and
        // this delayed call.
        disableSystemKeyboard();


        // The keyboard view is rebuilt with the requested caps state and current randomization
        // each time a popup is made. The popup spans the visible frame width and has clipping off
        // so that negative or bar-sized offsets can place it over system decoration.
        if (mKeyboardPopupWindow == null && mInputConn != null) {
            mVkKeyboardView = new VKKeyboardView(this, mRandomized, this, capsLockState);
            mKbView = mVkKeyboardView.getKeyboardView();
            mKeyboardPopupWindow = new PopupWindow(mKbView, this.getScreenWidth(rootView), ViewGroup.LayoutParams.WRAP_CONTENT);
            mKeyboardPopupWindow.setClippingEnabled(false);
            mKeyboardPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        }

        // Keeps the root layout listener attached only while a popup object exists; with no input
        // connection yet, this removes it.
        registerLayoutListener(mKeyboardPopupWindow != null);


        // Offsets are relative to bottom gravity: x shifts sideways in landscape and y raises the
        // popup above a bottom navigation bar.
        int xPos = getXPosition(rootView);
        int yPos = getYPosition(rootView);

        Log.d(TAG,"showSecureKeyboard xPos: " + xPos );
        Log.d(TAG,"showSecureKeyboard yPos: " + yPos);
        if (mKeyboardPopupWindow != null && !mKeyboardPopupWindow.isShowing() ) {

            Log.d(TAG,"showSecureKeyboard mKeyboardPopupWindow height: " + mKeyboardPopupWindow.getHeight());
            Log.d(TAG,"showSecureKeyboard mKeyboardPopupWindow width: " + mKeyboardPopupWindow.getWidth());


            // Below Lollipop the computed offsets are ignored and the popup sits flush at the
            // bottom.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mKeyboardPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }else {
                Log.d(TAG,"showSecureKeyboard case normal larger than LOLLIPOP height");
                mKeyboardPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, xPos, yPos);
            }
        }


        // Order matters: listeners are told first, translateParentView then measures the placed
        // popup 250 ms later, and dialogs get their position refined last.
        handleVKKeyboardListener(true);
        translateParentView();
        updatePositionWhenIndialog();
    }

    /**
     * Only acts for dialogs with a popup. The offset is the margin below the visible frame minus
     * the root's distance to the screen bottom. Example: screen 2400, frame bottom 2280 gives
     * margin 120; root top 600 and height 1200 give distance 600; offset 120 - 600 = -480.
     */
    private void updatePositionWhenIndialog(){
        if (mInDialog && mKeyboardPopupWindow != null) {
            Log.d(TAG,"showSecureKeyboard do updatePosition: ");

            View rootView = this.getRootView();
            Log.d(TAG, "showSecureKeyboard rootView: " + rootView);


            int[] onScreenLocation = new int[2];
            rootView.getLocationOnScreen(onScreenLocation);

            Rect rootViewDisplayFrameRect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rootViewDisplayFrameRect);


            int physicalScreenHeight = getPhysicalScreenHeight();
            int layoutMarginBottom = getDialogMarginBottom(rootView);
            int rootViewTopPos = rootViewDisplayFrameRect.top ;
            int rootViewHeight = rootView.getHeight();
            int mKeyboardOffset;

            Log.d(TAG,"showSecureKeyboard updatePosition onScreenLocation[1]: " + onScreenLocation[1]);
            Log.d(TAG,"showSecureKeyboard updatePosition onScreenLocation[0]: " + onScreenLocation[0]);

            // Physical screen height minus the root's bottom edge on screen.
            int distanceToBottom = physicalScreenHeight - (onScreenLocation[1] + rootViewHeight);

            mKeyboardOffset = layoutMarginBottom - distanceToBottom;


            int screenWidth = getScreenWidth(rootView);

            int keyboardHeight = mKbView.getKeyboard().getHeight();
            Log.d(TAG,"showSecureKeyboard updatePosition mKeyboardOffset: " + mKeyboardOffset);
            Log.d(TAG,"showSecureKeyboard updatePosition getScreenWidth(): " + screenWidth);
            Log.d(TAG,"showSecureKeyboard updatePosition keyboardHeight: " + keyboardHeight);



            // On SDK 24 the offset is instead usable height minus the root's top minus 220 dp,
            // e.g. 2274 - 600 - 660 = 1014 at 480 dpi.
            if (Build.VERSION.SDK_INT == 24) {
                mKeyboardOffset = getAppUsableScreenSize().y - onScreenLocation[1] - convertDpToPixel(220);
            }

            int xPOS = getXPosition(rootView);
            // A root whose top matches the visible frame top gets no vertical offset; otherwise
            // the computed offset is used.
            int yPOS = rootViewTopPos == onScreenLocation[1] ? 0: mKeyboardOffset;


            Log.d(TAG,"showSecureKeyboard updatePosition xPOS: " + xPOS);
            Log.d(TAG,"showSecureKeyboard updatePosition yPOS: " + yPOS);
            Log.d(TAG,"showSecureKeyboard updatePosition screenWidth: " + screenWidth);
            Log.d(TAG,"showSecureKeyboard updatePosition screenHeight: " + ViewGroup.LayoutParams.MATCH_PARENT);

            int rotationCode = getRotationCode();

            Log.d(TAG,"showSecureKeyboard rotation Code:" + rotationCode);
            this.mKeyboardPopupWindow.update(xPOS, yPOS, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);



            Log.d(TAG,"showSecureKeyboard mVKSecureDialogListener:" + mVKSecureDialogListener);
            // In portrait with a dialog listener, the listener is told the keyboard height and the
            // popup is moved a second time: by a one-shot layout listener on SDK 24, or straight
            // to minus the keyboard height otherwise.
            if (mVKSecureDialogListener != null && rotationCode != Surface.ROTATION_90 && rotationCode != Surface.ROTATION_270 ) {
                handleVKKeyBoardDialog(true);

                if (Build.VERSION.SDK_INT == 24) {
                    Log.d(TAG,"showSecureKeyboard updatePosition case 1 ");
                    translatePopUpView(rootView);
                } else {
                    Log.d(TAG,"showSecureKeyboard updatePosition case 2 ");

                    yPOS = -keyboardHeight;
                    Log.d(TAG,"showSecureKeyboard updatePosition case 2 yPOS: " + yPOS);

                    this.mKeyboardPopupWindow.update(xPOS, yPOS, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    /**
     * Returns 0, the same value as Surface.ROTATION_0, when no window manager is available.
     */
    private int getRotationCode(){
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            Log.d(TAG,"getRotationCode Rotation Code: " + rotation);
            return rotation;
        }
        return 0;
    }

    /**
     * Zero in either landscape rotation; in portrait it lifts the popup by whatever
     * getNavigationBarHeight reports.
     */
    private int getYPosition(View rootView){

        int rotationCode = getRotationCode();

        if(rotationCode == Surface.ROTATION_90 || rotationCode == Surface.ROTATION_270){
            return 0;
        }
        return getNavigationBarHeight(rootView);
    }

    private Rect getVisibleDisplayRect(View rootView) {
        Rect rootViewDisplayRect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rootViewDisplayRect);
        Log.d(TAG,"getVisibleDisplayRect top: " + rootViewDisplayRect.top);
        Log.d(TAG,"getVisibleDisplayRect left: " + rootViewDisplayRect.left);
        Log.d(TAG,"getVisibleDisplayRect right: " + rootViewDisplayRect.right);
        Log.d(TAG,"getVisibleDisplayRect bottom: " + rootViewDisplayRect.bottom);
        return rootViewDisplayRect;
    }

    /**
     * Looks up the framework navigation_bar_height dimension by name; this is its nominal size,
     * whether or not a bar is currently drawn.
     */
    private int getPhysicalBottomNavigationBar(){
        Resources resources = getContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }




    /**
     * Decides whether a navigation bar takes space next to the visible frame, and returns its
     * nominal height or 0. Portrait: 0 when the frame reaches the physical bottom. Example: height
     * 2400, frame bottom 2274, nominal 126, result 126.
     */
    private int getNavigationBarHeight(View rootView) {

        Rect rootViewRect = getVisibleDisplayRect(rootView);
        int physicalScreenWidth = getPhysicalScreenWidth();
        int physicalScreenHeight = getPhysicalScreenHeight();

        int rotationMode = getRotationCode();

        int physicalNavigationBarHeight = getPhysicalBottomNavigationBar();
        int left = rootViewRect.left;


        Log.d(TAG," getNavigationBarHeight physical: " + physicalNavigationBarHeight);

        int result = 0;




        // Measures the gap on the right edge, less any top inset beyond the left inset. Example:
        // width 2400, right 2274, top 63, left 0 gives 63, which is nonzero and not above 126, so
        // 126. A gap larger than the nominal height counts as no bar.
        if (rotationMode == Surface.ROTATION_90){
            Log.d(TAG, "ROTATION_90 getNavigationBarHeight landscape mode");
            int cal = Math.max(0, physicalScreenWidth - rootViewRect.right - (Math.max(0, rootViewRect.top - left)));
            Log.d(TAG, "ROTATION_90 getNavigationBarHeight cal:" + cal);

            if( cal == 0 || cal > physicalNavigationBarHeight){
                result = 0;
            }else {
                result = physicalNavigationBarHeight;
            }

        }else if (rotationMode == Surface.ROTATION_270) {

            Log.d(TAG, "ROTATION_270 getNavigationBarHeight landscape mode");
            int distance = physicalScreenWidth - rootViewRect.right - (Math.max(0, rootViewRect.top - left));
            Log.d(TAG, "ROTATION_270 getNavigationBarHeight landscape mode distance:" + distance);

            if(rootViewRect.left == 0 && distance == 0){
                result = 0;
            } else {
                int cal = physicalScreenWidth - rootViewRect.right - (Math.max(0, rootViewRect.top - left));
                cal = Math.max(0, cal);

                Log.d(TAG, "ROTATION_270 getNavigationBarHeight cal:" + cal);

                if(left == physicalNavigationBarHeight && cal == 0){
                    result = left;
                }else{
                    if(cal != 0){
                        result = physicalNavigationBarHeight;
                    }else{
                        result = 0;
                    }

                }
            }
        }else  {
            if (rootViewRect.bottom == physicalScreenHeight) {
                result = 0;
            } else {
                result = physicalNavigationBarHeight;
            }

        }


        Log.d(TAG,"getNavigationBarHeight final:" + result);
        return result;
    }

    /**
     * Returns 0 when the framework dimension is not found (identifier 0).
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.d(TAG,"getStatusBarHeight: " + result);
        return result;
    }

    /**
     * This determines whether the screen has the navigation bar (i.e. graphically the bottom 3 buttons)
     */
    public boolean isHaveHardNavigationBar() {
        // Example: usable 1080×2274 against real 1080×2400 keeps the flag true; equal heights
        // clear it. A narrower usable width returns true before the log line.
        Point appUsableSize = getAppUsableScreenSize();
        Point realScreenSize = getRealScreenSize();

        // appUsableScreenSize - indicates the use of the screen for your application, excluding screen decoration such as the status bar that the host reserves for its system controls.
        // realScreenSize - indicates the real size of the whole screen including the status bar (if visible) and the navigation bar (if available)

        // Comparing both these sizes can help determine if the host has a navigation bar

        // Portrait - means the screen's height is greater (i.e point.y > point.x)
        // Landscape - means the screen's width is greater (i.e point.x > point.y)

        boolean isNavigationBarFound = true;
        if (appUsableSize.x < realScreenSize.x) {
            // means the navbar is on the side
            return true;
        }

        // if the heights are equal then, there's no sign of the navbar / geometric keys.
        if (appUsableSize.y >= realScreenSize.y) {
            isNavigationBarFound = false;
        }

        Log.d(TAG,"isHaveHardNavigationBar: " + isNavigationBarFound);
        return isNavigationBarFound;
    }

    /**
     * Get the dimensions of the screen usable by the application, excluding system decorations such as the navigation bar
     */
    public Point getAppUsableScreenSize() {

            // Display.getSize excludes system decoration; the point stays (0, 0) when no window
            // manager or display is available.
            WindowManager windowManager =
                    (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);



            Display display = null;
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay();
            }
            Point size = new Point();
            if (display != null) {
                display.getSize(size);
            }
            return size;

    }

    /**
     * Returns quotient plus remainder, which callers pass a divisor of 2. Examples: roundUp(126,
     * 2) = 63, roundUp(125, 2) = 62 + 1 = 63, roundUp(7, 3) = 2 + 1 = 3.
     */
    private int roundUp(int tobeDevide , int devide){
        int mod = tobeDevide%devide;
        return tobeDevide/devide + mod;
    }

    /**
     * Get the DIMENSIONS of the entire screen / device (including the physical space consumed by physical buttons in the screen - if a phone has)
     * i.e. This is the true / total dimensions of the device
     */
    public Point getRealScreenSize() {


        // getRealSize includes the space taken by system bars; (0, 0) is returned when no display
        // is available.
        WindowManager windowManager =
                (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = null;
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        }
        Point size = new Point();
        if (display != null) {
            display.getRealSize(size);
        }
        return size;



    }




    /**
     * Non-zero only outside dialogs on screens with a navigation bar, in landscape. ROTATION_90
     * with a 126 px bar gives -63. ROTATION_270 gives +63 when the left inset equals the bar
     * height, else -63. Portrait and dialogs get 0.
     */
    private int getXPosition(View rootView) {
        Log.d(TAG,"getXPosition mInDialog: " + mInDialog);
        int statusBareHeight = getStatusBarHeight();
        int rotationMode = getRotationCode();

        Log.d(TAG,"getXPosition statusBareHeight: " + statusBareHeight);
        /**
         * NO DIALOG &
         * Normal mode
         */
        if(!mInDialog && isHaveHardNavigationBar()) {
            if (rotationMode == Surface.ROTATION_90){
                return -roundUp(getNavigationBarHeight(rootView), 2);
            }else if (rotationMode == Surface.ROTATION_270) {

                int left = getVisibleDisplayRect(rootView).left;
                if(left == getNavigationBarHeight(rootView)){
                    return getNavigationBarHeight(rootView)/2;
                }else {
                    return -roundUp(getNavigationBarHeight(rootView), 2);
                }
            }
        }
        return 0;
    }


    /**
     * Gap between the visible frame's bottom and the physical screen bottom, e.g. 2400 - 2274 =
     * 126.
     */
    private int getDialogMarginBottom(View rootView){

        Rect rootViewRect = getVisibleDisplayRect(rootView);
        int physicalScreenHeight = getPhysicalScreenHeight();


        int rotationMode = getRotationCode();


        Log.d(TAG,"getDialogMarginBottom bar rotationMode: " + rotationMode);

        int cal = physicalScreenHeight - rootViewRect.bottom;

        Log.d(TAG,"getDialogMarginBottom  raw cal: " + cal);

        return cal;

    }

    /**
     * Width of the visible frame, e.g. left 0 and right 1080 give 1080; in landscape this excludes
     * a side navigation bar.
     */
    private int getScreenWidth(View rootView) {
        Rect displayView = getVisibleDisplayRect(rootView);
        int width = displayView.right - displayView.left;
        Log.d(TAG,"getScreenWidth width: " + width);

        return width;
    }


    /**
     * Runs 250 ms later so the popup has been laid out before it is measured. A keyboard top of 0
     * means it is not on screen yet, so nothing moves.
     */
    private void translateParentView(){
        Log.d(TAG,"showSecureKeyboard repair translateParentView: ");
        this.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                Log.d(TAG,"showSecureKeyboard do translateParentView: ");

                if(mKbView == null){
                    return;
                }

                int[] fieldLocation = new int[2];
                getLocationOnScreen(fieldLocation);

                int[] keyboardLocation = new int[2];
                mKbView.getLocationOnScreen(keyboardLocation);

                int fieldY = fieldLocation[1];

                int keyboardY = keyboardLocation[1];

                if(keyboardY == 0){
                    return;
                }
                // Positive when the field's top is lower than one field-height above the keyboard.
                // Example: field top 1500, height 150, keyboard top 1400 gives 1500 - 1250 = 250,
                // so the host moves up 250.
                int diffValue = fieldY - (keyboardY - getHeight());
                Log.d(TAG,"showSecureKeyboard do translateParentView diffValue: " + diffValue);

                if(diffValue > 0){
                    putParentViewUp(-diffValue);
                }
            }
        }, 250);

    }

    /**
     * The listener removes itself on its first callback, so each call moves the popup once, on the
     * next root layout, using the SDK 24 formula.
     */
    private void translatePopUpView(final View rootView){
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rootView.removeOnLayoutChangeListener(this);

                if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {

                    int[] onScreenLocation1 = new int[2];
                    getRootView().getLocationOnScreen(onScreenLocation1);

                    int keyboardOffset = getAppUsableScreenSize().y  - onScreenLocation1[1] - convertDpToPixel(220);
                    Log.d(TAG,"showSecureKeyboard translatePopUpView mKeyboardOffset(yPOS): " + keyboardOffset);
                    int xPOS1 = getXPosition(rootView);
                    Log.d(TAG,"showSecureKeyboard translatePopUpView translatePopUpView xPOS: " + xPOS1);
                    int screenWidth = getScreenWidth(rootView);
                    Log.d(TAG,"showSecureKeyboard translatePopUpView screenWidth: " + screenWidth);
                    mKeyboardPopupWindow.update(xPOS1, keyboardOffset, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        });
    }

    /**
     * Reshows only while a popup object still exists, for example after a system dialog took
     * window focus. Any loss of focus, or a field without a popup, dismisses.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d(TAG,"showSecureKeyboard onWindowFocusChanged hasWindowFocus: " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);

        boolean isFocused = this.isFocused();

        Log.d(TAG,"showSecureKeyboard onWindowFocusChanged isFocused: " + isFocused);

        if (isFocused && mKeyboardPopupWindow != null) {
            Log.d(TAG,"showSecureKeyboard onWindowFocusChanged case 1: " );
           showSecureKeyboard(DEFAULT_STATE);
        } else {
            Log.d(TAG,"showSecureKeyboard onWindowFocusChanged case 2: " );
            dismissSecureKeyboard();
        }
    }


    /**
     * Back is consumed only while the popup is showing; otherwise it goes to the normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mKeyboardPopupWindow != null  && mKeyboardPopupWindow.isShowing()) {
            dismissSecureKeyboard();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }



    /**
     * performClick runs for every touch event, not just clicks. On release the system keyboard is
     * hidden at once and the secure one is shown 200 ms later.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        performClick();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            disableSystemKeyboard();
            Log.d(TAG,"showSecureKeyboard onTouchEvent ACTION_UP");

            this.postDelayed(() -> showSecureKeyboard(DEFAULT_STATE), 200);

        }
        return super.onTouchEvent(event);
    }

    /**
     * The host shift is reset even when nothing is showing. Listeners are notified only if a
     * visible popup was dismissed; the layout listener then stays attached only if a popup object
     * remains.
     */
    private void dismissSecureKeyboard() {
        putParentViewUp(0);
        if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
            Log.d(TAG,"showSecureKeyboard dismissSecureKeyboard");
            mKeyboardPopupWindow.dismiss();
            mKeyboardPopupWindow = null;
            handleVKKeyboardListener(false);
            handleVKKeyBoardDialog(false);
        }
        registerLayoutListener(mKeyboardPopupWindow != null );
    }

    /**
     * Only code 10 is handled, by dismissing the keyboard; other codes are ignored here.
     */
    @Override
    public void onSpecialKeyClicked(int code) {
        if (code == 10) {
            dismissSecureKeyboard();
        }
    }

    /**
     * Recording the rotation here keeps the following onLayout from treating it as a change. A
     * visible keyboard is dismissed and reshown 150 ms later in the default lower-case state.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        mRotation = getRotationCode();


        handleVKKeyBoardDialog(false);
        if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
            dismissSecureKeyboard();
            //ReShow
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"showSecureKeyboard onConfigurationChanged delay 150ms");
                    showSecureKeyboard(DEFAULT_STATE);
                }
            }, 150);
        }
    }

    /**
     * Three paths: a rotation change while showing rebuilds the keyboard; an unchanged rotation
     * with a popup repositions it; a rotation change with nothing showing does nothing and leaves
     * mRotation as it was. Dialogs also reach this through layoutChangeListener.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View rootView = this.getRootView();
        int rotationCode = getRotationCode();
        boolean isDiffRota = mRotation != rotationCode;
        boolean isShowing = false;

            Log.d(TAG, "TN new 6");
            if (mKeyboardPopupWindow != null && mKeyboardPopupWindow.isShowing()) {
                isShowing = true;
            }

            if (isShowing && isDiffRota) {
                mRotation = rotationCode;
                dismissSecureKeyboard();

                Log.d(TAG,"showSecureKeyboard onLayout");
                showSecureKeyboard(DEFAULT_STATE);
            } else if (!isDiffRota) {
                if (mKeyboardPopupWindow != null) {
                    int height = mKeyboardPopupWindow.getHeight();
                    int xPos, yPos;
                    int width;

                    if (rotationCode == Surface.ROTATION_270 || rotationCode == Surface.ROTATION_90) {

                        int landScapeHeight = getNavigationBarHeight(rootView);
                        Log.d(TAG,"onLayout updateKeyboard navigationBarHeight: " + landScapeHeight);
                        // With no navigation bar in landscape the popup is rebuilt rather than
                        // moved, keeping the user's current caps state.
                        if (landScapeHeight == 0){
                            CapsLockState currentState = mVkKeyboardView.getCapsLockState();
                            dismissSecureKeyboard();
                            showSecureKeyboard(currentState);
                            return;
                        }else {
                            width = getScreenWidth(rootView);
                            // Shifts left by half the bar height, e.g. 126 gives -63, to centre
                            // the popup over the visible frame.
                            xPos = -landScapeHeight / 2;
                            yPos = 0;
                        }
                    } else {

                        xPos = getXPosition(rootView);
                        yPos = getYPosition(rootView);
                        width = mKeyboardPopupWindow.getWidth();
                        height = mKeyboardPopupWindow.getHeight();
                    }

                    Log.d(TAG,"onLayout updateKeyboard xPos: " + xPos);
                    Log.d(TAG,"onLayout updateKeyboard yPos: " + yPos);
                    Log.d(TAG,"onLayout updateKeyboard width: " + width);
                    // After the update the host shift and dialog position are recomputed, as in
                    // showSecureKeyboard.
                    mKeyboardPopupWindow.update(xPos, yPos, width, height);
                    translateParentView();
                    updatePositionWhenIndialog();
                }
            }
    }



    /**
     * Listeners are told right away, but the keyboard appears 200 ms later; the dialog listener is
     * skipped in landscape.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            int rotationCode = getRotationCode();
            handleVKKeyboardListener(true);
            if (rotationCode != Surface.ROTATION_90 && rotationCode != Surface.ROTATION_270)
                handleVKKeyBoardDialog(true);
            Log.d(TAG,"showSecureKeyboard onFocusChanged focused");
            this.postDelayed(() -> showSecureKeyboard(DEFAULT_STATE), 200);
        } else {
            dismissSecureKeyboard();
        }
    }




    /**
     * newY is zero or negative. With adjustMode and a linear, relative, frame or constraint layout
     * parent, its bottom margin becomes |newY|, e.g. -250 gives 250. Otherwise the root (dialogs)
     * or the root's first child is translated by newY; 0 undoes either.
     */
    private void putParentViewUp(int newY) {
        if(adjustMode) {
            View viewToPush = (View) this.getParent();
            Log.d(TAG,"showSecureKeyboard putParentViewUp setTranslationY:" + newY);
            ViewGroup.LayoutParams layoutParams = viewToPush.getLayoutParams();
            int absDelta = Math.abs(newY);
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).bottomMargin = absDelta; // for vertical linear layouts
                viewToPush.setLayoutParams(layoutParams);
            } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).bottomMargin = absDelta;
                viewToPush.setLayoutParams(layoutParams);
            } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).bottomMargin = absDelta;
                viewToPush.setLayoutParams(layoutParams);
            } else if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) layoutParams).bottomMargin = absDelta;
                viewToPush.setLayoutParams(layoutParams);
            }else {
                View rootView = this.getRootView();
                Log.d(TAG,"showSecureKeyboard putParentViewUp rootView:" + rootView);
                if (mInDialog) {
                    rootView.setTranslationY(newY);
                    rootView.invalidate();
                } else {

                    ((ViewGroup) rootView).getChildAt(0).setTranslationY(newY);
                    ((ViewGroup) rootView).getChildAt(0).invalidate();
                }
            }
        } else {
            View rootView = this.getRootView();
            Log.d(TAG,"showSecureKeyboard putParentViewUp rootView:" + rootView);
            if(mInDialog) {
                rootView.setTranslationY(newY);
                rootView.invalidate();
            } else {
                ((ViewGroup)rootView).getChildAt(0).setTranslationY(newY);
                ((ViewGroup)rootView).getChildAt(0).invalidate();
            }
        }
    }

    /**
     * Turns off the soft input on focus through reflection, ignoring any exception, then asks the
     * input method manager to hide a keyboard already open for this window.
     */
    private void disableSystemKeyboard()
    {
        try
        {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[] { boolean.class });
            method.setAccessible(true);
            method.invoke(this, false);
        }
        catch (Exception e)
        {}

        this.setFocusable(true);

        Log.d(TAG,"Trying to hide the system keyboard");
        InputMethodManager img = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (img != null)
        {
            img.hideSoftInputFromWindow(this.getWindowToken(), 0);
            Log.d(TAG,"Trying to hide the system keyboard successful");
        } else {
            Log.d(TAG,"Trying to hide the system keyboard failed");
        }
    }


    /**
     * The first connection marks initialization so the delayed check shows the keyboard even
     * without a native keyboard; later connections show it only if a native keyboard is measured.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.d(TAG, "onCreateInputConnection, " + getHashCode());

        if(mInputConn == null) {
            isInputMethodInitializing = true;

        }

        mInputConn = super.onCreateInputConnection(outAttrs);

        int inputClass = outAttrs.inputType & InputType.TYPE_MASK_CLASS;

        if (inputClass == InputType.TYPE_CLASS_TEXT) {
            Log.d(TAG, "TYPE_CLASS_TEXT");
            // disable inline suggestion
            outAttrs.inputType ^= outAttrs.inputType;
            outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }


        // The 200 ms delay gives the system keyboard time to appear so isNativeKeyboardVisible can
        // see it.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNativeKeyboardVisible() || isInputMethodInitializing) {
                    isInputMethodInitializing = false;
                    Log.d(TAG,"showSecureKeyboard onCreateInputConnection delayed 200ms");
                    showSecureKeyboard(DEFAULT_STATE);
                }
            }
        }, 200);

        return mInputConn;
    }

    @Override
    public boolean performClick () {
        return super.performClick();
    }

    /**
     * Needs an Activity in the context chain; heightPixels from the display metrics is the height
     * compared in isNativeKeyboardVisible.
     */
    private int getUsableScreenHeight() {
        Activity activity = getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Replaces the selection, or inserts at the caret, through a filtered copy, then writes the
     * whole text back and places the caret after the input. Any exception is logged and leaves the
     * field unchanged.
     */
    public void addText(String input) {
        try {
            int selStart = this.getSelectionStart();
            int selEnd = this.getSelectionEnd();
            Editable editable = this.getText();
            InputFilter filters[] = editable.getFilters();
            mInputEditable.delete(0, mInputEditable.length());
            mInputEditable.setFilters(filters);

            mInputEditable.insert(0, input);
            Log.d(TAG, "mInputEditable length: " + mInputEditable.length());

            mEditableCopy.delete(0, mEditableCopy.length());
            // The current text is copied before the filters are set, so only the new input passes
            // through them.
            mEditableCopy.insert(0, editable.toString());
            mEditableCopy.setFilters(filters);

            Log.d(TAG, "mEditableCopy length: " + mEditableCopy.length());

            int newLength;
            int oldLength = editable.length();
            if (selStart == selEnd) {
                newLength = mEditableCopy.insert(selStart, input).length();
            } else {
                newLength = mEditableCopy.replace(selStart, selEnd, input).length();
            }

            // Examples: "ab" with caret 1 and input "X" gives "aXb"; it is longer, 2 - 1 = 1
            // character trails, so caret 3 - 1 = 2. "abc" with 1..2 replaced by "X" keeps length
            // 3, so caret 2. "abcd" with 1..3 replaced gives "aXd"; shorter, so 3 - 2 + 1 = 2.
            int newSelPosition;
            if (newLength > oldLength) {
                Log.d(TAG,"newLength > oldLength");
                int numCharsFrmOriginalAtEnd = oldLength - selEnd;
                newSelPosition = mEditableCopy.length() - numCharsFrmOriginalAtEnd;
            } else if (newLength == oldLength) {
                Log.d(TAG,"newLength == oldLength");
                newSelPosition = selEnd;
            } else {
                Log.d(TAG,"newLength < oldLength");
                int charsDeleted = selEnd - selStart;
                int charsInserted = selEnd - charsDeleted;
                charsInserted += mInputEditable.toString().length();
                newSelPosition = charsInserted ;
            }

            this.setText(mEditableCopy.toString());
            setSelection(newSelPosition);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

    }

    /**
     * The global mode picks the behaviour: "none" and unknown modes use the default menu,
     * "disable" shows a toast and refuses, and "shared" handles cut, copy, paste and select-all
     * itself and reports any other id as handled without acting.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (COPY_PASTE_NORMAL.equals(Config.globalCopyPaste)){
            Log.d(TAG, "debugging secureclipboard none");
            return super.onTextContextMenuItem(id);
        } else if (COPY_PASTE_DISABLE.equals(Config.globalCopyPaste)){
            Log.d(TAG, "debugging secureclipboard disable");
            Toast.makeText(this.getContext(),"Cut/Copy/Paste disabled",Toast.LENGTH_LONG).show();
            return false;
        } else if (COPY_PASTE_SHARED.equals(Config.globalCopyPaste)) {
            Log.d(TAG, "debugging secureclipboard shared");
            int selStart, selEnd;
            try {
                switch (id) {
                    case android.R.id.cut:
                        Log.d(TAG, "cut");
                        putSelectionInClipboard(id);
                        return true;
                    case android.R.id.copy:
                        Log.d(TAG, "copy");
                        putSelectionInClipboard(id);
                        return true;
                    case android.R.id.paste:
                        Log.d(TAG, "paste");
                        getSelectionInClipboard();
                        return true;
                    case android.R.id.selectAll:
                        Log.d(TAG, "select all");
                        selStart = 0;
                        selEnd = this.getText().length();
                        this.setSelection(selStart, selEnd);
                        return true;
                }
            }catch (VGException e) {

                // Any VGException from the clipboard path refuses the action.
                Log.e(TAG,"debugging secureclipboard disable due to out of memory error");
                return false;
            }
            return true;
        }else{
            return super.onTextContextMenuItem(id);
        }

    }

    /**
     * Cut deletes the selection and copy collapses it to its end before the clip is written. When
     * a customer key is configured, the clipboard gets the hex text of the encrypted bytes instead
     * of the plain selection.
     */
    private void putSelectionInClipboard(int id) throws VGException {
        int selStart = this.getSelectionStart();
        int selEnd = this.getSelectionEnd();
        CharSequence selectedText = getText().subSequence(selStart, selEnd);
        if (id == android.R.id.cut) {
            this.getText().replace(selStart, selEnd, "");
        } else if (id == android.R.id.copy) {
            setSelection(selEnd);
        }
        if(Config.customerKey != null) {
            byte[] cipherText = SimpleCryptoUtil.newEncrypt(selectedText.toString().getBytes(), Config.customerKey);
            char[] cipherTextHex = Utility.encodeHex(cipherText);

            setPrimaryClip(new String(cipherTextHex));
        } else {
            setPrimaryClip(selectedText);
        }
    }

    private void setPrimaryClip(CharSequence input) {
        Log.w(TAG, "setPrimaryClip length: " + input.length());
        ClipboardManager clipboard = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip is stored with an empty label.
            clipboard.setPrimaryClip(ClipData.newPlainText("", input));
        }
    }

    /**
     * Takes the last item of the primary clip, or "" when there is none, and inserts it through
     * addText. The text is hex-decoded and decrypted only when a customer key is set; if either
     * step throws, the raw clipboard text is pasted.
     */
    private void getSelectionInClipboard() {
        CharSequence input = "";
        ClipboardManager clipboard = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            int idxLastItem = clipboard.getPrimaryClip().getItemCount() - 1;
            // the last item of the primary clip is pasted
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(idxLastItem);
            if (item.getText() != null) {
                input = item.getText();
            }
        }
        try {
            byte[] cipherText = Utility.hexStringToByteArray(input.toString());
            if(Config.customerKey != null) {
                input = new String(SimpleCryptoUtil.newDecrypt(cipherText, Config.customerKey));
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
            //pass to prevent crashing
        }
        addText(input.toString());
    }

    /**
     * Reports the keyboard's min width and height, or zeros on hide; skipped while no listener or
     * keyboard view exists.
     */
    private void handleVKKeyboardListener(Boolean isKeyboardShow) {
        if(mVKSecureKeyboardListener != null && mKbView != null){
            if(isKeyboardShow){
                mVKSecureKeyboardListener.onVKSecureKeyboardChanged(true, mKbView.getKeyboard().getMinWidth(), mKbView.getKeyboard().getHeight());
            }else {
                mVKSecureKeyboardListener.onVKSecureKeyboardChanged(false, 0, 0);
            }
        }
    }

    /**
     * Same as handleVKKeyboardListener but only for fields marked as in a dialog, and reports only
     * the height.
     */
    private void handleVKKeyBoardDialog(Boolean isKeyboardDialogShow) {

        if(mVKSecureDialogListener != null && mKbView != null && mInDialog){
            if(isKeyboardDialogShow){

                mVKSecureDialogListener.onVKKeyBoardDialogChanged(true, mKbView.getKeyboard().getHeight());
            }else {
                mVKSecureDialogListener.onVKKeyBoardDialogChanged(false, 0);
            }
        }
    }


    /**
     * Walks the whole context chain, keeping the decor view of the last Activity met. The listener
     * is removed first so repeated calls never attach it twice, then re-added only when requested.
     */
    private void registerLayoutListener(boolean isRegister) {

        View rootview = null;
        Context context = getContext();
        while (context instanceof ContextThemeWrapper || context instanceof android.view.ContextThemeWrapper || context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                rootview = ((Activity) context).getWindow().getDecorView().getRootView();
            }
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        if (rootview != null) {
            Log.d(TAG,"registerLayoutListener rootview Activity " + rootview);
            rootview.removeOnLayoutChangeListener(layoutChangeListener);
            if (isRegister) {
                rootview.addOnLayoutChangeListener(layoutChangeListener);
                Log.d(TAG,"registerLayoutListener");
            }
        }
    }


    /**
     * Relays decor-view layout changes to onLayout only for dialog fields, passing the decor's
     * bounds, so the popup follows the dialog as it moves or resizes.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            Log.d("DevUser","onLayoutChange occur isDialog " + mInDialog);
            if(mInDialog){
                onLayout(true, left, top, right, bottom);
            }
        }
    };
}
