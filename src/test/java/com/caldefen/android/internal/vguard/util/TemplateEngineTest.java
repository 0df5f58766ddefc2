/*
 * Checks that TemplateEngine.format fills ${threats} with the given value taken literally, so a
 * backslash or $1 in it is not read as a regex replacement group. It also checks that each date
 * placeholder with a pattern is formatted only up to its own closing brace.
 */
package com.caldefen.android.internal.vguard.util;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateEngineTest {

    @Test
    public void threatNamesAreFilledInLiterallyAndEachDatePlaceholderEndsAtItsOwnBrace() {
        List<NameValuePair> data = Arrays.asList(new BasicNameValuePair(TemplateEngine.THREATS_VAR, "C:\\$1 hook"),
                new BasicNameValuePair(TemplateEngine.EXPIRY_DATE_VAR, "2030-01-02 03:04:05"));
        String text = TemplateEngine.getInstance().format("${threats} at ${current_datetime HH:mm} until ${expiry_date dd/MM/yyyy}.", data);
        assertTrue(text, text.startsWith("C:\\$1 hook at "));
        // 02/01/2030 is the 2030-01-02 expiry in dd/MM/yyyy; the current-time part depends on the
        // clock and is not checked.
        assertTrue(text, text.endsWith(" until 02/01/2030."));
    }
}
