package com.caldefen.android.vtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.caldefen.android.vguard.BehindLicence;
import com.caldefen.android.vguard.StandInServers;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardFactory;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VTapSetupTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final BehindLicence licence = new BehindLicence();
    private VTapManager vtap;

    @After
    public void stop() throws Exception {
        if (vtap != null) {
            vtap.onDestroy();
        }
        licence.stop();
    }

    @Test
    public void setupReportsTheVosFailureWhenTheLicenceIsRefused() throws Exception {
        BehindLicence.Broadcasts broadcasts = new BehindLicence.Broadcasts();
        broadcasts.register(app, "vkey.android.vtap.VTAP_SETUP");

        VTapFactory.getInstance(app).setupVTap();

        Intent setup = broadcasts.await("vkey.android.vtap.VTAP_SETUP", i -> true);
        assertEquals(40203, setup.getIntExtra("vkey.android.vtap.VTAP_SETUP_STATUS", 0));
        VGuard vGuard = VGuardFactory.getInstance();
        if (vGuard != null) {
            vGuard.destroy();
        }
    }

    @Test
    public void setupTakesTrustedTimeFromTheVtapServersClock() throws Exception {
        assertEquals(40200, setUpBehindTheLicenceCheck());
        long serverNow = System.currentTimeMillis() / 1000 - 3600;
        int trusted = vtap.getTrustedTime();
        assertTrue(trusted + " vs " + serverNow, Math.abs(trusted - serverNow) < 60);
    }

    @Test
    public void troubleshootingLogsReachTheServerWithTheCustomerAndTroubleshootingId() throws Exception {
        setUpBehindTheLicenceCheck();
        assertEquals(40502, vtap.sendTroubleshootingLogs());
        List<JsonObject> kept = StandInServers.vtap.posted("troubleshooting");
        JsonObject logs = kept.get(kept.size() - 1);
        assertEquals(String.valueOf(BehindLicence.CUSTOMER_ID), logs.get("customer").getAsString());
        assertEquals(vtap.getTroubleshootingId(), logs.get("troubleShootingId").getAsString());
        assertEquals("android", logs.get("platform").getAsString());
        for (String db : new String[] {"vtap", "vguard"}) {
            byte[] zip = Base64.getMimeDecoder().decode(logs.get(db + "Log").getAsString());
            assertEquals(db, new ZipInputStream(new ByteArrayInputStream(zip)).getNextEntry().getName());
        }
    }

    /** VGuard starts as the app starts it, VTap is set up, then the licensed start is handed over; the setup status. */
    private int setUpBehindTheLicenceCheck() throws Exception {
        StandInServers.start();
        String base = StandInServers.server.url();
        JSONObject profile = BehindLicence.profile(new JSONArray()).put("ssls", new JSONArray()
                .put(new JSONObject().put("host", base).put("fingerprint", StandInServers.server.pin())));
        licence.startRefused(app);
        licence.broadcasts.register(app, "vkey.android.vtap.VTAP_SETUP");
        vtap = VTapFactory.getInstance(app);
        vtap.setHostName(base + "prov", base + "vtap");
        vtap.setupVTap();
        licence.handOver(app, profile, BehindLicence.signatureData(new JSONObject()));
        licence.broadcasts.await("vkey.android.vguard.SCAN_COMPLETE", i -> true); // the first scan ends before the test does
        return licence.broadcasts.await("vkey.android.vtap.VTAP_SETUP", i -> true)
                .getIntExtra("vkey.android.vtap.VTAP_SETUP_STATUS", 0);
    }
}
