/*
 * Drives a Peer against the signaling server and the example app "bob" through the inherited
 * start, open, error and destroy helpers. Each test waits on events recorded under the peer's
 * event names and checks ids, error types and what closes when. A test that needs a second peer
 * keeps the first in locals, because start replaces the shared peer and events fields.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import io.zenlevik.example.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening, the mistakes a user can run into, and the peer's lifecycle; "bob" is the example app. */
@RunWith(RobolectricTestRunner.class)
public class PeerTest extends BobTestBase {
    @Test
    public void opensUnderTheServersIdOrTheRequestedOne() {
        // With a null id the server picks one, and the id the OPEN event carries must equal
        // peer.identity.
        String id = open(null, peerjs());
        assertFalse(id.isEmpty());
        assertEquals(id, peer.identity);
        destroy();

        // The VP8 hardware codec option reads the vp8softcodec resource array.
        PeerOption options = peerjs();
        options.vp8hwcodec = true;
        assertEquals("alice", open("alice", options));
    }

    @Test
    public void reportsAWrongKeyATakenIdAndAnUnreachableServer() throws Exception {
        // The key "wrong" is refused, and the server's message is compared word for word.
        start("kim", options(Peer.PeerTypeEnum.PEERJS, port, "wrong"));
        PeerError error = error();
        assertEquals(PeerError.PeerErrorEnum.SERVER_ERROR, error.type);
        assertEquals("Invalid key provided", error.message);
        destroy();

        // The id "bob" is already held by the example app, so it is refused as INVALID_ID.
        start("bob", peerjs());
        assertEquals(PeerError.PeerErrorEnum.INVALID_ID, error().type);
        destroy();

        PeerOption wrongPath = peerjs();
        wrongPath.path = "/nowhere/";
        start(null, wrongPath);
        assertEquals(PeerError.PeerErrorEnum.SERVER_ERROR, error().type);
        destroy();

        // freePort's socket is closed on return, so nothing listens on that port and the error is
        // NETWORK; the @After destroy cleans up.
        start("kim", options(Peer.PeerTypeEnum.PEERJS, Processes.freePort(), "peerjs"));
        assertEquals(PeerError.PeerErrorEnum.NETWORK, error().type);
    }

    @Test
    public void disconnectRefusesNewConnectionsUntilReconnect() {
        String id = open(null, peerjs());
        peer.disconnect();
        events.await("DISCONNECTED");

        // Each refused connect or call returns null and raises its own DISCONNECTED error.
        assertNull(peer.connect("bob"));
        assertEquals(PeerError.PeerErrorEnum.DISCONNECTED, error().type);
        assertNull(peer.call("bob", null));
        assertEquals(PeerError.PeerErrorEnum.DISCONNECTED, error().type);

        peer.reconnect();
        assertEquals(id, events.await("OPEN"));
    }

    @Test
    public void destroyClosesTheConnectionsOnBothSidesAndStaysDown() {
        // A known id lets the test wait for bob's "close lee" line.
        String me = open("lee", peerjs());
        Events on = new Events();
        DataConnection connection = peer.connect("bob");
        connection.on(DataConnection.DataEventEnum.OPEN, on.as("OPEN"));
        connection.on(DataConnection.DataEventEnum.CLOSE, on.as("CLOSE"));
        on.await("OPEN");

        // One destroy must close the data connection, the peer and the remote end in bob.
        peer.destroy();
        on.await("CLOSE");
        events.await("CLOSE");
        bob.await("close " + me);

        peer.reconnect();
        // reconnect after destroy does not revive the peer: connect still returns null.
        assertNull(peer.connect("bob"));
    }

    @Test
    public void losingTheNetworkDisconnects() {
        open(null, peerjs());

        AndroidHost.setNetwork(false);
        events.await("DISCONNECTED");

        // A second peer takes the network watch over, and nothing watches once both are gone.
        Peer first = peer;
        Events firstEvents = events;
        start(null, peerjs());
        // destroy() tears down only the current peer, so the first one needs its own destroy and
        // CLOSE wait.
        destroy();
        first.destroy();
        firstEvents.await("CLOSE");
        // No receiver for the connectivity broadcast may be left registered.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
