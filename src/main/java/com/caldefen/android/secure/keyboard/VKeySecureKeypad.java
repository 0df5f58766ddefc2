/*
 * Holds static resource ids for the secure keyboard: the layout and keyboard XML ids read by
 * VKKeyboardView, and the attribute indexes. None is assigned here, so each must be set before
 * getKeyboardView inflates or builds a layout.
 */
package com.caldefen.android.secure.keyboard;

public class VKeySecureKeypad {

    /**
     * Resource ids used by the secure keyboard
     */
    public static int VKSecureEditTextAttrs[] = null;
    public static int VKSecureEditTextInDialogIdx;
    public static int VKSecureEditTextRandomizedIdx;
    public static int VKSecureEditTextAdjustModeIdx;

    public static int VKSecureKeyboardLayout;

    public static int qwertyLayout;
    public static int qwertyCapsLayout;
    public static int numbersSymbolsLayout;
    public static int numbersSymbolsLayout2;
    public static int numbersLayout;
    public static int numbersLayoutHorizontal;
}
