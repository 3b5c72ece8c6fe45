/*
 * Runs data connections against bob, who echoes every message, and checks what comes back in each
 * serialization. connect() registers every data event of a new connection on a fresh Events record
 * and waits for OPEN. echo() sends one value and waits for the returned DATA. The tests also read
 * bob's printed lines to check what he received. The other tests cover large payloads, refused
 * values, close on both sides, statistics, an unknown remote id, and closing an incoming
 * connection before it opens.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.zenlevik.example.AndroidHost;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data connections between this test's peer and the example app ("bob"), which sends every DATA back. */
@RunWith(RobolectricTestRunner.class)
public class DataConnectionTest extends BobTestBase {
    /** Connects to bob, with the default options when serialization is null, and waits for OPEN. */
    private DataConnection connect(BaseConnection.SerializationEnum serialization, Events on) {
        DataConnection connection;
        // Without options no metadata is set, and the connection uses the default serialization.
        if (null == serialization) {
            connection = peer.connect("bob");
        } else {
            ConnectOption option = new ConnectOption();
            option.serialization = serialization;
            // Metadata such as "m-JSON" shows up in bob's connection line, which lets a test check
            // that the option reached him.
            option.metadata = "m-" + serialization;
            connection = peer.connect("bob", option);
        }
        // Every event name goes to the same Events object, so OPEN, DATA, ERROR and CLOSE of this
        // connection can all be awaited.
        for (DataConnection.DataEventEnum event : DataConnection.DataEventEnum.values()) {
            connection.on(event, on.as(event.name()));
        }
        on.await("OPEN");
        return connection;
    }

    private Object echo(DataConnection connection, Events on, Object value) {
        // send must accept the value; the reply counts only because bob sends each DATA back.
        assertTrue(connection.send(value));
        return on.await("DATA");
    }

    @Test
    public void exchangesDataInEverySerialization() throws Exception {
        String me = open("amy", peerjs());

        Events binary = new Events();
        DataConnection connection = connect(null, binary);
        Map<String, Object> map = new HashMap<>();
        map.put("list", Arrays.asList("a", null, "b"));
        map.put("text", "x");
        assertEquals(map, echo(connection, binary, map));
        assertEquals(Arrays.asList("a", null, "b"), echo(connection, binary, Arrays.asList("a", null, "b")));
        // The default options are expected to give BINARY serialization, and bob prints a list
        // with a null element as "[a, null, b]".
        bob.await("connection " + me + " BINARY").await("data [a, null, b]");

        Events utf8 = new Events();
        // The non-ASCII letter checks that text survives the UTF-8 variant.
        assertEquals("héllo", echo(connect(BaseConnection.SerializationEnum.BINARY_UTF8, utf8), utf8, "héllo"));

        Events json = new Events();
        connection = connect(BaseConnection.SerializationEnum.JSON, json);
        JSONObject object = new JSONObject().put("k", "v").put("n", 1);
        // JSON values are compared as strings, because org.json objects do not compare equal by
        // content.
        assertEquals(object.toString(), echo(connection, json, object).toString());
        JSONArray array = new JSONArray().put(1).put("two");
        assertEquals(array.toString(), echo(connection, json, array).toString());
        bob.await("connection " + me + " JSON m-JSON");

        Events none = new Events();
        connection = connect(BaseConnection.SerializationEnum.NONE, none);
        assertEquals("plain", echo(connection, none, "plain"));
        // With NONE a byte array comes back as a byte array, not as text.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) echo(connection, none, new byte[] {1, 2, 3}));
        ByteBuffer direct = ByteBuffer.allocateDirect(2);
        // After flip the buffer holds position 0 and limit 2, so exactly {4, 5} is sent from
        // direct memory and comes back as a plain byte array.
        direct.put(new byte[] {4, 5}).flip();
        assertArrayEquals(new byte[] {4, 5}, (byte[]) echo(connection, none, direct));
    }

    @Test
    public void putsPayloadsOverTheChunkSizeBackTogether() throws Exception {
        open("ben", peerjs());
        byte[] bytes = new byte[40000];
        // Seed 7 makes the 40000 bytes the same on every run.
        new Random(7).nextBytes(bytes);

        Events binary = new Events();
        assertArrayEquals(bytes, (byte[]) echo(connect(BaseConnection.SerializationEnum.BINARY, binary), binary, bytes));

        Events json = new Events();
        char[] text = new char[20000];
        Arrays.fill(text, 'j');
        // 20000 copies of 'j' make a JSON text of roughly the same size as the binary payload
        // above.
        JSONObject object = new JSONObject().put("text", new String(text));
        assertEquals(object.toString(), echo(connect(BaseConnection.SerializationEnum.JSON, json), json, object).toString());
    }

    @Test
    public void refusesAValueTheSerializationCannotCarry() {
        open("cal", peerjs());
        Events on = new Events();
        DataConnection connection = connect(BaseConnection.SerializationEnum.JSON, on);

        // With JSON only an object or an array is accepted. send returns false, and the connection
        // also reports a WEBRTC error.
        assertFalse(connection.send("not a JSON object or array"));
        assertEquals(PeerError.PeerErrorEnum.WEBRTC, ((PeerError) on.await("ERROR")).type);

        Events binary = new Events();
        connection = connect(BaseConnection.SerializationEnum.BINARY, binary);
        // BINARY cannot carry a Character value, so the map is refused in the same way.
        assertFalse(connection.send(Collections.singletonMap("letter", 'c')));
        assertEquals(PeerError.PeerErrorEnum.WEBRTC, ((PeerError) binary.await("ERROR")).type);
    }

    @Test
    public void closeEndsTheConnectionOnBothSides() {
        String me = open("dan", peerjs());
        Events on = new Events();
        DataConnection connection = connect(BaseConnection.SerializationEnum.BINARY, on);
        // connections holds, for each remote id, a list of connections; there is one entry now.
        assertEquals(1, peer.connections.get("bob").size());

        connection.close();
        on.await("CLOSE");
        bob.await("close " + me);
        // After close the id is removed, and an empty list is not left behind.
        assertFalse(peer.connections.containsKey("bob"));
    }

    @Test
    public void reportsTheStatisticsOfTheConnection() {
        open("eve", peerjs());
        Events on = new Events();
        DataConnection connection = connect(BaseConnection.SerializationEnum.BINARY, on);
        // One echo gives exactly one sent and one received message, which the counters must show.
        echo(connection, on, "counted");

        connection.getPeerConnectionState(on.as("STATS"));
        String stats = (String) on.await("STATS");
        // The whole statistics text is the failure message, so a mismatch shows what was reported.
        assertTrue(stats, stats.contains("messagesSent: 1") && stats.contains("messagesReceived: 1"));
    }

    @Test
    public void aConnectToAnIdNobodyHoldsEndsInPeerUnavailable() {
        open("fay", peerjs());
        // No handler is registered on the connection; the failure is expected as a peer error.
        peer.connect("nobody");

        PeerError error = error();
        assertEquals(PeerError.PeerErrorEnum.PEER_UNAVAILABLE, error.type);
    }

    @Test
    public void anIncomingConnectionClosedBeforeItOpensEnds() throws Exception {
        String me = open("gus", peerjs());
        Events on = new Events();
        DataConnection[] incoming = new DataConnection[1];
        peer.on(Peer.PeerEventEnum.CONNECTION, object -> {
            incoming[0] = (DataConnection) object;
            incoming[0].on(DataConnection.DataEventEnum.CLOSE, on.as("CLOSE"));
        });

        // A second example process, "hal", calls this peer and sends "hi". try-with-resources
        // stops it when the test ends.
        try (Processes caller = Processes.example("PEERJS", "127.0.0.1", "" + port, "peerjs", "hal", me, "hi")) {
            // The 60 s allows for the process to start; the close below comes as soon as the
            // incoming connection has a PeerConnection.
            assertTrue(AndroidHost.loop(() -> null != incoming[0] && null != incoming[0].peerConnection, 60000));
            incoming[0].close();
            on.await("CLOSE");
            // The entry for hal must disappear as well, within 5 s.
            assertTrue(AndroidHost.loop(() -> !peer.connections.containsKey("hal"), 5000));
        }
    }
}
