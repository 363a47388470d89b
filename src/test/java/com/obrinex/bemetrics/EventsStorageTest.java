/*
 * Checks the event storage's block rules: block ids come back distinct in first-save order, read
 * returns the events of the listed blocks in save order, and both read and delete treat an empty
 * list as a no-op.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsStorageTest {
    @Test
    public void readsAndDeletesSeveralBlocksOrNone() {
        EventsStorage storage = new EventsStorage(RuntimeEnvironment.getApplication());
        storage.save("a", "1");
        storage.save("b", "2");
        storage.save("a", "3");
        storage.save("c", "4");
        // a was saved twice but is listed once, before b and c.
        assertEquals(List.of("a", "b", "c"), storage.readBlocksIds());
        assertEquals(List.of("1", "3", "4"), storage.read(List.of("a", "c")));
        assertEquals(List.of("2"), storage.read(List.of("b")));
        assertEquals(List.of(), storage.read(List.of()));

        storage.delete(List.of("a", "c"));
        storage.delete(List.of());
        assertEquals(List.of("b"), storage.readBlocksIds());
        storage.delete(List.of("b"));
        assertEquals(List.of(), storage.readBlocksIds());
    }
}
