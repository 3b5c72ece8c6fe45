/*
 * Shares one PeerJS server and one listening example process, "bob", among all tests of a
 * subclass. Both start once per class: the server first, on a port chosen at that moment, and then
 * bob pointed at it. Both stop in reverse order. Before every test the class waits until bob has
 * printed his open line.
 */
package io.zenlevik.Peer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Tests whose remote is the example app as "bob", waiting on a PeerJS server of their own. */
abstract class BobTestBase extends PeerTestBase {
    /**
     * Chosen when the class starts. The server, bob and every test peer built by peerjs() use it.
     */
    static int port;
    static Processes server;
    static Processes bob;

    @BeforeClass
    public static void startServerAndBob() throws Exception {
        port = Processes.freePort();
        server = Processes.peerjs(port);
        // bob is given five arguments, so he takes the id "bob" and listens.
        bob = Processes.example("PEERJS", "127.0.0.1", "" + port, "peerjs", "bob");
    }

    @AfterClass
    public static void stopServerAndBob() throws Exception {
        bob.close();
        server.close();
    }

    /** Bob's process takes a while to start; a connect before he is there would expire. */
    @Before
    public void awaitBob() {
        bob.await("open bob");
    }

    /**
     * Same host port and key as bob, so test peers register with bob's server.
     */
    static PeerOption peerjs() {
        return options(Peer.PeerTypeEnum.PEERJS, port, "peerjs");
    }
}
