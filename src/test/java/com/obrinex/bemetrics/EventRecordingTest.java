/*
 * Checks that events from the analytics bus and from the app's own lifecycle are stored as JSON,
 * with fields taken from the settings and the device. It also checks that custom marks bus events
 * only, that sequence numbers rise in order and that a custom event addressed to another analytic
 * is not stored.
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
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventRecordingTest {
    @Test
    public void busAndAppEventsAreStoredAsJson() throws Exception {
        StubServer server = TestSupport.server();
        // Pausing right after the start produces the app_hide_sys event, whose sequence number
        // must come after that of app_start_sys.
        TestSupport.start(appJson("default", false, server)).pause();
        Map<String, Object> properties = new HashMap<>();
        properties.put("level", 3);
        properties.put("hard", true);
        Rx.publish("analytic_log_event", "test", "event_name", "level_up", "map", properties);
        // Custom events are stored only when analytic is bemetrics, so other_analytic must never
        // appear while bought must.
        Rx.publish("analytic_custom_event", "test", "event_name", "other_analytic", "analytic", "amplitude", "map", new HashMap<>());
        Rx.publish("analytic_custom_event", "test", "event_name", "bought", "analytic", "bemetrics", "map", new HashMap<>());

        JSONObject bought = Events.await("bought");
        JSONObject install = Events.await("app_install_sys");
        JSONObject open = Events.await("app_start_sys");
        JSONObject hide = Events.await("app_hide_sys");
        JSONObject levelUp = Events.await("level_up");
        assertFalse(install.getBoolean("custom"));
        assertFalse(open.getBoolean("custom"));
        assertTrue(levelUp.getBoolean("custom"));
        // Sequence numbers grow in the order the events happened: hide comes after open, and
        // bought, published last, comes after level_up.
        assertTrue(hide.getInt("sequence_number") > open.getInt("sequence_number"));
        assertTrue(bought.getInt("sequence_number") > levelUp.getInt("sequence_number"));
        assertEquals("sdk-test", levelUp.getString("library"));
        assertEquals("android", levelUp.getString("platform"));
        assertEquals("inner-7", levelUp.getString("inner_id"));
        assertEquals("group-a", levelUp.getString("config_group_id"));
        assertEquals(3, levelUp.getJSONObject("config_provider_versions").getInt("acs"));
        assertEquals("com.obrinex.sdk", levelUp.getString("bundle_id"));
        assertEquals("1.0", levelUp.getString("version_name"));
        // 36 characters, the length of a UUID's hyphenated text form.
        assertEquals(36, levelUp.getString("device_id").length());
        // Property values are stored as strings: the int 3 as type int with value 3, and the
        // boolean true also as type int, with value 1.
        assertTrue(levelUp.getJSONArray("event_properties").toString().contains("{\"name\":\"level\",\"type\":\"int\",\"value\":\"3\"}"));
        assertTrue(levelUp.getJSONArray("event_properties").toString().contains("{\"name\":\"hard\",\"type\":\"int\",\"value\":\"1\"}"));
        for (JSONObject event : Events.stored()) {
            assertFalse(event.getString("event_name").equals("other_analytic"));
        }
        server.stop();
    }
}
