/*
 * Stand-in for libjingle's org.webrtc for Android, which is a native engine that cannot run on
 * the JVM. Written from the calls this library makes; see stubs/org/webrtc/PeerConnection.java.
 */
package org.webrtc;

import android.hardware.Camera;

/** A camera capturer: a plain stand-in that selects one of the host's cameras and captures nothing. */
public class VideoCapturerAndroid {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
    }

    private int index;

    private VideoCapturerAndroid(int index) {
        this.index = index;
    }

    /** Returns null when no camera of the host has this name. */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler handler) {
        for (int i = 0; null != name && i < Camera.getNumberOfCameras(); i++) {
            if (name.equals(CameraEnumerationAndroid.getDeviceName(i))) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    /** Moves to the next of the host's cameras. */
    public void switchCamera(CameraSwitchHandler handler) {
        // Switches at once and ignores the handler, which the real capturer notifies after
        // switching on its camera thread.
        index = (index + 1) % Math.max(1, Camera.getNumberOfCameras());
    }

    public String getCameraName() {
        return CameraEnumerationAndroid.getDeviceName(index);
    }
}
