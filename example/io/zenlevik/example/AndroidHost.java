/*
 * Gives a Robolectric test or app the device state it needs. Cameras are added through
 * ShadowCamera, and the network state is set on the shadow ConnectivityManager and then broadcast.
 * loop() makes the paused main looper advance in small steps in step with real time, so work
 * posted by the library runs while a caller waits for a condition. Every method is static and
 * works on the one Robolectric application and its main looper, so calls from different tests
 * share that state.
 */
package io.zenlevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the phone does for an app under Robolectric: its network, its cameras, its main looper. */
public final class AndroidHost {
    /**
     * Length of one loop step in milliseconds; it is both the real park time and the looper clock
     * advance.
     */
    private static final long STEP = 10;

    private AndroidHost() {
    }

    /**
     * Appends a camera at the next free id, so the first call gives id 0, the next id 1, and so
     * on. A front camera reports orientation 270, any other facing 90.
     */
    public static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = Camera.CameraInfo.CAMERA_FACING_FRONT == facing ? 270 : 90;
        ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(), info);
    }

    /** Sets the active network connected and available, or none, and broadcasts the change. */
    public static void setNetwork(boolean up) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before this returns, so receivers already
        // see the new state when the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, with the clock of every looper following the real one, until done
     * says so or the time is up; returns done's last answer. (Robolectric's clock stands in for
     * System.currentTimeMillis here, so the time is counted in steps.)
     */
    public static boolean loop(BooleanSupplier done, long millis) {
        // Each step parks for about 10 ms and then moves the main looper clock 10 ms forward,
        // running whatever came due. With millis 10000 there are at most 1000 steps, and done is
        // checked before every one.
        for (long waited = 0; !done.getAsBoolean() && waited < millis; waited += STEP) {
            LockSupport.parkNanos(STEP * 1000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        }
        // done is asked once more after the loop, so a condition that became true during the last
        // step still counts.
        return done.getAsBoolean();
    }
}
