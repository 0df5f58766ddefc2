package com.caldefen.android.vtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vguard.StandInServers;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowVosWrapper;
import stubs.VTapStandIn;

/**
 * VTap's server jobs against the server stand-in (VTap, provisioning and PKI servers), reached
 * through VTap's own settings, behind the licence check: the test puts the V-OS stand-in into its
 * started state and hands SecurePreferences the customer key a licensed start would have given.
 */
@RunWith(RobolectricTestRunner.class)
public class VTapServerJobsTest {

    private static final String APIN = "79927398713";

    private Context app;
    private VTapManager vtap;
    private VTapStandIn server;

    @Before
    public void startBehindTheLicenceCheck() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServers.start();
        server = StandInServers.vtap;
        Profile.create(StandInServers.profile(StandInServers.server.pin()).toString());
        vtap = VTapFactory.getInstance(app);
        String base = StandInServers.server.url();
        vtap.setHostName(base + "prov", base + "vtap");
        vtap.setPKIHostName(base + "pki");
        ShadowVosWrapper.startedForTest(0, "test", null, null, null);
        Config.customerKey = new byte[32];
        new SecureRandom().nextBytes(Config.customerKey);
    }

    @After
    public void forgetTheKey() {
        Config.customerKey = null;
        stubs.ShadowVosWrapperBase.reset();
    }

    @Test
    public void deviceCompatibilityFollowsTheServersBlacklistAndWhitelist() {
        server.holdDevices("whitelist", "Pixel 9");
        server.holdDevices("blacklist", Build.MODEL);
        assertEquals(40301, vtap.checkDeviceCompatibility());
        JsonObject reported = last(server.posted("device"));
        assertEquals("blacklist", reported.get("listing").getAsString());

        server.holdDevices("blacklist");
        server.holdDevices("whitelist", Build.MODEL);
        assertEquals(40300, vtap.checkDeviceCompatibility());
        assertEquals("whitelist", last(server.posted("device")).get("listing").getAsString());
    }

    @Test
    public void deviceInfoReachesTheServerWithTheTroubleshootingId() {
        assertEquals(40400, vtap.sendDeviceInfo("greylist", 40302));
        JsonObject kept = last(server.posted("device"));
        assertEquals("40302", kept.get("status").getAsString());
        assertEquals(Build.MODEL, kept.getAsJsonObject("data").get("modelNumber").getAsString());
    }

    @Test
    public void onlineProvisioningInstallsTheServersFirmwareAndAcknowledgesItOnce() {
        server.holdToken("2468024683", APIN, "OTP");
        assertEquals(40605, vtap.getLoadAckTokenFirmware(list("1234567897", APIN)));
        assertEquals(40608, vtap.getLoadAckTokenFirmware(list("2468024683", APIN), true));
        assertEquals("Success", server.acknowledgement("2468024683"));
        assertEquals("2468024683", vtap.getTokenSerial());
        assertEquals(40605, vtap.getLoadAckTokenFirmware(list("2468024683", APIN)));
    }

    @Test
    public void trustedTimeComesFromTheVtapServersClock() {
        // What setup does once VGuard is ready (it is refused here): the VTap server's /time.
        vkey.android.vos.VosWrapper.getInstance(app).setTrustedTimeServerUrl(vtap.getVtapServer() + "/time");
        long serverNow = System.currentTimeMillis() / 1000 - 3600;
        int trusted = vtap.getTrustedTime();
        assertTrue(trusted + " vs " + serverNow, Math.abs(trusted - serverNow) < 60);
    }

    @Test
    public void pushRegistrationRecordsTheUserWithTheServer() {
        server.holdToken("5555555557", APIN, "PKI");
        assertEquals(40608, vtap.getLoadAckTokenFirmware(list("5555555557", APIN)));
        assertEquals(41011, vtap.pushNotificationRegister("alice", "phone-1", ""));
        assertEquals(41014, vtap.pushNotificationRegister("alice", "phone-1", "pns-1"));
        assertEquals("pns-1", server.registration("5555555557").get("pnsToken").getAsString());
        assertEquals("alice", vtap.getRegisteredUserId());
        assertEquals("phone-1", vtap.getRegisteredDeviceId());
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    private static JsonObject last(List<JsonObject> list) {
        assertNotNull(list);
        assertTrue(!list.isEmpty());
        return list.get(list.size() - 1);
    }
}
