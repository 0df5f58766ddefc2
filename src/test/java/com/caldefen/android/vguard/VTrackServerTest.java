/*
 * Starts VGuard behind the licence check with a profile that points VTrack at the HTTPS server
 * StandInServers runs, then checks what the SDK fetches from that server and posts to it. Each
 * test calls StandInServers.start, builds a manager through BehindLicence, and puts the server's
 * JWS public key into the shadowed V-OS; the After hook stops the start. Tests hold assets or
 * filters on the VTrack side, trigger an SDK call, wait with recorded broadcasts or
 * BehindLicence.idleUntil, and then read back either files saved in the app's files dir or the
 * JSON bodies the server recorded for each endpoint.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.caldefen.android.internal.vguard.cache.HttpRequest;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.SendThreatInfoBody;
import com.google.gson.JsonObject;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.models.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowVosWrapper;

/** Behind the licence check, VGuard's jobs with the VTrack and threat-intelligence server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VTrackServerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BehindLicence start = new BehindLicence();

    /**
     * Stops each test's start so the next test begins with its own.
     */
    @After
    public void stop() throws Exception {
        start.stop();
    }

    /**
     * StandInServers.start builds the server only on its first call in the JVM, so every test can
     * call it. The empty signature data gives the start no signature-based threats.
     */
    private VGuardManager startPointingAtTheServer() throws Exception {
        StandInServers.start();
        VGuardManager vGuard = start.start(ctx, profileAtTheServer(), BehindLicence.signatureData(new JSONObject()));
        // the V-OS of a licensed start holds the key the threat-intelligence server signs with
        ShadowVosWrapper.startedForTest(0, BehindLicence.FIRMWARE_VERSION, null, null, StandInServers.vtrack.jwsPublicKey());
        return vGuard;
    }

    /** A profile pointing at the server with its pin; updates are checked at every call. */
    private static JSONObject profileAtTheServer() throws Exception {
        return StandInServers.profile(StandInServers.server.pin()).put("updateCheckInterval", "0")
                .put("dataSyncCheckInterval", "0");
    }

    @Test
    public void newerSignatureProfileAndFirmwareOnTheServerAreSaved() throws Exception {
        VGuardManager vGuard = startPointingAtTheServer();
        Signature loaded = ReflectionHelpers.getField(vGuard, "mSignature");
        String signature = ota(BehindLicence.signature("1.0.0.1", loaded.getEncryptedKey(), start.signatureKey,
                BehindLicence.signatureData(new JSONObject())), "@s");
        // Each asset is turned into its OTA form, and the saved file must equal that exact string.
        String firmware = ota(BehindLicence.firmware("9.0.0.0", new byte[] {1, 2, 3}), "@f");
        // profileModified 2 is newer than the "1" StandInServers.profile sets. The profile is
        // encrypted with the test's customer key.
        String profile = new String(BehindLicence.profile(start.customerKey,
                profileAtTheServer().put("profileModified", "2")), StandardCharsets.US_ASCII);
        StandInServers.vtrack.holdOta("signature", signature);
        StandInServers.vtrack.holdOta("firmware", firmware);
        StandInServers.vtrack.holdProfile("test", "2", profile);

        // One call drives all three updates. The SIGNATURE broadcast containing "saved" marks the
        // signature step, and idleUntil then waits for all three files.
        vGuard.getSignatureFromWebService();

        start.broadcasts.await("vkey.android.vguard.SIGNATURE",
                i -> String.valueOf(i.getStringExtra("vkey.android.vguard.SIGNATURE_RESULT")).contains("saved"));
        BehindLicence.idleUntil(() -> signature.equals(saved("signature")) && firmware.equals(saved("firmware"))
                && profile.equals(saved("profile")));
        assertEquals(signature, saved("signature"));
        assertEquals(firmware, saved("firmware"));
        assertEquals(profile, saved("profile"));
    }

    private static String ota(byte[] asset, String flag) {
        return new String(asset, StandardCharsets.US_ASCII).trim() + flag;
    }

    /**
     * Returns null while the file has not been written, so the idleUntil checks above fail rather
     * than throw until each file appears.
     */
    private String saved(String name) throws Exception {
        File file = new File(ctx.getFilesDir(), name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII) : null;
    }

    @Test
    public void theScanReportReachesTheServerThroughTheRequestQueue() throws Exception {
        startPointingAtTheServer();
        start.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> true);
        // the application request may be queued before the report
        BehindLicence.idleUntil(() -> queuedReport() != null);
        // Read again after the wait; a null here means the wait ended without a report, which the
        // assertion message reports.
        HttpRequest queued = queuedReport();
        assertNotNull("the report was not queued", queued);

        // Android starts the queued job: the service's work runs on its own thread
        ProcessHttpRequestIntentService service = Robolectric.setupService(ProcessHttpRequestIntentService.class);
        // onHandleWork is reached by reflection with the service's own intent, and the server's
        // record is read right after it returns.
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(ctx, ProcessHttpRequestIntentService.class)));

        List<JsonObject> reports = StandInServers.vtrack.posted("activationandthreats");
        assertFalse(reports.isEmpty());
        // Takes the last activationandthreats post, since more than one may have been recorded.
        JsonObject report = reports.get(reports.size() - 1).getAsJsonObject("activationandthreats");
        assertEquals(String.valueOf(BehindLicence.CUSTOMER_ID), report.get("companyId").getAsString());
        // Once the report is sent, its row is gone from the request queue.
        assertNull("the sent report is still queued", Config.dbHandler.getRequest(queued.getId()));
    }

    /**
     * Returns the first queued request whose URL starts with activationandthreats, or null when
     * there is none.
     */
    private static HttpRequest queuedReport() {
        return Config.dbHandler.getRequests().stream().filter(r -> r.getUrl().startsWith("activationandthreats"))
                .findFirst().orElse(null);
    }

    @Test
    public void deviceInfoReachesTheThreatIntelligenceServer() throws Exception {
        VGuardManager vGuard = startPointingAtTheServer();
        // Points threat intelligence at the same server that serves VTrack.
        vGuard.setThreatIntelligenceServerURL(StandInServers.server.url());

        assertTrue(vGuard.sendDeviceInfo());
        List<JsonObject> sent = StandInServers.vtrack.posted("send-device-info");
        JsonObject last = sent.get(sent.size() - 1);
        // The posted dd_hash must equal the manager's private mDeviceInfoHash.
        assertEquals(ReflectionHelpers.getField(vGuard, "mDeviceInfoHash"), last.get("dd_hash").getAsString());
        assertFalse(last.getAsJsonObject("deviceInfo").get("device_id").getAsString().isEmpty());
    }

    @Test
    public void anUnmanagedCustomerSendsNoThreatOrAppInformation() throws Exception {
        VGuardManager vGuard = startPointingAtTheServer();
        // Set after the start, overriding what the V-OS gave. The counts are taken before the
        // posts, so only new posts are compared.
        Config.managed = 0; // as the V-OS gives it for an unmanaged customer
        vGuard.setThreatIntelligenceServerURL(StandInServers.server.url());
        int threats = StandInServers.vtrack.posted("send-threats-info").size();
        int apps = StandInServers.vtrack.posted("send-app-information").size();

        SendThreatInfoBody body = new SendThreatInfoBody();
        // Both synchronous posts run with managed at 0; unchanged counts show nothing reached
        // either endpoint.
        new VTrackWebService().postThreatInfoSynchronous(body, body, ctx);
        new VTrackWebService().postAppInfoSynchronous(new AppInfoModel(), ctx, true);

        assertEquals(threats, StandInServers.vtrack.posted("send-threats-info").size());
        assertEquals(apps, StandInServers.vtrack.posted("send-app-information").size());
    }

    @Test
    public void anInstalledPackageInTheServersCuckooFilterIsFlagged() throws Exception {
        VGuardManager vGuard = startPointingAtTheServer();
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.example.flagged";
        // Installed through Robolectric's package-manager shadow so the scan sees it. The server
        // holds filter version "1" containing this package and an empty exception list.
        shadowOf(ctx.getPackageManager()).installPackage(bad);
        StandInServers.vtrack.holdThreatPackages("1", List.of(bad.packageName), List.of());
        StandInServers.vtrack.holdExceptionList(List.of(), List.of());
        vGuard.setThreatIntelligenceServerURL(StandInServers.server.url());

        vGuard.requestScan();

        // The scan result must flag the package as class 6000 named CFO, with the package name as
        // its info; its threat report must then reach send-threats-info.
        start.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> {
            List<BasicThreatInfo> found = i.getParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT");
            return found.stream().anyMatch(t -> "6000".equals(t.getThreatClass()) && "CFO".equals(t.getThreatName())
                    && bad.packageName.equals(t.getThreatInfo()));
        });
        BehindLicence.idleUntil(() -> StandInServers.vtrack.posted("send-threats-info").stream()
                .anyMatch(p -> p.toString().contains(bad.packageName)));
        assertTrue(StandInServers.vtrack.posted("send-threats-info").stream()
                .anyMatch(p -> p.toString().contains(bad.packageName)));
    }

    @Test
    public void afterARefusedHeartbeatTheDataSyncCheckHasTheDeviceInfoSentAgain() throws Exception {
        VGuardManager vGuard = startPointingAtTheServer();
        StandInServers.vtrack.holdThreatPackages("1", List.of(), List.of());
        StandInServers.vtrack.holdExceptionList(List.of(), List.of());
        vGuard.setThreatIntelligenceServerURL(StandInServers.server.url() + "offline/");
        start.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> true); // the start's scan
        // Counts the broadcasts so far, so the next await only matches a scan-complete recorded at
        // or after this index.
        int scans = start.broadcasts.received.size();
        vGuard.requestScan(); // its heartbeat is refused: the data-sync timer is armed
        start.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> start.broadcasts.received.indexOf(i) >= scans);
        // Back on the working URL. The troubleshooting id is the device_id the posts below carry.
        vGuard.setThreatIntelligenceServerURL(StandInServers.server.url());
        String device = vGuard.getTroubleshootingId();

        vGuard.requestScan();

        // Waits for device info sent from this device, then checks that a data-sync check from it
        // was posted too.
        BehindLicence.idleUntil(() -> sentFrom("send-device-info", device, "deviceInfo") != null);
        assertNotNull("no data-sync check", sentFrom("data-sync-check", device, null));
        // with the timer armed only the server's answer sends the device info
        assertNotNull("the device info was not sent again", sentFrom("send-device-info", device, "deviceInfo"));
    }

    /** The last post to this endpoint from this device (device_id at the top or in this member). */
    private static JsonObject sentFrom(String endpoint, String device, String member) {
        // Walks every post in recorded order and keeps the last match. A null member reads
        // device_id at the top level, otherwise inside that member.
        JsonObject last = null;
        for (JsonObject p : StandInServers.vtrack.posted(endpoint)) {
            if (device.equals((member == null ? p : p.getAsJsonObject(member)).get("device_id").getAsString())) {
                last = p;
            }
        }
        return last;
    }
}
