/*
 * Checks that each stored event carries the ad status last published on the ad_status bus, with
 * disable_ad true for nothing and false for banner.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.appJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrinex.TestSupport;
import com.obrinex.rxbase.Rx;
import com.obrinex.stubserver.StubServer;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdStatusTest {
    @Test
    public void eventsCarryTheLatestAdStatus() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.start(appJson("default", false, server));
        JSONObject open = Events.await("app_start_sys");
        // No status has been published yet, and the open event still reads nothing with disable_ad
        // true.
        assertEquals("nothing", open.getString("ad_status"));
        assertTrue(open.getBoolean("disable_ad"));

        // Unlike the event publishes, the single value after the source label here is the status
        // itself, with no key before it.
        Rx.publish("ad_status", "test", "banner");
        Rx.publish("analytic_log_event", "test", "event_name", "with_banner", "map", new HashMap<>());
        JSONObject withBanner = Events.await("with_banner");
        assertEquals("banner", withBanner.getString("ad_status"));
        assertFalse(withBanner.getBoolean("disable_ad"));

        Rx.publish("ad_status", "test", "nothing");
        Rx.publish("analytic_log_event", "test", "event_name", "without_ads", "map", new HashMap<>());
        // Switching back to nothing sets disable_ad true again, so the flag follows the latest
        // status rather than the first one.
        assertTrue(Events.await("without_ads").getBoolean("disable_ad"));
        server.stop();
    }
}
