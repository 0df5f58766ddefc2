/*
 * Drives an on-screen keyboard that types into a VKSecureEditText, using qwerty layouts for the
 * text input class and a number pad for the number, phone and datetime classes. getKeyboardView
 * must run first, because it inflates the view, builds the Keyboard objects and registers this
 * listener, and every later key callback relies on those fields. Key presses arrive through the
 * debouncing base class. onVKey dispatches by comparing the active Keyboard by identity with the
 * stored layouts, and onDoubleTapVKey toggles locked caps. mCapsLockState records the case mode
 * and is read back when the user returns from the symbol pages.
 */
package com.caldefen.android.secure.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;

import com.caldefen.android.internal.vguard.util.Log;

import java.util.List;

public class VKKeyboardView extends DebounceOnKeyboardActionListener {
	private final static String TAG = "VKKeyboardView";

	private final VKSecureEditText mEditText;
	private final Context mCtx;
	/**
	 * When true, the digit keys of the number pad get shuffled labels and codes each time
	 * getKeyboardView builds the pad.
	 */
	private final boolean mRandomized;
	private KeyboardView mKeyboardView;

	private Keyboard mCurrentKeyboard;
	private Keyboard mKeyboardNumbers;
	private Keyboard mKeyboardQwerty;

	private Keyboard mKeyboardQwertyCaps;
	private Keyboard mKeyboardNumbersSymbols;
	private Keyboard mKeyboardNumbersSymbols2;

	private KeyboardListener mListener;
	/**
	 * In LOWER the letters are lower case. In UPPER the caps layout lasts for one typed key and
	 * then reverts. In UPPER_ALL the caps layout stays until shift is pressed again.
	 */
	private CapsLockState mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;

	// character codes of '0'..'9'
	private static final int NUMBER_CODES[] = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

	static final int RETURN_CODE = 10; // Enter code
	private static final int SHIFT_CODE = -1;
	private static final int NUM_SYM_CODE = -2;
	private static final int DELETE_CODE = -5;

	VKKeyboardView(final VKSecureEditText editText, final boolean randomized, KeyboardListener listener, CapsLockState capsLockState) {
		mEditText = editText;
		mCtx = editText.getContext();
		mRandomized = randomized;
		mListener = listener;
		mCapsLockState = capsLockState;
	}

	public CapsLockState getCapsLockState() {
		return mCapsLockState;
	}

	KeyboardView getKeyboardView() {
		final LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			mKeyboardView = (KeyboardView) inflater.inflate(VKeySecureKeypad.VKSecureKeyboardLayout, null);

		}
		mKeyboardView.setPreviewEnabled(false);

		// Only the class bits of the input type choose the layout; the variation and flag bits are
		// masked off.
		int type = mEditText.getInputType() & InputType.TYPE_MASK_CLASS;

		if (type == InputType.TYPE_CLASS_TEXT) {
			mKeyboardQwerty = new Keyboard(mCtx, VKeySecureKeypad.qwertyLayout);
			mKeyboardQwertyCaps = new Keyboard(mCtx, VKeySecureKeypad.qwertyCapsLayout);
			mKeyboardNumbersSymbols = new Keyboard(mCtx, VKeySecureKeypad.numbersSymbolsLayout);
			mKeyboardNumbersSymbols2 = new Keyboard(mCtx, VKeySecureKeypad.numbersSymbolsLayout2);

			// Both one-shot and locked upper case start on the caps layout.
			if (mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER || mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL) {
				mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
			}
			else {
				mKeyboardView.setKeyboard(mKeyboardQwerty);
			}
		}
		else if (type == InputType.TYPE_CLASS_NUMBER || type == InputType.TYPE_CLASS_PHONE || type == InputType.TYPE_CLASS_DATETIME) {
			mKeyboardNumbers = new Keyboard(mCtx, VKeySecureKeypad.numbersLayout);
			mKeyboardView.setKeyboard(mKeyboardNumbers);
			if (mRandomized) {
				randomizedNumberPad();
			}
		}

		mCurrentKeyboard = mKeyboardView.getKeyboard();
		mKeyboardView.setOnKeyboardActionListener(this);
		return mKeyboardView;
	}

	private void insertTyped(final int primaryCode) {
		// The key code is cast to a UTF-16 char, so layout codes must be character values; for
		// example, 97 inserts "a".
		String typed = String.valueOf((char) primaryCode);
		mEditText.addText(typed);
	}

	private void handleBackspace() {
		// Deletion goes through the edit text's own key handling as a KEYCODE_DEL press, rather
		// than by editing its text directly.
		mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}

	private void handleEnter() {
		// The listener is told about Enter before the edit text runs its editor action.
		mListener.onSpecialKeyClicked(RETURN_CODE);
		int imeOptions = mEditText.getImeOptions();
		// Only the action bits of imeOptions are passed on, such as IME_ACTION_DONE, with flags
		// such as IME_FLAG_NO_EXTRACT_UI stripped off.
		int actionId = imeOptions & EditorInfo.IME_MASK_ACTION;
		mEditText.onEditorAction(actionId);
	}

	private void randomizedNumberPad() {
		UniqueRandom uniqueRand = new UniqueRandom();
		// The pool holds 0 to 9, and each digit key draws one value without repeats, so ten digit
		// keys receive a permutation of the digits.
		uniqueRand.setData(0, 9);

		mCurrentKeyboard = mKeyboardView.getKeyboard();
		if (mCurrentKeyboard == mKeyboardNumbers) {
			List<Keyboard.Key> keys = mCurrentKeyboard.getKeys();
			for (Keyboard.Key key : keys) {
				// Only keys whose first code is '0' to '9' (48 to 57) are rewritten. The label and
				// code change together so the shown digit matches the typed one; for example, a
				// draw of 7 sets the label "7" and the code 55.
				if (key.codes[0] >= 48 && key.codes[0] <= 57) {
					int rand = uniqueRand.random();
					key.label = "" + rand;
					key.codes[0] = NUMBER_CODES[rand];
				}
			}
		}
	}

	@Override
	public void onDoubleTapVKey(int primaryCode, int[] keycode) {

		Log.d(TAG, "onDoubleTapVKey:" + primaryCode);

		Keyboard currentKeyboard = mKeyboardView.getKeyboard();

		mCurrentKeyboard = currentKeyboard;

		// Double tap only acts on shift. Any layout other than lower-case qwerty, including the
		// caps layout, takes the branch to lower case.
		if (primaryCode == SHIFT_CODE) {

			// Qwerty keyboard shift
			if (currentKeyboard == mKeyboardQwerty) {
				Log.d(TAG, "lower to UpperAll");
				mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
				mCapsLockState = CapsLockState.CAPS_LOCK_STATE_UPPER_ALL;

			}
			else {
				Log.d(TAG, "UpperAll to lower");
				mKeyboardView.setKeyboard(mKeyboardQwerty);
				mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
			}
		}
	}

	@Override
	public void onVKey(int primaryCode, int[] keycode) {

		Log.d(TAG, "onVKey:" + primaryCode);
		Log.d(TAG, "onVKey mCapsLockState:" + mCapsLockState);

		// The branches compare Keyboard references, so only the objects built in getKeyboardView
		// are recognised.
		Keyboard currentKeyboard = mKeyboardView.getKeyboard();

		mCurrentKeyboard = currentKeyboard;

		// qwerty keypad
		if (mCurrentKeyboard == mKeyboardQwerty) {
			switch (primaryCode) {
			case RETURN_CODE:
				handleEnter();
				break;
			case DELETE_CODE:
				handleBackspace();
				break;
			case SHIFT_CODE:
				// A single shift on lower case gives one-shot caps; renderToQwertyLowerCase below
				// leaves it alone because the code is SHIFT.
				mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
				mCapsLockState = CapsLockState.CAPS_LOCK_STATE_UPPER;
				break;
			case NUM_SYM_CODE:
				mKeyboardView.setKeyboard(mKeyboardNumbersSymbols);
				break;
			default:
				insertTyped(primaryCode);
				break;
			}

			renderToQwertyLowerCase(primaryCode);

		}
		else if (mCurrentKeyboard == mKeyboardQwertyCaps) {
			switch (primaryCode) {
			case RETURN_CODE:
				handleEnter();
				break;
			case DELETE_CODE:
				handleBackspace();
				break;
			case SHIFT_CODE:
				// Shift on the caps layout returns to lower case, whether the caps were one-shot
				// or locked.
				mKeyboardView.setKeyboard(mKeyboardQwerty);
				mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
				break;
			case NUM_SYM_CODE:
				mKeyboardView.setKeyboard(mKeyboardNumbersSymbols);
				break;
			default:
				// Character.toUpperCase maps the code before insertion, so 97 becomes 65 and
				// inserts "A".
				insertTyped(Character.toUpperCase(primaryCode));
			}

			// With one-shot caps, a typed key drops back to lower case: shift then 'a' inserts "A"
			// and switches to qwerty. Locked caps stay on.
			renderToQwertyLowerCase(primaryCode);

		}
		// first page of number+symbol
		else if (mCurrentKeyboard == mKeyboardNumbersSymbols) {
			switch (primaryCode) {
			case RETURN_CODE:
				handleEnter();
				break;
			case DELETE_CODE:
				handleBackspace();
				break;
			case SHIFT_CODE:
				// On the symbol pages shift flips between the two pages instead of changing case.
				mKeyboardView.setKeyboard(mKeyboardNumbersSymbols2);
				break;
			case NUM_SYM_CODE:
				// Only locked caps bring back the caps layout; every other state returns to
				// lower-case qwerty.
				if (mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL)
					mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
				else
					mKeyboardView.setKeyboard(mKeyboardQwerty);
				break;
			default:
				insertTyped(primaryCode);
				break;
			}
		}
		// second page of number+symbol
		else if (mCurrentKeyboard == mKeyboardNumbersSymbols2) {
			switch (primaryCode) {
			case RETURN_CODE:
				handleEnter();
				break;
			case DELETE_CODE:
				handleBackspace();
				break;
			case SHIFT_CODE:
				mKeyboardView.setKeyboard(mKeyboardNumbersSymbols);
				break;
			case NUM_SYM_CODE:
				if (mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER_ALL)
					mKeyboardView.setKeyboard(mKeyboardQwertyCaps);
				else
					mKeyboardView.setKeyboard(mKeyboardQwerty);
				break;
			default:
				insertTyped(primaryCode);
				break;
			}
		}
		// number pad
		else if (mCurrentKeyboard == mKeyboardNumbers) {
			// The number pad has no shift or symbol switching. When randomized, the typed value is
			// the shuffled code, so the input matches the label.
			switch (primaryCode) {
			case RETURN_CODE:
				handleEnter();
				break;
			case DELETE_CODE:
				handleBackspace();
				break;
			default:
				insertTyped(primaryCode);
				break;
			}
		}
	}

	/**
	 * Ends one-shot caps after a typed key. It acts only in state UPPER and only on the caps
	 * layout, and never for the shift or symbol keys, which change layouts themselves.
	 */
	public void renderToQwertyLowerCase(int primaryCode) {
		if (primaryCode != SHIFT_CODE && primaryCode != NUM_SYM_CODE && mCapsLockState == CapsLockState.CAPS_LOCK_STATE_UPPER) {
			mCurrentKeyboard = mKeyboardView.getKeyboard();
			if (mCurrentKeyboard == mKeyboardQwertyCaps) {
				mKeyboardView.setKeyboard(mKeyboardQwerty);
				mCapsLockState = CapsLockState.CAPS_LOCK_STATE_LOWER;
			}
		}
	}
}
