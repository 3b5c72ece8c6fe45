/*
 * Stand-in for libjingle's org.webrtc for Android, which is a native engine that cannot run on
 * the JVM. Written from the calls this library makes; see stubs/org/webrtc/PeerConnection.java.
 */
package org.webrtc;

import android.opengl.GLSurfaceView;

/** The GL renderer: a plain stand-in that records the view and the windows it is given and draws nothing. */
public class VideoRendererGui {
    /** A window on the view, in percent of its width and height. */
    public static class Window implements VideoRenderer.Callbacks {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public static volatile GLSurfaceView view;

    public static void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        view = surface;
        if (null != eglContextReadyCallback) {
            // Runs the callback at once on the caller's thread, whereas the real renderer runs it
            // once its GL context exists.
            eglContextReadyCallback.run();
        }
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                 RendererCommon.ScalingType scalingType, boolean mirror) {
        Window window = new Window();
        update(window, x, y, width, height, scalingType, mirror);
        return window;
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              RendererCommon.ScalingType scalingType, boolean mirror) {
        if (0 > x || 0 > y || 0 > width || 0 > height || 100 < x + width || 100 < y + height) {
            throw new RuntimeException("Incorrect window parameters.");
        }
        // Scaling type and mirror are ignored in this stub.
        Window window = (Window) renderer;
        window.x = x;
        window.y = y;
        window.width = width;
        window.height = height;
    }

    public static void reset(VideoRenderer.Callbacks renderer) {
    }
}
