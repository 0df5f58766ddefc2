package com.caldefen.android.secure.keyboard;

/**
 * Set by the host app on a VKSecureEditText to learn when the secure keyboard is shown or hidden.
 */
public interface OnVKSecureKeyboardListener {

    /**
     * @param shown  true when the keyboard is shown, false when it is dismissed
     * @param width  the keyboard's minimum width in pixels, 0 when hidden
     * @param height the keyboard's height in pixels, 0 when hidden
     */
    void onVKSecureKeyboardChanged(boolean shown, int width, int height);
}
