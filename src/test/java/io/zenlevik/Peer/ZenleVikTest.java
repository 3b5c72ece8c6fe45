/*
 * Starts, once for the class, the ZenleVik server script on a free port with key "zkey", a PeerJS
 * server with discovery enabled, and the example app registered as "carol". Each test opens its
 * own peer against these servers and checks id assignment, the ICE servers handed to a connection,
 * and peer listing. The processes are closed after the class, with carol closed first.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

/** The ZenleVik service (its stand-in), with the example app as "carol"; listing on both servers. */
@RunWith(RobolectricTestRunner.class)
public class ZenleVikTest extends PeerTestBase {
    private static int port;
    private static int peerjsPort;
    private static Processes service;
    private static Processes peerjs;
    private static Processes carol;

    @BeforeClass
    public static void startServersAndRemote() throws Exception {
        port = Processes.freePort();
        service = Processes.zenlevik(port, "zkey");
        peerjsPort = Processes.freePort();
        // "--allow_discovery" is what lets listAllPeers work on the PeerJS server.
        peerjs = Processes.peerjs(peerjsPort, "--allow_discovery");
        // TYPE HOST PORT KEY ID, so carol opens on the ZenleVik server under the same key.
        carol = Processes.example("ZENLEVIK", "127.0.0.1", "" + port, "zkey", "carol");
    }

    @AfterClass
    public static void stop() throws Exception {
        carol.close();
        peerjs.close();
        service.close();
    }

    private static PeerOption zenlevik(boolean turn) {
        PeerOption options = options(Peer.PeerTypeEnum.ZENLEVIK, port, "zkey");
        options.turn = turn;
        return options;
    }

    /**
     * JSONArray has no contains method, so this scans it with getString.
     */
    private static boolean contains(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getString(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensUnderTheRequestedIdOrAFreshOne() {
        assertEquals("alice", open("alice", zenlevik(false)));
        destroy();

        assertFalse(open(null, zenlevik(false)).isEmpty());
        destroy();

        // Once carol is open, asking for "carol" gives a different, non-empty id instead of an
        // error. The PeerJS server refuses a taken id with INVALID_ID.
        carol.await("open carol");
        String id = open("carol", zenlevik(false));
        assertNotEquals("carol", id);
        assertFalse(id.isEmpty());
    }

    @Test
    public void turnServersComeFromTheKeyTheIdAndTheCredential() {
        open("dave", zenlevik(true));
        // Reads the ICE servers from the configuration field of the connection's PeerConnection.
        List<PeerConnection.IceServer> servers = peer.connect("carol").peerConnection.configuration.iceServers;
        // With turn on there is one STUN entry and two TURN entries. Both TURN entries use the
        // username key$id, "zkey$dave" here, and share one non-empty password.
        assertEquals(3, servers.size());
        assertTrue(servers.get(0).uri.startsWith("stun:"));
        for (PeerConnection.IceServer turn : servers.subList(1, 3)) {
            assertTrue(turn.uri.startsWith("turn:"));
            assertEquals("zkey$dave", turn.username);
            assertFalse(turn.password.isEmpty());
        }
        assertEquals(servers.get(1).password, servers.get(2).password);
        destroy();

        open("erin", zenlevik(false));
        servers = peer.connect("carol").peerConnection.configuration.iceServers;
        // With turn off, only the STUN entry remains.
        assertEquals(1, servers.size());
        assertTrue(servers.get(0).uri.startsWith("stun:"));
    }

    @Test
    public void listsTheOpenPeersOnBothServers() throws Exception {
        // carol has to be open before it can appear in the list.
        carol.await("open carol");
        open("fred", zenlevik(false));
        peer.listAllPeers(events.as("LIST"));
        JSONArray list = (JSONArray) events.await("LIST");
        assertTrue(list.toString(), contains(list, "carol") && contains(list, "fred"));
        destroy();

        open("gina", options(Peer.PeerTypeEnum.PEERJS, peerjsPort, "peerjs"));
        peer.listAllPeers(events.as("LIST"));
        assertTrue(contains((JSONArray) events.await("LIST"), "gina"));
        destroy();

        // No signaling starts without a network broadcast; only the listing asks the server.
        events = new Events();
        // Built without start, so setNetwork(true) is never called. Nothing listens on the port,
        // so the listing fails with NETWORK.
        peer = new Peer(RuntimeEnvironment.getApplication(), options(Peer.PeerTypeEnum.PEERJS, Processes.freePort(), "peerjs"));
        peer.on(Peer.PeerEventEnum.ERROR, events.as("ERROR"));
        // CLOSE is recorded because the @After destroy waits for it.
        peer.on(Peer.PeerEventEnum.CLOSE, events.as("CLOSE"));
        peer.listAllPeers(events.as("LIST"));
        assertEquals(PeerError.PeerErrorEnum.NETWORK, error().type);
    }
}
