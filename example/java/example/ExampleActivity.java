/*
 * Sets the static resource ids of VKeySecureKeypad, builds a VKSecureEditText as the whole screen,
 * registers a receiver for VGuard's broadcasts and asks VGuardFactory to start VGuard. The VGuard
 * instance and its lifecycle hook come only from the VOS_READY broadcast, so until it arrives
 * onResume and onPause pass nothing to VGuard. startVTap is called from outside, after VGuard
 * runs; its VTAP_SETUP broadcast sets vTapStatus. onDestroy unregisters both receivers before
 * destroying VGuard.
 */
package example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;

import com.caldefen.android.R;
import com.caldefen.android.secure.keyboard.VKSecureEditText;
import com.caldefen.android.secure.keyboard.VKeySecureKeypad;
import com.caldefen.android.vguard.ActivityLifecycleHook;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.MemoryConfiguration;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vguard.VGuardLifecycleHook;
import com.caldefen.android.vtap.VTapFactory;
import com.caldefen.android.vtap.VTapManager;

import java.io.PrintStream;

/**
 * The app part of the example host: what an app that integrates the SDK does in its activity.
 * It sets the secure keyboard's resource ids, starts VGuard through VGuardFactory, listens to
 * VGuard's broadcasts, hands its lifecycle to VGuard through a hook, shows a VKSecureEditText and
 * prints what comes back.
 */
public class ExampleActivity extends Activity {

    /**
     * Static, so a host can swap the stream and catch every line the activity and its receivers
     * print.
     */
    static PrintStream out = System.out;
    /** Where the app's servers are (VTap, provisioning, PKI). */
    static String serverUrl = "https://127.0.0.1/";

    /**
     * Null until VOS_READY is received; each lifecycle method checks it first.
     */
    VGuard vGuard;
    private VGuardLifecycleHook hook;
    VKSecureEditText secureField;
    /**
     * Stays 0 until a VTAP_SETUP broadcast carries a nonzero status.
     */
    int vTapStatus;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only at VOS_READY does VGuardFactory.getInstance hold the started VGuard, so the
            // instance and the hook that wraps it are taken here.
            if (VGuardBroadcastReceiver.VOS_READY.equals(action)) {
                out.println("VOS_READY: firmware return code "
                        + intent.getLongExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 0));
                vGuard = VGuardFactory.getInstance();
                hook = new ActivityLifecycleHook(vGuard);
            } else if (VGuardBroadcastReceiver.VGUARD_STATUS.equals(action)) {
                // The init_status part appears only when the broadcast carries that extra, e.g.
                // "init_status true " followed by the message.
                out.println("status: " + (intent.hasExtra(VGuardBroadcastReceiver.VGUARD_INIT_STATUS)
                        ? "init_status " + intent.getBooleanExtra(VGuardBroadcastReceiver.VGUARD_INIT_STATUS, false) + " " : "")
                        + intent.getStringExtra(VGuardBroadcastReceiver.VGUARD_MESSAGE));
            } else if (VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE.equals(action)) {
                out.println("SCAN_COMPLETE: " + intent.getParcelableArrayListExtra(VGuardBroadcastReceiver.SCAN_COMPLETE_RESULT));
            } else {
                // Actions without their own branch, such as PROFILE_LOADED, are printed by name
                // only.
                out.println(action);
            }
        }
    };

    private final BroadcastReceiver vTapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra also yields 0, which looks the same as no broadcast
            // yet.
            vTapStatus = intent.getIntExtra("vkey.android.vtap.VTAP_SETUP_STATUS", 0);
            out.println("VTAP_SETUP: status " + vTapStatus);
        }
    };

    /** Starts VTap on top of VGuard, as an app does. */
    void startVTap() {
        // Registered before setupVTap runs, so a status sent during setup already has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(vTapReceiver, new IntentFilter("vkey.android.vtap.VTAP_SETUP"));
        VTapManager vTap = VTapFactory.getInstance(this);
        vTap.setHostName(serverUrl + "prov", serverUrl + "vtap");
        vTap.setPKIHostName(serverUrl + "pki");
        vTap.setupVTap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These ids are set before the VKSecureEditText below is built.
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

        secureField = new VKSecureEditText(this);
        secureField.setInputType(InputType.TYPE_CLASS_TEXT);
        secureField.setKeyBoardListener((shown, width, height) ->
                out.println("secure keyboard " + (shown ? "shown " + width + "x" + height : "hidden")));
        setContentView(secureField);

        IntentFilter filter = new IntentFilter();
        filter.addAction(VGuardBroadcastReceiver.VGUARD_STATUS);
        filter.addAction(VGuardBroadcastReceiver.VOS_READY);
        filter.addAction("vkey.android.vguard.PROFILE_LOADED");
        filter.addAction(VGuardBroadcastReceiver.ACTION_SCAN_COMPLETE);
        // Registered before getVGuard is called, so VOS_READY and status broadcasts from the start
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        try {
            new VGuardFactory().getVGuard(this, new VGuardFactory.Builder()
                    .setDebugable(true)
                    .setMemoryConfiguration(MemoryConfiguration.DEFAULT)
                    .setAllowsArbitraryNetworking(false)
                    .setVGExceptionHandler(e -> out.println("VGExceptionHandler: " + e.getMessage())));
        } catch (Exception e) {
            // A failed start is printed, not rethrown: the activity keeps running with vGuard
            // null.
            out.println("VGuard start failed: " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (vGuard != null) {
            vGuard.onResume(hook, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vGuard != null) {
            vGuard.onPause(hook);
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers go first so nothing is delivered to the activity while VGuard is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vTapReceiver);
        if (vGuard != null) {
            vGuard.destroy();
        }
        super.onDestroy();
    }
}
