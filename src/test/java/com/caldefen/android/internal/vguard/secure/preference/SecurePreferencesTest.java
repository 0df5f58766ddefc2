/*
 * Checks that SecurePreferences keeps values in an Android shared preferences file in a form other
 * than the plain text. It checks that a fresh instance on the same Context reads them back, that
 * putting null removes a key, and that clear removes everything. Config.customerKey is set before
 * the first instance is built.
 */
package com.caldefen.android.internal.vguard.secure.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    @Test
    public void valuesAreKeptEncryptedWithTheCustomerKeyAndReadBackAfterReopening() {
        Context ctx = RuntimeEnvironment.getApplication();
        Config.customerKey = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII); // as VGuardManager sets it
        SecurePreferences prefs = new SecurePreferences(ctx);
        prefs.put("key_dis_req_time", "1700000000000");
        prefs.put("token", "secret");

        // Reads the underlying file directly, past SecurePreferences, to see the form a value is
        // stored in.
        String raw = ctx.getSharedPreferences("c9fb4eb0", Context.MODE_PRIVATE).getString("token", null);
        assertNotEquals("secret", raw);
        SecurePreferences reopened = new SecurePreferences(ctx);
        assertEquals("secret", reopened.get("token"));
        assertEquals("1700000000000", reopened.get("key_dis_req_time"));

        reopened.put("token", null);
        assertFalse(reopened.containsKey("token"));
        // getInstance is checked too, so the removal must show through the shared instance and not
        // only through reopened.
        assertNull(SecurePreferences.getInstance(ctx).get("token"));
        reopened.clear();
        assertNull(reopened.get("key_dis_req_time"));
    }
}
