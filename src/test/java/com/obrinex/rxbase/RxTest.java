/*
 * Checks how Rx.publish payloads reach subscribers. Key/value pairs go to untyped subscribers as a
 * map, and no payload gives an empty map. A single value goes to the typed subscribers. A
 * different event name reaches no one.
 */
package com.obrinex.rxbase;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxTest {
    @Test
    public void payloadFormsAndTypedSubscriptions() {
        List<Map<String, Object>> maps = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        Rx.subscribe("event").subscribe(maps::add);
        Rx.subscribe("event", String.class).subscribe(strings::add);

        // The trailing pairs become the map {event_name=a, map=7}.
        Rx.publish("event", "test", "event_name", "a", "map", 7);
        Rx.publish("event", "test");
        // A single value reaches only the String subscription, so the map list ends with two
        // entries, not three.
        Rx.publish("event", "test", "single");
        Rx.publish("other", "test", "not this one");

        assertEquals(List.of(Map.of("event_name", "a", "map", 7), Map.of()), maps);
        assertEquals(List.of("single"), strings);
    }
}
