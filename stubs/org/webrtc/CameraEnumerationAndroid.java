/*
 * Stand-in for libjingle's org.webrtc for Android, which is a native engine that cannot run on
 * the JVM. Written from the calls this library makes; see stubs/org/webrtc/PeerConnection.java.
 */
package org.webrtc;

import android.hardware.Camera;

/** Names the cameras the Android host reports, e.g. "Camera 1, Facing front, Orientation 270". */
public class CameraEnumerationAndroid {
    public static String getDeviceName(int index) {
        if (0 > index || Camera.getNumberOfCameras() <= index) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOf(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return getNameOf(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String getNameOf(int facing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (facing == info.facing) {
                return getDeviceName(i);
            }
        }
        return null;
    }
}
