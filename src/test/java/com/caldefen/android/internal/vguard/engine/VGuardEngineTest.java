/*
 * Checks that a VGuardEngine scan reports its threats level by level through the engine's
 * callback, first the L1/L2 results and then L3. The shared Config fields (database handler, and
 * the others and runtime signature sections) are set before the engine is built. The callback puts
 * each report as {alertCaller, threats} on a queue, and the test drains that queue in order. The
 * first scan must report no L1/L2 threats. After a package named by the signature is installed and
 * the build tags gain test-keys, a second scan must report exactly those two threats at L1/L2 and
 * neither of them at L3.
 */
package com.caldefen.android.internal.vguard.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.util.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

/** Level 3 (ports, SUID files) reads this machine through the libchecks stand-in, so only what it must not hold is asserted. */
@RunWith(RobolectricTestRunner.class)
public class VGuardEngineTest {

    /**
     * The engine's callback fills this queue and the test drains it; a blocking queue lets take
     * and poll wait until the callback has added a report.
     */
    private final BlockingQueue<Object[]> reports = new LinkedBlockingQueue<>();

    @Test
    public void scanReportsTheThreatsOfTheSignatureLevelByLevel() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Config.dbHandler = new DatabaseHandler(ctx);
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // the runtime check watches /proc/<pid>/maps
        JSONObject sig = new JSONObject("{'signature':{'data':{'runtime':{},"
                + "'others':{'SuperUserCheck':{'threat_class':'1000','threat_name':'Cloak','threat_info':'root cloaking app'},"
                + "'RootedOSBuildCheck':{'threat_class':'1000','threat_name':'TestKeys','threat_info':'test-keys build'}},"
                + "'RootDetection':{'root_cloaking_apps':['com.example.hideroot']}}}}");
        // as VGuardManager.setEngineSignature does
        Config.others = sig.getJSONObject("signature").getJSONObject("data").getJSONObject("others");
        Config.runtime = sig.getJSONObject("signature").getJSONObject("data").getJSONObject("runtime");
        // Each report is stored as {alertCaller, threats}, so index 0 is read as the caller name
        // and index 1 as the threat list.
        VGuardEngine engine = new VGuardEngine(ctx, (threats, alertCaller) -> reports.add(new Object[]{alertCaller, threats}));
        engine.setSignature(sig);

        engine.startScan();
        // With no threat arguments the expected set is empty, so this first scan must find nothing
        // at L1/L2.
        assertReport("threatResponseDialogL1L2");
        // take blocks with no time limit, unlike the 60 s poll in assertReport.
        assertEquals("threatResponseDialogL3", reports.take()[0]);
        while (engine.isScanning()) Thread.sleep(10); // a scan asked for while one runs is dropped

        PackageInfo hideRoot = new PackageInfo();
        hideRoot.packageName = "com.example.hideroot"; // named only by the signature
        shadowOf(ctx.getPackageManager()).installPackage(hideRoot);
        // The tags list release-keys as well, so the expected TestKeys report shows the check does
        // not need test-keys to be the only tag.
        ShadowBuild.setTags("release-keys,test-keys");
        engine.startScan();
        // The threats are compared as sets, so order and repeats don't matter, but a missing or
        // extra threat fails.
        assertReport("threatResponseDialogL1L2",
                new Threat("1000", "Cloak", "root cloaking app"), new Threat("1000", "TestKeys", "test-keys build"));
        // poll returns null after 60 s, so a missing L3 report fails at l3[0] with a
        // NullPointerException instead of hanging.
        Object[] l3 = reports.poll(60, TimeUnit.SECONDS);
        assertEquals("threatResponseDialogL3", l3[0]);
        assertFalse(((List<?>) l3[1]).contains(new Threat("1000", "Cloak", "root cloaking app")));
        assertFalse(((List<?>) l3[1]).contains(new Threat("1000", "TestKeys", "test-keys build")));
    }

    /**
     * Waits up to 60 s for the next report and checks its caller name and its threats as a set,
     * which only matches if Threat compares by value. A timeout leaves report null and fails with
     * a NullPointerException.
     */
    private void assertReport(String alertCaller, Threat... expected) throws InterruptedException {
        Object[] report = reports.poll(60, TimeUnit.SECONDS);
        assertEquals(alertCaller, report[0]);
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>((List<?>) report[1]));
    }
}
