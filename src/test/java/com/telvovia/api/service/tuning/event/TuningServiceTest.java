/*
 * Reads the device's tuning configuration, writes a new one, and reads it again. It checks the
 * server's stored copy and that the eTag of the second read differs from the first.
 */
package com.telvovia.api.service.tuning.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.telvovia.api.service.tuning.TuningService;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TuningService as another app starts it. In this package to read the events' package-private fields. */
@RunWith(RobolectricTestRunner.class)
public class TuningServiceTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every request carries the same host, port, site 7, type dvbc and manufacturer. The server
     * keeps tuning per type and manufacturer, as its tuning("dvbc", "amlogic") lookup shows.
     */
    private Intent tuning(String action) {
        return new Intent(context, TuningService.class).setAction(action).putExtra("host", "localhost")
                .putExtra("port", ServerRule.PORT).putExtra("siteID", "7").putExtra("type", "dvbc")
                .putExtra("manufacturer", "amlogic");
    }

    /**
     * Events are cleared before the start so the await returns this request's response.
     */
    private GetTuningResponse get() {
        rule.events().clear();
        context.startService(tuning("GetTuningConfig"));
        return rule.events().await(GetTuningResponse.class);
    }

    @Test
    public void getsAndSetsTuningData() {
        GetTuningResponse before = get();
        assertTrue(before.success);
        assertTrue(before.response.contains("QAM256"));

        String config = "{\"frequencies\":[490000],\"symbolRate\":6875,\"modulation\":\"QAM64\"}";
        // Events are not cleared before this start. No SetTuningDataResponse was posted earlier in
        // the test, so await still finds the new one.
        context.startService(tuning("SetTuningConfig").putExtra("config", config));
        assertTrue(rule.events().await(SetTuningDataResponse.class).success);
        // The server must hold the exact string that was sent.
        assertEquals(config, rule.server().tuning("dvbc", "amlogic"));

        GetTuningResponse after = get();
        assertEquals(config, after.response);
        // The write must show up as a changed eTag, not only as changed content.
        assertNotEquals(before.eTag, after.eTag);
    }
}
