package com.caldefen.android.vguard;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowVosWrapper;

/**
 * Test code only: begins behind the licence check. VGuard starts as an app starts it
 * (VGuardFactory with a Builder) and the stand-in VOS refuses the licence (20030); then
 * {@link #start} hands the code what a licensed start would have given, made here by the test:
 * a customer key, id and feature, the signature file key, and a profile and signature made with
 * them, puts the stand-in VOS into its started state and calls onVosStart(0).
 * Call {@link #stop} after each test (VGuardManager is a process singleton).
 */
public final class BehindLicence {

    public static final int CUSTOMER_ID = 4242;
    public static final int CUSTOMER_FEATURE = 1;
    public static final String FIRMWARE_VERSION = "1.0.0.0";

    public final byte[] customerKey = random(32);
    public final byte[] signatureKey = random(16);
    /** The broadcasts VGuard sent, from before the start on. */
    public final Broadcasts broadcasts = new Broadcasts();
    /** What reached the Builder's VGExceptionHandler, as error codes. */
    public final List<String> errors = new CopyOnWriteArrayList<>();
    public VGuardManager vGuard;

    /** Starts VGuard as an app does and waits until the VOS start has been refused and reported. */
    public VGuardManager startRefused(Context ctx) throws Exception {
        // process singletons: they would hand receivers an earlier test's context
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // its preferences were written with an earlier test's customer key
        ReflectionHelpers.setStaticField(SecurePreferences.class, "secPref", null);
        stubs.ShadowVosWrapperBase.reset();
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // the runtime check reads /proc/<pid>/maps
        broadcasts.register(ctx, "vkey.android.vguard.status", "vkey.android.vguard.VOS_READY",
                "vkey.android.vguard.PROFILE_LOADED", "vkey.android.vguard.SCAN_COMPLETE",
                "vkey.android.vguard.SIGNATURE");
        new VGuardFactory().getVGuard(ctx, new VGuardFactory.Builder().setDebugable(true)
                .setVGExceptionHandler(e -> errors.add(e.getMessage())));
        broadcasts.await("vkey.android.vguard.VOS_READY", i -> true);
        vGuard = VGuardFactory.getInstance();
        Thread vosThread = ReflectionHelpers.getField(vGuard, "mStartVosThread");
        vosThread.join(60_000);
        idle();
        return vGuard;
    }

    /** startRefused, then the licensed start's results: the profile decrypts and the first scan runs. */
    public VGuardManager start(Context ctx, JSONObject profile, JSONObject signatureData) throws Exception {
        startRefused(ctx);
        return handOver(ctx, profile, signatureData);
    }

    /** After startRefused: what the VOS thread does after a licensed native start (VOS_READY 0, onVosStart(0)). */
    public VGuardManager handOver(Context ctx, JSONObject profile, JSONObject signatureData) throws Exception {
        ShadowVosWrapper.startedForTest(0, FIRMWARE_VERSION, null, null, null);
        ReflectionHelpers.setField(vGuard, "mCustomerKey", customerKey);
        ReflectionHelpers.setField(vGuard, "mCustomerId", new int[]{CUSTOMER_ID});
        ReflectionHelpers.setField(vGuard, "mCustomerFeature", new int[]{CUSTOMER_FEATURE});
        ReflectionHelpers.setField(vGuard, "mSignatureFileKey", signatureKey);
        // the assets an app would ship with this customer's key (the loaded ones are the example's)
        Signature signature = new Signature(signature(signatureKey, signatureData));
        ReflectionHelpers.setField(vGuard, "mSignature", signature);
        ReflectionHelpers.setField(vGuard, "mSignatureOS", signature.getOS());
        ReflectionHelpers.setField(vGuard, "mProfileData", profile(customerKey, profile));
        Intent ready = new Intent("vkey.android.vguard.VOS_READY").putExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 0L);
        ReflectionHelpers.setField(vGuard, "mVosReadyIntent", ready);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(ready);
        vGuard.onVosStart(0);
        idle();
        return vGuard;
    }

    /** Ends VGuard (its destroy) so that the next test starts afresh. */
    public void stop() throws Exception {
        if (vGuard != null && VGuardFactory.getInstance() == vGuard) {
            // a scan level still running would write its state after destroy, with no customer key
            Object engine = ReflectionHelpers.getField(vGuard, "mEngine");
            Thread scan = engine == null ? null : ReflectionHelpers.getField(engine, "mScan");
            idleUntil(() -> scan == null || !scan.isAlive());
            vGuard.destroy();
        }
        broadcasts.unregister();
        stubs.ShadowVosWrapperBase.reset();
    }

    // ---- the formats Firmware, Profile and Signature read

    /** A firmware asset: Base64 of version, expiry, offset (little-endian) and the binary, then two end bytes. */
    public static byte[] firmware(String version, byte[] binary) {
        ByteBuffer b = header(16 + binary.length, version);
        b.putLong(0L).putInt(0).put(binary);
        return asset(b.array());
    }

    /** A profile asset: Base64 of {"profile": "<profile>"} encrypted with the customer key. */
    public static byte[] profile(byte[] customerKey, JSONObject profile) throws Exception {
        byte[] plain = new JSONObject().put("profile", profile.toString()).toString().getBytes(StandardCharsets.UTF_8);
        return SimpleCryptoUtil.encodeBase64(SimpleCryptoUtil.newEncrypt(plain, customerKey)).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A signature asset (OS 2, 128-bit layout): version, OS, release date, the 32-byte key as the
     * VOS holds it (random here: only the VOS reads it), offset, then the data encrypted with the
     * signature file key.
     */
    public static byte[] signature(byte[] signatureKey, JSONObject signatureData) {
        return signature("1.0.0.0", random(32), signatureKey, signatureData);
    }

    /** A signature asset of this version holding this VOS-held key. */
    public static byte[] signature(String version, byte[] encryptedKey, byte[] signatureKey, JSONObject signatureData) {
        byte[] bin = SimpleCryptoUtil.newEncrypt(signatureData.toString().getBytes(StandardCharsets.UTF_8), signatureKey);
        ByteBuffer b = header(49 + bin.length, version);
        b.put((byte) 2).putLong(System.currentTimeMillis()).put(encryptedKey).putInt(0).put(bin);
        return asset(b.array());
    }

    /** A profile with every field the code requires, no pinned hosts, no VTrack URL and these behaviours. */
    public static JSONObject profile(JSONArray behaviors) throws Exception {
        JSONObject p = new JSONObject().put("profileId", "test").put("ssls", new JSONArray())
                .put("vtrackUrl", "").put("behaviors", behaviors).put("vguardHandleThreatPolicy", false);
        for (String f : new String[]{"msgSslMismatch", "msgExpiryDate", "msgGeoFence", "msgTimeLimit", "btnOk",
                "btnQuit", "btnNext", "msgApplicationFilesInQuestion", "msgEnableLocationSettings", "msgProfileUpdate",
                "msgFinalMessage", "titleAlert", "titleApplicationFilesInQuestion", "titleDisable",
                "titleEnableLocationSettings", "titleExpiryDate", "titleGeoFence", "titleProfileUpdate", "titleQuit",
                "titleFinalMessage", "titleSslMismatch", "titleTimeLimit", "msgDisable", "msgQuit"}) {
            p.put(f, f);
        }
        return p.put("msgAlert", "Found:${threats}");
    }

    /** Signature data holding these "others" entries (key to threat_class, threat_name, threat_info). */
    public static JSONObject signatureData(JSONObject others) throws Exception {
        return new JSONObject().put("signature", new JSONObject().put("data",
                new JSONObject().put("runtime", new JSONObject()).put("others", others)));
    }

    public static JSONObject threat(String threatClass, String name, String info) throws Exception {
        return new JSONObject().put("threat_class", threatClass).put("threat_name", name).put("threat_info", info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's work until done holds, for at most 30 s. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !done.call() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
    }

    private static ByteBuffer header(int size, String version) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (String part : version.split("\\.")) {
            b.put((byte) Integer.parseInt(part));
        }
        return b;
    }

    private static byte[] asset(byte[] decoded) {
        return (SimpleCryptoUtil.encodeBase64(decoded) + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /** Records local broadcasts by action; await runs the main looper until one matches. */
    public static final class Broadcasts extends BroadcastReceiver {
        public final List<Intent> received = new CopyOnWriteArrayList<>();
        private Context ctx;

        public void register(Context ctx, String... actions) {
            this.ctx = ctx;
            IntentFilter filter = new IntentFilter();
            for (String a : actions) {
                filter.addAction(a);
            }
            LocalBroadcastManager.getInstance(ctx).registerReceiver(this, filter);
        }

        void unregister() {
            if (ctx != null) {
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The first broadcast of this action that matches, waiting up to 60 s; AssertionError if none. */
        public Intent await(String action, Predicate<Intent> match) throws InterruptedException {
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                idle();
                for (Intent i : received) {
                    if (action.equals(i.getAction()) && match.test(i)) {
                        return i;
                    }
                }
                Thread.sleep(20);
            }
            StringBuilder seen = new StringBuilder();
            for (Intent i : received) {
                seen.append('\n').append(i.getAction())
                        .append(' ').append(i.getStringExtra("vkey.android.vguard.message"));
            }
            throw new AssertionError("no matching " + action + " in" + seen);
        }
    }
}
