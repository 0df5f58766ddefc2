package com.caldefen.android.vtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vtap.pki.DistinguishedName;
import com.caldefen.android.vguard.StandInServers;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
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
    private static int tokens;

    private Context app;
    private VTapManager vtap;
    private VTapStandIn server;
    private String serial;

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
    public void pushRegistrationRecordsTheUserWithTheServer() {
        server.holdToken("5555555557", APIN, "PKI");
        assertEquals(40608, vtap.getLoadAckTokenFirmware(list("5555555557", APIN)));
        assertEquals(41011, vtap.pushNotificationRegister("alice", "phone-1", ""));
        assertEquals(41014, vtap.pushNotificationRegister("alice", "phone-1", "pns-1"));
        assertEquals("pns-1", server.registration("5555555557").get("pnsToken").getAsString());
        assertEquals("alice", vtap.getRegisteredUserId());
        assertEquals("phone-1", vtap.getRegisteredDeviceId());
    }

    @Test
    public void csrIsSignedAndTheCertificateDownloadedFromThePush() {
        registerPkiToken();
        assertTrue(!vtap.isPKIFunctionRegistered(0));
        registerFunction(0, "123456");
        assertTrue(vtap.isPKIFunctionRegistered(0));
    }

    @Test
    public void syncCsrBringsBackTheCertificateWhichIsActivatedAndUsable() throws Exception {
        registerPkiToken();
        assertEquals(41100, vtap.generateCsrAndSendSync(0, dn(), "123456", false));
        assertTrue(vtap.isPKIFunctionRegistered(0));
        assertTrue(last(server.posted("activation")).get("ack").getAsBoolean());
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(vtap.getCert(CertType.CERT_TYPE_ASP)))
                .verify(server.caCertificate().getPublicKey());
        String id = server.holdAuthentication(serial, "Sync?");
        assertEquals(41102, vtap.pkiFunctionAuthenticate(id, lastPush().get("data").getAsString(), false));
    }

    @Test
    public void authenticationIsConfirmedOrRejectedWithTheTokensSignature() {
        registerPkiToken();
        registerFunction(0, "123456");
        String confirmed = server.holdAuthentication(serial, "Log in to the bank?");
        assertEquals(41102, vtap.pkiFunctionAuthenticate(confirmed, lastPush().get("data").getAsString(), false));
        assertEquals("CONFIRMED", server.message(confirmed).get("answer").getAsString());
        String rejected = server.holdAuthentication(serial, "Pay 100?");
        assertEquals(41160, vtap.pkiFunctionAuthenticate(rejected, lastPush().get("data").getAsString(), true));
        assertEquals("REJECTED", server.message(rejected).get("answer").getAsString());
    }

    @Test
    public void encryptedMessageIsAcknowledgedDownloadedAndDecrypted() throws Exception {
        registerPkiToken();
        registerFunction(1, "0");
        String id = server.holdMessage(serial, "Your card was used", true);
        JsonObject push = lastPush();
        assertEquals(41126, vtap.vMessageAck(id));
        assertTrue(server.message(id).get("READ_PN").getAsBoolean());
        String[] downloaded = vtap.vMessageDownload(id, push.get("messageType").getAsString(), "1");
        assertEquals("Your card was used", downloaded[0]);
    }

    @Test
    public void documentIsSignedWithTheDocSignKey() {
        registerPkiToken();
        registerFunction(2, "123456");
        String id = server.holdDocSign(serial, "contract".getBytes(), "PDF");
        String[] downloaded = vtap.vMessageDownload(id, lastPush().get("messageType").getAsString(), "0");
        assertEquals("pdf", downloaded[1]);
        String hash = android.util.Base64.encodeToString(downloaded[2].getBytes(), android.util.Base64.NO_WRAP);
        assertEquals(41106, vtap.pkiFunctionDocSign(id, hash, false));
        assertEquals("SIGNED", server.message(id).get("answer").getAsString());
    }

    @Test
    public void deRegistrationDropsThePushRegistrationAndFunctions() {
        registerPkiToken();
        registerFunction(0, "123456");
        assertEquals(41016, vtap.pkiDeRegister(serial));
        assertNull(server.registration(serial));
        assertTrue(!vtap.isPKIFunctionRegistered(0));
    }

    private void registerFunction(int functionId, String pin) {
        assertEquals(41100, vtap.generateCsrAndSend(functionId, dn(), pin, false));
        JsonObject push = lastPush();
        assertEquals(41112, vtap.pkiCertDownload(functionId, push.get("messageId").getAsString(), push.get("messageType").getAsString()));
    }

    private JsonObject lastPush() {
        return last(server.pushes("pns-1"));
    }

    /** Provisions a PKI token with a serial of its own (the server outlives each test) and registers push. */
    private void registerPkiToken() {
        String digits = String.valueOf(777000000 + ++tokens);
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            int d = (digits.charAt(8 - i) - '0') * (i % 2 == 0 ? 2 : 1);
            sum += d > 9 ? d - 9 : d;
        }
        serial = digits + (10 - sum % 10) % 10;
        server.holdToken(serial, APIN, "PKI");
        assertEquals(40608, vtap.getLoadAckTokenFirmware(list(serial, APIN)));
        assertEquals(41014, vtap.pushNotificationRegister("alice", "phone-1", "pns-1"));
    }

    private static DistinguishedName dn() {
        DistinguishedName dn = new DistinguishedName();
        dn.setCountry("SG");
        dn.setStateName("Singapore");
        dn.setLocalityName("Singapore");
        dn.setOrganizationName("Caldefen");
        dn.setOrganizationUnit("Test");
        dn.setEmailAddress("alice@example.com");
        return dn;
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
