package com.caldefen.android.secure.keyboard;

/**
 * Told by VKKeyboardView about a special key before that key's own action runs. Only the enter
 * key (code 10) is reported.
 */
interface KeyboardListener {

    void onSpecialKeyClicked(int code);
}
