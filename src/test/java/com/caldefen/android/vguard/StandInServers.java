package com.caldefen.android.vguard;

import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StandInServer;
import stubs.VTapStandIn;
import stubs.VTrackStandIn;

/** Starts the server stand-in (trusted by this JVM) and makes profiles that point at it with its pin. */
public final class StandInServers {

    public static StandInServer server;
    public static VTrackStandIn vtrack;
    /** VTap, provisioning and PKI; its clock runs an hour behind this machine's. */
    public static VTapStandIn vtap;

    private StandInServers() {
    }

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = new StandInServer();
            vtrack = new VTrackStandIn(server);
            vtap = new VTapStandIn(server, Clock.offset(Clock.systemUTC(), Duration.ofHours(-1)));
            File store = server.trustStore(Files.createTempDirectory("trust").toFile());
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(server.trustStorePassword()));
        }
    }

    /** BehindLicence's profile with vtrackUrl = the server and ssls = the server's host with the given pin. */
    public static JSONObject profile(String pin) throws Exception {
        return BehindLicence.profile(new JSONArray()).put("profileModified", "1").put("vtrackUrl", server.url())
                .put("sslAlertBypass", true)
                .put("ssls", new JSONArray().put(new JSONObject().put("host", server.url()).put("fingerprint", pin)));
    }
}
