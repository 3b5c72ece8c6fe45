/*
 * Runs the example app as a process of its own. main hands the command line to a single JUnit
 * test, which runs under the Robolectric runner and so has an Android application to give the app.
 * The test adds two cameras and creates the app, then connects the network and keeps the main
 * looper running until the app reports that it has finished.
 */
package io.zenlevik.example;

import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts PeerExample on Robolectric as its Android host, with a front and a back camera and a
 * connected network. Arguments: TYPE HOST PORT KEY [ID [REMOTE TEXT]].
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // JUnit creates the test class itself, so the arguments travel in a system property,
        // joined by newlines, and run() splits them again.
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only if the test passed. A process reading this one can tell failure
        // apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // The front camera gets id 0 and the back camera id 1.
        AndroidHost.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        AndroidHost.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        PeerExample app = new PeerExample(RuntimeEnvironment.getApplication(),
                System.getProperty("example.args").split("\n"), System.out);
        AndroidHost.setNetwork(true);
        // There is no time limit, so the process ends only when finished is set, which happens on
        // the peer's CLOSE event.
        AndroidHost.loop(() -> app.finished, Long.MAX_VALUE);
    }
}
