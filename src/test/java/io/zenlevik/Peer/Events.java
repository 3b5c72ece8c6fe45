/*
 * Collects callback results under a name so that a test can wait for them. as() gives a callback
 * that adds each result to a shared list. await() keeps the main looper running until take() finds
 * and removes the oldest entry with that name, so events of one name come back in the order they
 * arrived.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertTrue;

import io.zenlevik.example.AndroidHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records what the library's callbacks are given, by name. */
final class Events {
    /**
     * Synchronized, because callbacks may add entries from other threads while a test is reading
     * them.
     */
    private final List<Object[]> seen = Collections.synchronizedList(new ArrayList<Object[]>());

    OnCallback as(String name) {
        return object -> seen.add(new Object[] {name, object});
    }

    /** Takes the first event of that name, waiting up to 60 s with the main looper running. */
    Object await(String name) {
        // The array holds the entry once the condition has found it.
        Object[][] found = new Object[1][];
        // found[0] is tested first because loop() asks the condition once more after it ends;
        // without that test, a second event would be taken and lost.
        assertTrue("no " + name + " event", AndroidHost.loop(() -> null != found[0] || null != (found[0] = take(name)), 60000));
        return found[0][1];
    }

    private Object[] take(String name) {
        // A synchronized list must be iterated while holding its lock. Removing an entry is safe
        // here only because the method returns right away.
        synchronized (seen) {
            for (Object[] event : seen) {
                if (name.equals(event[0])) {
                    seen.remove(event);
                    return event;
                }
            }
        }
        return null;
    }
}
