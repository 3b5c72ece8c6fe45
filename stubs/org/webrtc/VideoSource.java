/*
 * Stand-in for libjingle's org.webrtc for Android, which is a native engine that cannot run on
 * the JVM. Written from the calls this library makes; see stubs/org/webrtc/PeerConnection.java.
 */
package org.webrtc;

/** A camera's frames: a plain stand-in that captures nothing. */
public class VideoSource {
    /**
     * Empty; the real one stops capture.
     */
    public void stop() {
    }
}
