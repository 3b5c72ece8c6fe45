/*
 * Holds the one peer a test drives and the Events that record its callbacks. start builds and
 * subscribes the peer, open and error block on recorded events, and the @After destroy waits for
 * CLOSE, so one test's peer never overlaps the next.
 */
package io.zenlevik.Peer;

import io.zenlevik.example.AndroidHost;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** A test's own peer: opened on the host's network, destroyed after each test. */
abstract class PeerTestBase {
    Events events;
    Peer peer;

    static PeerOption options(Peer.PeerTypeEnum type, int port, String key) {
        PeerOption options = new PeerOption();
        options.type = type;
        options.host = "127.0.0.1";
        options.port = port;
        options.key = key;
        options.secure = false;
        return options;
    }

    /** A new peer, under id unless it is null, with its events recorded; the network goes up. */
    Peer start(String id, PeerOption options) {
        events = new Events();
        peer = null == id ? new Peer(RuntimeEnvironment.getApplication(), options)
                : new Peer(RuntimeEnvironment.getApplication(), id, options);
        // Every event is subscribed before the network goes up, so the OPEN or ERROR that follows
        // cannot be missed.
        for (Peer.PeerEventEnum event : Peer.PeerEventEnum.values()) {
            peer.on(event, events.as(event.name()));
        }
        AndroidHost.setNetwork(true);
        return peer;
    }

    String open(String id, PeerOption options) {
        start(id, options);
        return (String) events.await("OPEN");
    }

    PeerError error() {
        return (PeerError) events.await("ERROR");
    }

    /** One peer per process: the next test's peer starts after this one has closed. */
    @After
    public void destroy() {
        // Skipped when the test has already destroyed the peer, so no second CLOSE is awaited.
        if (null != peer && !peer.isDestroyed) {
            peer.destroy();
            events.await("CLOSE");
        }
        // Cleared so that a call from the test followed by the @After call does nothing the second
        // time.
        peer = null;
    }
}
