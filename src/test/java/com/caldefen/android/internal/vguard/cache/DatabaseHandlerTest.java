package com.caldefen.android.internal.vguard.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private static final String URL = "activationandthreats?_type=json";
    private DatabaseHandler db;

    @Before
    public void open() {
        Config.customerKey = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        db = new DatabaseHandler(RuntimeEnvironment.getApplication()); // as VGuardManager.initEnvImpl
        Config.dbHandler = db;
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void requestQueueKeepsTheNewestTenEncryptedAndHandsOutTheOldestFirst() {
        for (int i = 1; i <= 11; i++) {
            db.addRequest(new HttpRequest(URL, "{\"n\":" + i + "}", HttpRequest.HttpMethod.POST.getIndex()));
        }
        assertEquals(10, db.getRequestsCount());
        assertEquals(-1, column("select url || body from requests").indexOf("activation"));

        List<Object> oldest = db.getOldRequest(); // as ProcessHttpRequestIntentService drains it
        HttpRequest job = (HttpRequest) oldest.get(0);
        assertNull(oldest.get(1));
        assertEquals(URL, job.getUrl());
        assertEquals("{\"n\":2}", job.getBody());
        assertEquals(HttpRequest.HttpMethod.POST.getIndex(), job.getHttpMethod());
        assertEquals(1, db.deleteRequest(job));
        assertEquals("{\"n\":3}", ((HttpRequest) db.getOldRequest().get(0)).getBody());
    }

    @Test
    public void threatRowsAreStoredOnceEncryptedAndUpdatedByNameAndInfo() throws Exception {
        ThreatInfo threat = new ThreatInfo();
        threat.setThreatName("Cloak");
        threat.setThreatInfo("root cloaking app");
        threat.setThreatClass("1000");
        threat.setThreatPackage("com.example.hideroot");
        threat.setThreatHash(Utility.shaHashing("Cloak" + "root cloaking app", SHAMode.SHA1)); // as VGuardManager does
        db.addThreatInfoItem(threat);
        db.addThreatInfoItem(threat);
        assertEquals(-1, column("select threat_info || threat_package from threat_info").indexOf("root"));

        List<ThreatInfo> rows = db.fetchAllThreatInfos();
        assertEquals(1, rows.size());
        ThreatInfo row = rows.get(0);
        assertEquals("root cloaking app", row.getThreatInfo());
        assertEquals("com.example.hideroot", row.getThreatPackage());
        assertEquals("1000", row.getThreatClass());
        assertTrue(row.isActive());
        assertFalse(row.isSynchronised());

        row.setActive(false);
        row.setSynchronised(true);
        db.updateThreatInfoItem(row);
        row = db.fetchAllThreatInfos().get(0);
        assertFalse(row.isActive());
        assertTrue(row.isSynchronised());
    }

    @Test
    public void logsAreWrittenInTheBackgroundEncryptedOnRequest() throws Exception {
        db.addLog("tid-1", "plain entry", false);
        db.addLog("tid-1", "secret entry", true);
        List<String> logs = new ArrayList<>();
        for (int i = 0; i < 250 && logs.size() < 2; i++) {
            Thread.sleep(20);
            logs = rows("select log from logs where troubleshooting_id = 'tid-1'");
        }
        assertEquals(2, logs.size());
        assertTrue(logs.remove("plain entry"));
        byte[] sealed = SimpleCryptoUtil.decodeBase64(logs.get(0).getBytes(StandardCharsets.US_ASCII));
        assertEquals("secret entry", new String(SimpleCryptoUtil.newDecrypt(sealed, Config.customerKey), StandardCharsets.UTF_8));
    }

    private String column(String sql) {
        return String.join("", rows(sql));
    }

    private List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }
}
