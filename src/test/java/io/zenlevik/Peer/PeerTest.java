package io.zenlevik.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeerTest extends PeerTestBase {
    private static int port;
    private static Processes server;

    @BeforeClass
    public static void startServer() throws Exception {
        port = Processes.freePort();
        server = Processes.peerjs(port);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void opensUnderTheServersIdOrTheRequestedOne() {
        String id = open(null, options(Peer.PeerTypeEnum.PEERJS, port, "peerjs"));
        assertFalse(id.isEmpty());
        assertEquals(id, peer.identity);
        destroy();

        assertEquals("alice", open("alice", options(Peer.PeerTypeEnum.PEERJS, port, "peerjs")));
    }
}
