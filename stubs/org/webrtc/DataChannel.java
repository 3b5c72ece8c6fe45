/*
 * Stand-in for libjingle's org.webrtc for Android, which is a native engine that cannot run on
 * the JVM. Written from the calls this library makes; see stubs/org/webrtc/PeerConnection.java.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** A channel carried over its PeerConnection's loopback link. */
public class DataChannel {
    public static class Init {
        public int id = -1;
        public String protocol = "";
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection connection;
    final String label;
    final int id;
    final String protocol;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, String label, int id, String protocol) {
        this.connection = connection;
        this.label = label;
        this.id = id;
        this.protocol = protocol;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /** Sends the bytes between the buffer's position and limit; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        return State.OPEN == state && connection.send(this, buffer);
    }

    /**
     * This stub only marks the channel closed: no onStateChange fires and the other side hears
     * nothing. In libjingle, close notifies the observer and closes the channel remotely.
     */
    public void close() {
        state = State.CLOSED;
    }

    public void dispose() {
        observer = null;
    }

    /** Runs on the signaling thread. */
    void changeState(State newState) {
        state = newState;
        Observer current = observer;
        if (null != current) {
            current.onStateChange();
        }
    }

    void receive(Buffer buffer) {
        Observer current = observer;
        if (null != current) {
            current.onMessage(buffer);
        }
    }
}
