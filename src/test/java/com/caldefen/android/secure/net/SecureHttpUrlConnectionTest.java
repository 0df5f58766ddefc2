/*
 * Checks SecureHttpUrlConnection's GET and POST against a local test server whose certificate is
 * pinned through the loaded Profile. Bodies and status codes must come back unchanged, and a 401
 * must return as a status instead of being thrown. A Digest challenge listing several qop values
 * must be answered with qop=auth. A profile pinning some other certificate must make the request
 * fail with a VGException that wraps an SSLHandshakeException. setUp starts the servers and sets
 * the shared Config context and database handler, and each test loads its profile before any
 * request because the pins come from it.
 */
package com.caldefen.android.secure.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vguard.StandInServers;
import com.caldefen.android.vguard.VGException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLHandshakeException;

import stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureHttpUrlConnectionTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        Config.appCtx = ctx;
        Config.dbHandler = new DatabaseHandler(ctx);
    }

    @Test
    public void pinnedGetAndPostReachTheServer() throws Exception {
        // The profile pins the server's own certificate, so the handshake passes.
        Profile.create(StandInServers.profile(StandInServers.server.pin()).toString());
        String base = StandInServers.server.url() + "mobile/";
        // The value the server is told to hold for firmware; the test only checks that the same
        // string comes back as the GET body.
        String firmware = Base64.getEncoder().encodeToString(new byte[] {1, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}) + "@f";
        StandInServers.vtrack.holdOta("firmware", firmware);

        // The path and query are joined onto base, which ends in a slash.
        Response got = SecureHttpUrlConnection.get_urlconnection(base, "firmware/latest?currentVer=1.0.0.6", ctx, null);
        assertEquals(200, got.responseCode);
        assertEquals(firmware, new String(got.response, StandardCharsets.UTF_8));

        Response posted = SecureHttpUrlConnection.post_urlconnection(base, "stacktrace", "application/json",
                "{\"stacktrace\":{\"os\":\"2\"}}", ctx, null);
        assertEquals(200, posted.responseCode);
        // The bodies the server kept for the stacktrace path; the last entry is this test's post.
        java.util.List<com.google.gson.JsonObject> kept = StandInServers.vtrack.posted("stacktrace");
        assertEquals("2", kept.get(kept.size() - 1).getAsJsonObject("stacktrace").get("os").getAsString());
    }

    @Test
    public void unauthorisedAnswersKeepTheirStatusAndDigestQopListsAreAnsweredWithAuth() throws Exception {
        Profile.create(StandInServers.profile(StandInServers.server.pin()).toString());
        // A bare 401 with no challenge header, which the caller must get back as 401.
        StandInServers.server.context("/unauthorised/", (exchange, body) -> StandInServer.Reply.text(401, null));
        // A request without an Authorization header gets a Digest challenge offering auth and
        // auth-int. The retry's header is echoed back as the body, so the test can read which qop
        // was chosen.
        StandInServers.server.context("/digest/", (exchange, body) -> {
            String answer = exchange.getRequestHeaders().getFirst("Authorization");
            if (answer == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"r\", qop=\"auth,auth-int\", nonce=\"n\"");
                return StandInServer.Reply.text(401, null);
            }
            return StandInServer.Reply.text(200, answer);
        });
        Config.password = new byte[] {1, 2, 3};

        assertEquals(401, SecureHttpUrlConnection.get_urlconnection(StandInServers.server.url(), "unauthorised/", ctx, null).responseCode);
        Response got = SecureHttpUrlConnection.get_urlconnection(StandInServers.server.url(), "digest/", ctx, null);
        assertEquals(200, got.responseCode);
        // Of the listed auth and auth-int, the answer must name auth alone.
        assertTrue(new String(got.response, StandardCharsets.UTF_8).contains("qop=\"auth\""));
    }

    @Test
    public void requestIsRefusedWhenTheCertificateDoesNotMatchThePin() throws Exception {
        // Pins a value other than the server's, so the certificate check must fail.
        Profile.create(StandInServers.profile(new String(new char[64]).replace('\0', '0')).toString());
        try {
            SecureHttpUrlConnection.get_urlconnection(StandInServers.server.url() + "mobile/", "firmware/latest", ctx, null);
            fail("a certificate off the pin was accepted");
        } catch (VGException e) {
            // The handshake failure arrives as the cause of the VGException, and its message names
            // the mismatch; printing the cause makes a wrong type readable in the failure message.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLHandshakeException
                    && e.getCause().getMessage().contains("Certificate Not Match"));
        }
    }
}
