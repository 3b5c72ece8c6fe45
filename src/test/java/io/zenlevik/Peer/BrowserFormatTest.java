/*
 * Checks that two DataConnections, each told that its remote is a browser, exchange data in the
 * browser binary format without a signaling server. attach() creates a PeerConnection for each
 * connection. Its observer hands ICE candidates straight to the other side and passes every other
 * callback on to the connection itself. The test then makes the offer and answer by hand and waits
 * until both ends are open. It sends a map with mixed value types and a large byte array, and
 * compares what arrives with what was sent.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.zenlevik.example.AndroidHost;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * A remote that names a browser gets the browser's binary format (Packer, Unpacker) instead of
 * msgpack. Both ends are DataConnections here, each told that the other is a browser, signaled
 * by hand without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserFormatTest {
    /**
     * One factory serves both ends, so both PeerConnections live in the same process.
     */
    private final PeerConnectionFactory factory = new PeerConnectionFactory();

    private static DataConnection browserConnection(String browser) {
        DataConnection connection = new DataConnection();
        connection.browser = browser;
        // NO_LOGS keeps these connections quiet during the test.
        connection.debugLevel = Peer.DebugLevelEnum.NO_LOGS;
        return connection;
    }

    /** The connection observes its PeerConnection; its candidates go straight to the other side. */
    private PeerConnection attach(DataConnection connection, PeerConnection[] other) {
        // A dynamic proxy replaces the observer: onIceCandidate is given to the other
        // PeerConnection at once, and every other observer method is invoked on the
        // DataConnection, which must therefore implement PeerConnection.Observer.
        PeerConnection.Observer observer = (PeerConnection.Observer) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> {
                    if ("onIceCandidate".equals(method.getName())) {
                        // other is a one-element array because the other side's PeerConnection
                        // does not exist yet when the first one is attached; the test fills it in
                        // afterwards.
                        return other[0].addIceCandidate((IceCandidate) args[0]);
                    }
                    return method.invoke(connection, args);
                });
        connection.peerConnection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new LinkedList<>()), new MediaConstraints(), observer);
        return connection.peerConnection;
    }

    /**
     * Only successful creation does anything. Failures are ignored, so a failed step shows up as
     * the open wait below running out.
     */
    private static SdpObserver created(java.util.function.Consumer<SessionDescription> then) {
        return new SdpObserver() {
            public void onCreateSuccess(SessionDescription sdp) {
                then.accept(sdp);
            }

            public void onSetSuccess() {
            }

            public void onCreateFailure(String error) {
            }

            public void onSetFailure(String error) {
            }
        };
    }

    @Test
    public void browserRemotesReadWhatPackerWroteChunkedOrNot() {
        // Each side is told that its remote is this browser, so each one uses the browser format.
        DataConnection chrome = browserConnection("chrome");
        DataConnection firefox = browserConnection("Firefox");
        PeerConnection[] toFirefox = new PeerConnection[1];
        PeerConnection[] toChrome = new PeerConnection[1];
        PeerConnection offerer = attach(chrome, toFirefox);
        PeerConnection answerer = attach(firefox, toChrome);
        // The arrays are filled only now, after both PeerConnections exist and before negotiation
        // makes any candidates.
        toFirefox[0] = answerer;
        toChrome[0] = offerer;
        DataChannel.Init init = new DataChannel.Init();
        // Only the offerer creates the channel, so the answerer can only get it through the
        // forwarded observer callbacks.
        init.id = 1;
        chrome.dataChannel = offerer.createDataChannel("label", init);
        // chrome registers as the channel's observer, so it sees the channel's state changes and
        // messages.
        chrome.dataChannel.registerObserver(chrome);
        Events on = new Events();
        firefox.on(DataConnection.DataEventEnum.DATA, on.as("DATA"));
        SdpObserver none = created(sdp -> { });
        // The order matters: offer, set locally, set on the remote side; then answer, set locally,
        // set on the offerer. Each answer step runs only inside the offer's success callback.
        offerer.createOffer(created(offer -> {
            offerer.setLocalDescription(none, offer);
            answerer.setRemoteDescription(none, offer);
            answerer.createAnswer(created(answer -> {
                answerer.setLocalDescription(none, answer);
                offerer.setRemoteDescription(none, answer);
            }), new MediaConstraints());
        }), new MediaConstraints());
        // Waits up to 10 s for both channels to report open; the loop keeps the main looper
        // running meanwhile.
        assertTrue(AndroidHost.loop(() -> chrome.isOpen && firefox.isOpen, 10000));

        byte[] bytes = new byte[40000];
        // Seed 3 gives the same 40000 bytes on every run.
        new Random(3).nextBytes(bytes);
        Map<Object, Object> map = new HashMap<>();
        map.put("text", "zenlevik");
        // The byte at its minimum of -128 and 70000, which is larger than 16 bits, check that
        // numbers keep their Java type and value.
        map.put("min", (byte) -128);
        map.put("int", 70000);
        map.put("bytes", new byte[] {9, 8});
        // The buffer wraps bytes 1 and 2 only, position 1 and limit 3, so only {6, 7} is expected
        // at the other end.
        map.put("slice", ByteBuffer.wrap(new byte[] {0, 6, 7, 0}, 1, 2));
        map.put("list", Arrays.asList("x", "y"));
        // A key with a null value must arrive as a present key, not be dropped.
        map.put("nothing", null);
        assertTrue(chrome.send(map));
        assertTrue(chrome.send(bytes));

        // Events hands back DATA events in the order they arrived, so the map comes first and the
        // byte array second.
        Map<?, ?> received = (Map<?, ?>) on.await("DATA");
        assertEquals("zenlevik", received.get("text"));
        // The value must come back as a Byte, not widened to a larger type.
        assertEquals((byte) -128, received.get("min"));
        assertEquals(70000, received.get("int"));
        assertArrayEquals(new byte[] {9, 8}, (byte[]) received.get("bytes"));
        assertArrayEquals(new byte[] {6, 7}, (byte[]) received.get("slice"));
        assertEquals(Arrays.asList("x", "y"), received.get("list"));
        assertTrue(received.containsKey("nothing"));
        assertNull(received.get("nothing"));
        assertArrayEquals(bytes, (byte[]) on.await("DATA"));
    }
}
