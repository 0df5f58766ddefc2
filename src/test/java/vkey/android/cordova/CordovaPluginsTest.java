package vkey.android.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.StandInServers;
import com.caldefen.android.vguard.VGuardFactory;

import example.CordovaHost;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The plugins as cordova-android's PluginManager runs them, loaded from example/cordova/config.xml. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {

    private Activity activity;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // the plugins' helpers are process singletons holding the first plugin: a new host each test
        for (Class<?> c : new Class<?>[] {VGuardSetupPlugin.class, VTapSetupPlugin.class, SecureHTTPConnectionPlugin.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(SecurePreferences.class, "secPref", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new CordovaHost(activity, CordovaHost.CONFIG);
    }

    @After
    public void tearDown() {
        VGuard vGuard = VGuardFactory.getInstance(); // a process singleton
        if (vGuard != null) {
            vGuard.destroy();
        }
    }

    private List<PluginResult> call(String service, String action, String args) throws Exception {
        return host.results(host.exec(service, action, args), 30000, 1000);
    }

    private static JSONObject json(PluginResult r) throws Exception {
        return new JSONObject(r.getMessage());
    }

    @Test
    public void vguardSetupReportsTheRefusedLicenceAsVGuardError() throws Exception {
        List<PluginResult> results = call("VGuardPlugin", "act_setup_vguard", "[]");
        PluginResult refused = null;
        for (PluginResult r : results) {
            if (json(r).getString("values").contains("(20030)")) refused = r;
        }
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("cb_vguard_error", json(refused).getString("action"));
    }

    @Test
    public void pauseAndResumeBeforeStartAreRefused() throws Exception {
        for (String action : new String[] {"act_vguard_pause", "act_vguard_resume"}) {
            PluginResult r = call("VGuardPlugin", action, "[]").get(0);
            assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
            assertEquals("{\"action\":\"cb_vguard_error\",\"values\":\"vguard is not started..\"}", r.getMessage());
        }
    }

    @Test
    public void preferencesAreStoredAndAnswered() throws Exception {
        Config.customerKey = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII); // as a licensed start sets it
        assertEquals("\"successful\"", call("VGuardPlugin", "act_sp_put", "[\"pin_hint\",\"blue\"]").get(0).getMessage());
        assertEquals("\"blue\"", call("VGuardPlugin", "act_sp_get", "[\"pin_hint\"]").get(0).getMessage());
        assertEquals("true", call("VGuardPlugin", "act_sp_contains_key", "[\"pin_hint\"]").get(0).getMessage());
        call("VGuardPlugin", "act_sp_remove", "[\"pin_hint\"]");
        assertEquals("false", call("VGuardPlugin", "act_sp_contains_key", "[\"pin_hint\"]").get(0).getMessage());
        call("VGuardPlugin", "act_sp_put", "[\"a\",\"1\"]");
        assertEquals("\"successful\"", call("VGuardPlugin", "act_sp_clear", "[]").get(0).getMessage());
        assertEquals("false", call("VGuardPlugin", "act_sp_contains_key", "[\"a\"]").get(0).getMessage());
    }

    @Test
    public void alertTestAnswersZeroWhenItsButtonIsPressed() throws Exception {
        String id = host.exec("VGuardPlugin", "act_alert_test", "[\"Title\",\"Message\",\"Close\"]");
        shadowOf(Looper.getMainLooper()).idle(); // the dialog is shown on the main thread
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertTrue(host.results(id, 300, 100).isEmpty());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("0", host.results(id, 5000, 100).get(0).getMessage());
    }

    @Test
    public void sendEmailHandsTheZippedLogDatabaseToTheChooser() throws Exception {
        File db = activity.getDatabasePath("vguard");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), "log rows".getBytes(StandardCharsets.UTF_8));
        host.exec("VGuardPlugin", "act_send_email", "[\"support@example.com\"]");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caldefen.android.provider", uri.getAuthority());
        File zip = new File(activity.getExternalFilesDir(null), "VGuard_Troubleshooting_Logs.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("vguard", entry.getName());
            assertEquals("log rows", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(uri.getPath().endsWith("/VGuard_Troubleshooting_Logs.zip"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mtlsGetAndPostRejectBadArguments() throws Exception {
        String[][] calls = {
                {"act_mtls_get", "[]"},
                {"act_mtls_get", "[\"127.0.0.1\",\"/v1/ping\",\"\",\"ten\"]"}, // timeout not a number
                {"act_mtls_post", "[\"127.0.0.1\",\"/v1/ping\",\"\",\"{}\",\"\",\"5000\"]"}, // no content type
        };
        for (String[] c : calls) {
            PluginResult r = call("VGuardPlugin", c[0], c[1]).get(0);
            assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
            assertEquals("\"-1001\"", r.getMessage());
        }
    }

    @Test
    public void mtlsGetAndPostAnswerWithTheServersReply() throws Exception {
        StandInServers.start();
        Config.dbHandler = new DatabaseHandler(activity.getApplicationContext());
        Profile.create(StandInServers.profile(StandInServers.server.pin()).toString());
        String base = StandInServers.server.url() + "mobile/";
        String firmware = Base64.getEncoder().encodeToString(new byte[] {1, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0}) + "@f";
        StandInServers.vtrack.holdOta("firmware", firmware);

        // the plugin answers from its thread pool: results() waits for the callback
        String get = host.exec("VGuardPlugin", "act_mtls_get", new JSONArray()
                .put(base).put("firmware/latest?currentVer=1.0.0.8").put("").put("5000").toString());
        JSONObject got = json(host.results(get, 30000, 0).get(0));
        assertEquals(200, got.getInt("responseCode"));
        assertFalse(got.has("response")); // the held file is not a JSON object
        assertTrue(got.getString("header").contains("Content-length=[" + firmware.length() + "]"));

        String post = host.exec("VGuardPlugin", "act_mtls_post", new JSONArray().put(StandInServers.server.url())
                .put("threat-intel/data-sync-check").put("application/json")
                .put("{\"device_id\":\"d-8\",\"ad_hash\":\"a1\"}").put("").put("5000").toString());
        PluginResult posted = host.results(post, 30000, 0).get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), posted.getStatus());
        assertEquals("{\"ad_hash\":0,\"dd_hash\":0,\"td_hash\":0}", json(posted).getJSONObject("response").toString());
        List<com.google.gson.JsonObject> kept = StandInServers.vtrack.posted("data-sync-check");
        assertEquals("a1", kept.get(kept.size() - 1).get("ad_hash").getAsString());
    }

    @Test
    public void validateChecksumChecksTheSerialAndTheApin() throws Exception {
        call("VTapPlugin", "act_get_instance", "[]");
        assertEquals("false", call("VTapPlugin", "act_validate_checksum_true", "[\"1234567897\",\"79927398710\"]").get(0).getMessage());
        assertEquals("true", call("VTapPlugin", "act_validate_checksum_true", "[\"1234567897\",\"79927398713\"]").get(0).getMessage());
    }

    @Test
    public void vtapTokenPinCheckSendsTheSdkStatusAsError() throws Exception {
        assertEquals("\"successful\"", call("VTapPlugin", "act_get_instance", "[]").get(0).getMessage());
        // a serial that is not 10 characters long: VTapManager answers 41011, not the PIN check's 40800
        PluginResult r = call("VTapPlugin", "act_check_token_pin", "[\"123456\",\"false\",\"12345\"]").get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertEquals("41011", r.getMessage());
    }
}
