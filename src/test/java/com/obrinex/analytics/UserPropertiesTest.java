/*
 * Checks the user-properties object. The first test follows what apply publishes on the
 * analytic_user_properties bus after set, setOnce, add, replacement by JSON and by map, unset and
 * clear. The second reads the internal map directly to pin the merge rules of add, setOnce, append
 * and prepend.
 */
package com.obrinex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrinex.rxbase.Rx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPropertiesTest {
    @Test
    public void applyPublishesTheProperties() throws Exception {
        List<Object> published = new ArrayList<>();
        // Each published map is copied, because the object keeps and later changes the map it was
        // given, as the own.isEmpty() check shows.
        Rx.subscribe("analytic_user_properties").subscribe(event -> published.add(new HashMap<>((Map<?, ?>) event.get("map"))));
        UserPropertiesApi properties = Analytics.getUserProperties();

        // add on the absent visits key creates nothing, so the first publish holds only name and
        // plan.
        properties.set("name", "Ann").setOnce("plan", "free").add("visits", 1).apply();
        // The nested JSON becomes maps and lists and replaces the earlier properties: the second
        // publish holds team alone.
        properties.setUserProperties(new JSONObject("{\"team\":{\"id\":4,\"tags\":[\"x\",{\"y\":true}]}}"));
        properties.apply();
        Map<String, Object> own = new HashMap<>();
        own.put("level", 9);
        properties.setUserProperties(own);
        properties.unset("level").apply();
        properties.set("gone", 1).clearUserProperties();
        properties.apply();

        assertEquals(Map.of("name", "Ann", "plan", "free"), published.get(0));
        assertEquals(Map.of("team", Map.of("id", 4, "tags", List.of("x", Map.of("y", true)))), published.get(1));
        assertEquals(Map.of(), published.get(2));
        assertTrue("later calls change the caller's map", own.isEmpty());
        assertEquals(Map.of(), published.get(3));
    }

    @Test
    public void addAppendPrependAndSetOnceRules() {
        UserProperties properties = new UserProperties();
        properties.set("int", 2).set("double", 1.5).set("text", "a").set("kept", null);

        // Worked through: int 2+3 gives 5 and double 1.5+2 gives 3.5, while the string text and
        // the absent key are left unchanged.
        properties.add("int", 3).add("double", 2).add("text", 1).add("missing", 1);
        properties.setOnce("kept", "new").setOnce("once", "first").setOnce("once", "second");
        // text still holds the string a, which append turns into a list: a,b and then a,b,c;
        // prepend then puts z first.
        properties.append("text", "b").append("text", "c").prepend("text", "z");
        properties.append("fresh", "x").prepend("single", "y");
        // prepend on a plain value also makes a list, with the new value first: b, a.
        properties.set("head", "a").prepend("head", "b");

        Map<String, Object> map = properties.userProperties;
        assertEquals(5, map.get("int"));
        assertEquals(3.5, map.get("double"));
        assertTrue("add creates nothing", !map.containsKey("missing"));
        assertNull("setOnce keeps a present key, even null", map.get("kept"));
        assertEquals("first", map.get("once"));
        assertEquals(List.of("z", "a", "b", "c"), map.get("text"));
        assertEquals(List.of("x"), map.get("fresh"));
        assertEquals(List.of("y"), map.get("single"));
        assertEquals(List.of("b", "a"), map.get("head"));
    }
}
