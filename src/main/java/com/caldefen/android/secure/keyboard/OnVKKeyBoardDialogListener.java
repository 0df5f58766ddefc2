package com.caldefen.android.secure.keyboard;

/**
 * Set by the host app on a VKSecureEditText placed in a dialog (inDialog mode), so the host can
 * lift the dialog above the secure keyboard.
 */
public interface OnVKKeyBoardDialogListener {

    /**
     * @param shown          true when the keyboard is shown, false when it is dismissed
     * @param keyboardHeight the keyboard's height in pixels, 0 when hidden
     */
    void onVKKeyBoardDialogChanged(boolean shown, int keyboardHeight);
}
