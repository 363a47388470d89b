/*
 * Reads every stored event back as a JSONObject by listing all block ids and reading them in one
 * call. await polls through TestSupport.await until an event of the given name is stored, then
 * returns the last such event.
 */
package com.obrinex.bemetrics;

import com.obrinex.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the events BeMetrics stored, in all blocks. */
final class Events {
    private Events() {}

    static List<JSONObject> stored() {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (String event : BeMetrics.eventsStorage.read(BeMetrics.eventsStorage.readBlocksIds())) {
                events.add(new JSONObject(event));
            }
        } catch (JSONException e) {
            // Stored text that is not valid JSON fails the test.
            throw new AssertionError(e);
        }
        return events;
    }

    /** Waits for a stored event of that name and gives the last one. */
    static JSONObject await(String name) {
        TestSupport.await("event " + name, () -> named(name) != null);
        return named(name);
    }

    private static JSONObject named(String name) {
        JSONObject found = null;
        for (JSONObject event : stored()) {
            // optString gives an empty string for an event without a name, so such events are
            // passed over without throwing.
            if (event.optString("event_name").equals(name)) {
                found = event;
            }
        }
        return found;
    }
}
