/*
 * Drives VGuardManager starts under Robolectric through BehindLicence and checks what the host
 * hears by broadcast and what the SDK's crypto, storage and threat-response calls then do. A start
 * is either refused by the licence check or made behind it with a profile and signature data built
 * in the test. Each test uses its own BehindLicence, whose recorded broadcasts and errors are read
 * after the start, and the After hook stops it. ShadowVosWrapper shadows the V-OS: keys are put
 * into it by alias, threats are notified through it, and its error codes are what the assertions
 * compare against.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.ShadowVosWrapper;
import vkey.android.vos.VosError;
import vkey.android.vos.VosWrapper;

/** The start (refused by the licence check) and, behind the check, the jobs a licensed start opens. */
@RunWith(RobolectricTestRunner.class)
public class VGuardStartTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BehindLicence start = new BehindLicence();

    /**
     * Runs after each test, pass or fail, so every test's start is stopped before the next test
     * makes its own.
     */
    @After
    public void stop() throws Exception {
        start.stop();
    }

    /**
     * The profile maps threat value 1000 to policy 0 and 3000 to policy 1. The signature data
     * gives RootedOSBuildCheck class 1000 named TestKeys and SuperSUCheck class 3000 named
     * RootByVOS, and the tests below match found threats against these names.
     */
    private VGuardManager startBehindTheCheck() throws Exception {
        JSONArray behaviors = new JSONArray()
                .put(new JSONObject().put("threatValue", 1000).put("policyValue", 0))
                .put(new JSONObject().put("threatValue", 3000).put("policyValue", 1));
        JSONObject others = new JSONObject()
                .put("RootedOSBuildCheck", BehindLicence.threat("1000", "TestKeys", "test-keys build"))
                .put("SuperSUCheck", BehindLicence.threat("3000", "RootByVOS", "root found by the VOS"));
        return start.start(ctx, BehindLicence.profile(behaviors), BehindLicence.signatureData(others));
    }

    /** A host activity of the SDK's base class: its override is told the codes of its start. */
    public static class HostActivity extends VGuardActivity {
        /**
         * A copy-on-write list lets codes added from another thread be read by the test thread
         * without locking.
         */
        final List<String> codes = new CopyOnWriteArrayList<>();

        @Override
        protected void onVGuardException(Exception vge) {
            codes.add(vge.getMessage());
        }
    }

    @Test
    public void aVGuardActivityIsToldTheCodesOfItsStart() throws Exception {
        // Clears the shadow's static state, which would otherwise carry over from earlier tests in
        // this JVM.
        stubs.ShadowVosWrapperBase.reset();
        // Registers before the activity is built so that no status sent during its start is
        // missed.
        start.broadcasts.register(ctx, "vkey.android.vguard.status");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The start goes through the factory rather than BehindLicence.start, so the licence check
        // runs and refuses it. The manager is still kept on start so the After hook sees it.
        start.vGuard = VGuardFactory.getInstance();
        // 20012 is the later of the two expected codes; idling afterwards lets the override run
        // for each code before the list is read.
        start.broadcasts.await("vkey.android.vguard.status", i -> "20012".equals(i.getStringExtra("vkey.android.vguard.message")));
        BehindLicence.idle();
        // Order matters: 20030, the code the refused-licence test also looks for, must come before
        // 20012.
        assertEquals(Arrays.asList("20030", "20012"), host.codes);
    }

    @Test
    public void theStandInRefusesTheLicenceAndTheHostIsToldSo() throws Exception {
        // startRefused runs the start through the licence check, which the server refuses.
        VGuardManager vGuard = start.startRefused(ctx);

        // The refusal code is both recorded in BehindLicence's errors and broadcast as the status
        // message.
        assertTrue(start.errors.contains("20030"));
        start.broadcasts.await("vkey.android.vguard.status", i -> "20030".equals(i.getStringExtra("vkey.android.vguard.message")));
        Intent ready = start.broadcasts.await("vkey.android.vguard.VOS_READY", i -> true);
        // VOS_READY is still sent, carrying -1007. The extra defaults to 0 when it is absent, so
        // this also proves the extra was set.
        assertEquals(-1007L, ready.getLongExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 0));
        // Scans every recorded broadcast: a refused start must never load the profile or report a
        // true init status.
        for (Intent i : start.broadcasts.received) {
            assertNotEquals("vkey.android.vguard.PROFILE_LOADED", i.getAction());
            assertFalse(i.getBooleanExtra("vkey.android.vguard.init_status", false));
        }
        // With the VOS not started, the crypto API returns null and puts VOS_NOT_STARTED in the
        // error holder instead of throwing.
        VosError err = new VosError();
        assertNull(vGuard.getCrypto().generateRandomBlock(16, err));
        assertEquals(ShadowVosWrapper.VOS_NOT_STARTED, err.getErrorCode());
    }

    @Test
    public void theProfileDecryptsAndTheFirstScanReportsTheThreatsFound() throws Exception {
        // Build tags that contain test-keys, so the first scan finds RootedOSBuildCheck's TestKeys
        // threat.
        ShadowBuild.setTags("release-keys,test-keys");
        startBehindTheCheck();

        // Each await waits for its own matching broadcast: the profile load, a true init status,
        // and then the first scan's result.
        start.broadcasts.await("vkey.android.vguard.PROFILE_LOADED", i -> true);
        start.broadcasts.await("vkey.android.vguard.status", i -> i.getBooleanExtra("vkey.android.vguard.init_status", false));
        Intent scan = start.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> true);
        ArrayList<BasicThreatInfo> found = scan.getParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT");
        // found.toString() is the failure message, so a failing run lists every threat that was
        // reported.
        assertTrue(found.toString(), found.stream().anyMatch(t -> "TestKeys".equals(t.getThreatName())));
    }

    @Test
    public void cryptoApiServesTheKeysOfTheVosByAlias() throws Exception {
        CryptoAPI crypto = startBehindTheCheck().getCrypto();
        SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
        SecretKeySpec hmac = new SecretKeySpec("hmac key".getBytes(), "HmacSHA256");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        // Keys are put into the shadow by alias after the start: 1 is a zero AES-128 key, 2 an
        // HMAC-SHA256 key, and 3 a 2048-bit RSA key pair.
        ShadowVosWrapper.putKeyForTest(1, aes);
        ShadowVosWrapper.putKeyForTest(2, hmac);
        ShadowVosWrapper.putKeyForTest(3, rsa.generateKeyPair());
        // Exactly 16 bytes, one AES block, so AES/CBC/NoPadding needs no padding and the sealed
        // output is also 16 bytes.
        byte[] data = "sixteen byte msg".getBytes();
        // A zero IV. The JDK cipher below uses the same IV, so its output must match the alias
        // encryption byte for byte.
        byte[] iv = new byte[16];
        VosError err = new VosError();

        byte[] sealed = crypto.aesEncryptWithAlias(data, 1, iv, 0, data.length, err);
        Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
        assertArrayEquals(jdk.doFinal(data), sealed);
        assertArrayEquals(data, crypto.aesDecryptWithAlias(sealed, 1, iv, 0, sealed.length, err));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(hmac);
        assertArrayEquals(mac.doFinal(data), crypto.hmacSha256WithAlias(data, data.length, 2, err));
        byte[] sig = crypto.rsaSha256SignWithAlias(data, 3, err);
        // Verify returns 0 for the signed data and VERIFY_FAILED for any other data.
        assertEquals(0, crypto.rsaSha256VerifyWithAlias(data, sig, 3));
        assertEquals(ShadowVosWrapper.VERIFY_FAILED, crypto.rsaSha256VerifyWithAlias("other".getBytes(), sig, 3));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), crypto.sha256(data, data.length, err));
        assertEquals(32, crypto.generateRandomBlock(32, err).length);
        // One error holder is shared by every call above, and it is still 0, so none of them set
        // an error.
        assertEquals(0, err.getErrorCode());
        // Alias 9 was never put, so the call sets NO_KEY in the error holder.
        crypto.aesEncryptWithAlias(data, 9, iv, 0, data.length, err);
        assertEquals(ShadowVosWrapper.NO_KEY, err.getErrorCode());
    }

    @Test
    public void theCustomerKeyEncryptsAndDecrypts() throws Exception {
        VGuardManager vGuard = startBehindTheCheck();
        byte[] plain = "app secret".getBytes();

        byte[] sealed = vGuard.encryptUsingCustomerKey(plain);
        // Bytes from offset 16 onward must differ from the plain text. The two lines after this
        // one check both directions against SimpleCryptoUtil with the test's customer key, so the
        // SDK and the utility share one format.
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(sealed, 16, sealed.length)));
        assertArrayEquals(plain, SimpleCryptoUtil.newDecrypt(sealed, start.customerKey));
        assertArrayEquals(plain, vGuard.decryptUsingCustomerKey(SimpleCryptoUtil.newEncrypt(plain, start.customerKey)));
    }

    @Test
    public void lockVosStopsTheVosServices() throws Exception {
        VGuardManager vGuard = startBehindTheCheck();
        VosError err = new VosError();
        // A random block comes back before the lock, which shows that lockVos is what turns the
        // service off.
        assertNotNull(vGuard.getCrypto().generateRandomBlock(8, err));

        // lockVos returns 0, and after it the crypto API reports VOS_LOCKED instead of returning
        // data.
        assertEquals(0, vGuard.lockVos());
        assertNull(vGuard.getCrypto().generateRandomBlock(8, err));
        assertEquals(ShadowVosWrapper.VOS_LOCKED, err.getErrorCode());
    }

    @Test
    public void clearAndResetEmptyTheTrustedStorage() throws Exception {
        VGuardManager vGuard = startBehindTheCheck();
        File dir = ctx.getFilesDir();
        // trust.vos and talk_1.vos must be deleted by the clear, while profile must survive it.
        File trust = new File(dir, "trust.vos"), talk = new File(dir, "talk_1.vos"), profile = new File(dir, "profile");
        assertTrue(trust.createNewFile() && talk.createNewFile());

        assertTrue(vGuard.clearVOSTrustedStorage());
        assertFalse(trust.exists() || talk.exists());
        assertTrue(profile.exists());

        assertTrue(trust.createNewFile());
        VosWrapper.getInstance(ctx); // file work follows the latest caller's context; earlier tests' threads may linger
        // The reset is checked against a freshly made trust.vos and must delete it as well.
        assertTrue(vGuard.resetVOSTrustedStorage());
        assertFalse(trust.exists());
        VosError err = new VosError();
        // After the reset the VOS is no longer started, so crypto calls report VOS_NOT_STARTED.
        assertNull(vGuard.getCrypto().generateRandomBlock(8, err));
        assertEquals(ShadowVosWrapper.VOS_NOT_STARTED, err.getErrorCode());
    }

    @Test
    public void aThreatTheVosReportsGetsThePolicyResponse() throws Exception {
        startBehindTheCheck();
        // the first scan's two levels are answered first (the Responder keeps its level in a field)
        start.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> start.broadcasts.received.stream()
                .dropWhile(r -> !"vkey.android.vguard.PROFILE_LOADED".equals(r.getAction()))
                .filter(r -> "vkey.android.vguard.SCAN_COMPLETE".equals(r.getAction())).count() == 2);

        // notifyThreat returns true once the shadow has delivered the threat. The answer must
        // carry highest policy 1, the policy the profile gives threat value 3000, which is
        // RootByVOS's class.
        assertTrue(ShadowVosWrapper.notifyThreat(150994944, 1)); // root, found by the VOS
        // highest_policy defaults to 0 when absent, so status broadcasts without it never match.
        Intent response = start.broadcasts.await("vkey.android.vguard.status",
                i -> i.getIntExtra("highest_policy", 0) == 1);
        ArrayList<BasicThreatInfo> threats = response.getParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT");
        assertTrue(threats.toString(), threats.stream().anyMatch(t -> "RootByVOS".equals(t.getThreatName())));
        // The alert message names the threat as well.
        assertTrue(response.getStringExtra("alertMessage").contains("RootByVOS"));
    }

    @Test
    public void aThirtyDayDisablePolicyKeepsTheAppDisabledForThirtyDays() throws Exception {
        // Only threat value 3000 is mapped, to policy 3. disableTime is thirty days in seconds: 30
        // × 24 × 60 × 60 = 2,592,000.
        JSONArray behaviors = new JSONArray().put(new JSONObject().put("threatValue", 3000).put("policyValue", 3));
        JSONObject others = new JSONObject().put("SuperSUCheck", BehindLicence.threat("3000", "RootByVOS", "root found by the VOS"));
        long thirtyDays = 30L * 24 * 60 * 60;
        start.start(ctx, BehindLicence.profile(behaviors).put("disableTime", thirtyDays), BehindLicence.signatureData(others));
        // Uses the same wait as the policy-1 test: two scan-complete broadcasts after the profile
        // load before the threat is notified.
        start.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> start.broadcasts.received.stream()
                .dropWhile(r -> !"vkey.android.vguard.PROFILE_LOADED".equals(r.getAction()))
                .filter(r -> "vkey.android.vguard.SCAN_COMPLETE".equals(r.getAction())).count() == 2);

        assertTrue(ShadowVosWrapper.notifyThreat(150994944, 1));
        Intent response = start.broadcasts.await("vkey.android.vguard.status",
                i -> i.getIntExtra("highest_policy", 0) == 3);
        // The expiry is in milliseconds, and 60 seconds of slack covers the time since it was set:
        // now + (2,592,000 − 60) × 1000 = now + 2,591,940,000 ms.
        assertTrue(response.getLongExtra("disabledAppExpired", 0) >= System.currentTimeMillis() + (thirtyDays - 60) * 1000);
    }
}
