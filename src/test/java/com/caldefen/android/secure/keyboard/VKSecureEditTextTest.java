/*
 * Drives VKSecureEditText under Robolectric as a user would: focus brings up a KeyboardView, and
 * each tap lands as touch events at the middle of a key. Before each test the static layout and
 * styleable ids of VKeySecureKeypad are filled in as a host app would. After each test the shared
 * Config clipboard policy and customer key are cleared, so one test's policy does not reach the
 * next. The tests cover typing across keyboard pages, shift and caps lock, the randomized number
 * pad, delete and enter, showing and hiding with focus, and the clipboard policy.
 */
package com.caldefen.android.secure.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caldefen.android.R;
import com.caldefen.android.internal.vguard.util.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class VKSecureEditTextTest {

    /**
     * The activity, and the vertical layout that each test adds its fields to; both are rebuilt
     * before every test.
     */
    private Activity activity;
    private LinearLayout root;

    @Before
    public void hostSetsTheKeypadIds() {
        // Static fields, so they persist across tests; they are set before the activity and any
        // field are made.
        VKeySecureKeypad.VKSecureEditTextAttrs = R.styleable.VKSecureEditText;
        VKeySecureKeypad.VKSecureEditTextInDialogIdx = R.styleable.VKSecureEditText_inDialog;
        VKeySecureKeypad.VKSecureEditTextRandomizedIdx = R.styleable.VKSecureEditText_randomized;
        VKeySecureKeypad.VKSecureEditTextAdjustModeIdx = R.styleable.VKSecureEditText_adjustMode;
        VKeySecureKeypad.VKSecureKeyboardLayout = R.layout.vk_keyboard;
        VKeySecureKeypad.qwertyLayout = R.xml.vk_qwerty;
        VKeySecureKeypad.qwertyCapsLayout = R.xml.vk_qwerty_caps;
        VKeySecureKeypad.numbersSymbolsLayout = R.xml.vk_symbols;
        VKeySecureKeypad.numbersSymbolsLayout2 = R.xml.vk_symbols2;
        VKeySecureKeypad.numbersLayout = R.xml.vk_numbers;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
    }

    @After
    public void resetPolicy() {
        // Config is static, so the disable or shared policy set by the clipboard test would
        // otherwise still apply in later tests.
        Config.globalCopyPaste = "";
        Config.customerKey = null;
    }

    /**
     * Adding the field to root attaches it to the window so it can take focus; attrs is null
     * except for the randomized pad.
     */
    private VKSecureEditText field(AttributeSet attrs, int inputType) {
        VKSecureEditText f = new VKSecureEditText(activity, attrs);
        f.setInputType(inputType);
        root.addView(f);
        return f;
    }

    /** Focus as the user gives it; the IME framework then asks the field for its input connection. */
    private KeyboardView focus(VKSecureEditText f) {
        f.requestFocus();
        f.onCreateInputConnection(new EditorInfo());
        // Advances the main looper by 200 ms so posted or delayed work, such as showing the
        // keyboard, runs before the search.
        idle(200);
        return shownKeyboard();
    }

    private static void idle(long ms) {
        // idleFor moves Robolectric's looper clock forward and runs whatever falls due; it does
        // not pass wall-clock time, which is why one shift test also calls Thread.sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private KeyboardView shownKeyboard() {
        // Searches every window view the shadow window manager holds, the activity's own included;
        // null means no keyboard is attached.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            KeyboardView kv = find(v);
            if (kv != null) return kv;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first KeyboardView found under v, or null.
     */
    private static KeyboardView find(View v) {
        if (v instanceof KeyboardView) return (KeyboardView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                KeyboardView kv = find(((ViewGroup) v).getChildAt(i));
                if (kv != null) return kv;
            }
        }
        return null;
    }

    /** Taps the key with this label where the user's finger would land. */
    private static void tap(KeyboardView kv, String label) {
        for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
            if (label.contentEquals(k.label)) {
                // Key positions are relative to the keyboard's content area, so the view's padding
                // is added. For example, a key at x 0 and 100 wide under a left padding of 10 is
                // hit at x 60.
                float x = k.x + k.width / 2f + kv.getPaddingLeft(), y = k.y + k.height / 2f + kv.getPaddingTop();
                long t = SystemClock.uptimeMillis();
                kv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // Down and up at the same point 50 ms apart make a short tap, not a long press or
                // a slide.
                kv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Fails when the label is not on the current page, for example tapping A before shift has
        // switched the keyboard to capitals.
        throw new AssertionError("no key " + label + " on the shown keyboard");
    }

    @Test
    public void typingOnTheQwertyKeyboardFillsTheField() {
        VKSecureEditText f = field(null, InputType.TYPE_CLASS_TEXT);
        KeyboardView kv = focus(f);
        tap(kv, "h");
        tap(kv, "i");
        tap(kv, "space");
        // ?123 switches to the numbers and symbols page and #+= to its second page; tap reads
        // kv.getKeyboard() each time, so later taps search the new page's keys.
        tap(kv, "?123");
        tap(kv, "4");
        tap(kv, "#+=");
        idle(250); // -1 is held back for the double-tap window on every page
        tap(kv, "~");
        // abc returns to the letters page.
        tap(kv, "abc");
        tap(kv, "z");
        // h, i, space, 4, ~ and z give hi 4~z; the page-switch keys add no text.
        assertEquals("hi 4~z", f.getText().toString());
    }

    @Test
    public void shiftCapitalisesOneLetterAndDoubleShiftLocksCaps() throws Exception {
        VKSecureEditText f = field(null, InputType.TYPE_CLASS_TEXT);
        KeyboardView kv = focus(f);
        // A single shift: the next key is labelled A, and after that letter the keys show lower
        // case again, hence b.
        tap(kv, "shift");
        idle(250); // no second shift within the double-tap window
        tap(kv, "A");
        tap(kv, "b");
        Thread.sleep(250); // the double-tap window is measured on the wall clock
        tap(kv, "shift");
        // Two shifts within the window lock caps, so both C and D stay capital.
        tap(kv, "shift");
        tap(kv, "C");
        tap(kv, "D");
        assertEquals("AbCD", f.getText().toString());
    }

    @Test
    public void shiftTappedJustBeforeALetterStillCapitalisesIt() {
        VKSecureEditText f = field(null, InputType.TYPE_CLASS_TEXT);
        KeyboardView kv = focus(f);
        // With no idle between shift and the letter, a letter tapped inside the double-tap window
        // must still come out capital.
        tap(kv, "shift");
        tap(kv, "a");
        assertEquals("A", f.getText().toString());
    }

    @Test
    public void randomizedNumberPadHoldsEachDigitOnce() {
        // Asks for a randomized pad; the test checks that each digit key's label matches its code
        // and that 0 to 9 each appear once, whatever the order.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.randomized, "true").build();
        VKSecureEditText f = field(attrs, InputType.TYPE_CLASS_NUMBER);
        KeyboardView kv = focus(f);
        List<String> digits = new ArrayList<>();
        for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
            // Only keys whose first code is a digit character are counted; any other key is
            // skipped.
            if (k.codes[0] >= '0' && k.codes[0] <= '9') {
                assertEquals(String.valueOf((char) k.codes[0]), k.label.toString());
                digits.add(k.label.toString());
            }
        }
        digits.sort(null);
        assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), digits);
        // Taps go by label, so typing works wherever 7 and 0 were placed.
        tap(kv, "7");
        tap(kv, "0");
        assertEquals("70", f.getText().toString());
    }

    @Test
    public void deleteRemovesACharacterAndEnterRunsTheDoneActionAndClosesTheKeyboard() {
        VKSecureEditText f = field(null, InputType.TYPE_CLASS_TEXT);
        // A one-element array lets the lambda write the action id; -1 means no action has run.
        int[] action = {-1};
        f.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
        KeyboardView kv = focus(f);
        tap(kv, "a");
        tap(kv, "b");
        // del removes the last character, b, and leaves a.
        tap(kv, "del");
        assertEquals("a", f.getText().toString());
        // enter must deliver IME_ACTION_DONE to the editor-action listener and also take the
        // keyboard away.
        tap(kv, "enter");
        assertEquals(EditorInfo.IME_ACTION_DONE, action[0]);
        assertNull(shownKeyboard());
    }

    @Test
    public void keyboardShowsWithFocusAndHidesWhenFocusMoves() {
        VKSecureEditText f = field(null, InputType.TYPE_CLASS_TEXT);
        EditText other = new EditText(activity);
        root.addView(other);
        List<String> changes = new ArrayList<>();
        // Records each show or hide as shown:sized, where sized is true only when both width and
        // height are positive.
        f.setKeyBoardListener((shown, w, h) -> changes.add(shown + ":" + (w > 0 && h > 0)));
        assertNotNull(focus(f));
        // Moving focus to a plain EditText must hide the keyboard and report the hide with no
        // size.
        other.requestFocus();
        assertNull(shownKeyboard());
        assertEquals("false:false", changes.get(changes.size() - 1));
        // Earlier in the list, a show with a real size must have been reported.
        assertTrue(changes.contains("true:true"));
    }

    @Test
    public void clipboardIsRefusedOrEncryptedAsTheProfileSays() {
        VKSecureEditText f = field(null, InputType.TYPE_CLASS_TEXT);
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        f.setText("secret");

        // With disable, copy and paste both return false, the clipboard stays empty, the text is
        // unchanged and a toast gives the reason.
        Config.globalCopyPaste = "disable";
        f.selectAll();
        assertFalse(f.onTextContextMenuItem(android.R.id.copy));
        assertFalse(cb.hasPrimaryClip());
        // A clip is placed on the clipboard directly, so the refused paste can be seen to leave
        // the text alone.
        cb.setPrimaryClip(ClipData.newPlainText("", "pasted"));
        assertFalse(f.onTextContextMenuItem(android.R.id.paste));
        assertEquals("secret", f.getText().toString());
        assertEquals("Cut/Copy/Paste disabled", ShadowToast.getTextOfLatestToast());

        // With shared, cut puts 64 hex digits (32 bytes) on the clipboard instead of the text, and
        // pasting that back restores secret.
        Config.globalCopyPaste = "shared";
        Config.customerKey = new byte[16]; // what a licensed start hands the code
        f.selectAll();
        // After selectAll, cut returns true and empties the field.
        assertTrue(f.onTextContextMenuItem(android.R.id.cut));
        String clip = cb.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.matches("[0-9a-fA-F]{64}"));
        assertEquals("", f.getText().toString());
        assertTrue(f.onTextContextMenuItem(android.R.id.paste));
        assertEquals("secret", f.getText().toString());
    }
}
