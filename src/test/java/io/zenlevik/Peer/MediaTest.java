/*
 * Checks local media and calls against bob, who answers each call with his own stream, and against
 * a second example process that calls in. userMedia() builds constraints for
 * Navigator.getUserMedia. cameraOf() reads, by reflection, which camera a stream captures from.
 * Several tests add cameras through AndroidHost before they ask for a stream, because a stream has
 * video only when a camera is present. The last test shows a stream in a Canvas view and follows
 * the renderers attached to its video track.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import io.zenlevik.Peer.Browser.Canvas;
import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;
import io.zenlevik.Peer.Browser.Navigator;
import io.zenlevik.example.AndroidHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

/** Local media, and calls to and from the example app ("bob" waits, another calls us). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends BobTestBase {
    private static MediaStream userMedia(boolean video, boolean audio, MediaConstraints.CameraPositionEnum position) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.videoFlag = video;
        constraints.audioFlag = audio;
        constraints.cameraPosition = position;
        return Navigator.getUserMedia(constraints);
    }

    private static String cameraOf(MediaStream stream) throws Exception {
        // The capturer is private, so reflection opens the field; its camera name includes the
        // facing.
        java.lang.reflect.Field capturer = MediaStream.class.getDeclaredField("_capturerVideo");
        capturer.setAccessible(true);
        return ((VideoCapturerAndroid) capturer.get(stream)).getCameraName();
    }

    @Test
    public void getUserMediaTakesTheHostsCamerasAndTheConstraints() throws Exception {
        Navigator.terminate();
        // Once the Navigator is terminated and before it is initialized again, no stream is given.
        assertNull(Navigator.getUserMedia(new MediaConstraints()));
        // The back camera gets id 0 and the front camera id 1, so FRONT has to pick by facing and
        // not simply take the first camera.
        AndroidHost.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        AndroidHost.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        start(null, peerjs());
        Navigator.initialize(peer);

        MediaStream front = userMedia(true, true, MediaConstraints.CameraPositionEnum.FRONT);
        assertEquals(1, front.getVideoTracks());
        assertEquals(1, front.getAudioTracks());
        assertTrue(cameraOf(front).contains("Facing front"));
        assertTrue(cameraOf(userMedia(true, true, MediaConstraints.CameraPositionEnum.BACK)).contains("Facing back"));
        assertEquals(0, userMedia(false, true, MediaConstraints.CameraPositionEnum.FRONT).getVideoTracks());
        assertEquals(0, userMedia(true, false, MediaConstraints.CameraPositionEnum.FRONT).getAudioTracks());

        // With no cameras left, the video track is dropped and the audio track is still made.
        ShadowCamera.clearCameraInfo();
        MediaStream noCamera = userMedia(true, true, MediaConstraints.CameraPositionEnum.FRONT);
        assertEquals(0, noCamera.getVideoTracks());
        assertEquals(1, noCamera.getAudioTracks());
    }

    /** A stream from the front camera of a peer that never opens. */
    private MediaStream localStream() {
        AndroidHost.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        start(null, peerjs());
        Navigator.initialize(peer);
        return Navigator.getUserMedia(new MediaConstraints());
    }

    @Test
    public void localStreamControls() {
        MediaStream stream = localStream();

        // Each kind of track can be turned on and off on its own: turning video off leaves audio
        // on.
        stream.setEnableVideoTrack(0, false);
        assertFalse(stream.getEnableVideoTrack(0));
        assertTrue(stream.getEnableAudioTrack(0));
        stream.setEnableAudioTrack(0, false);
        assertFalse(stream.getEnableAudioTrack(0));
        stream.setEnableVideoTrack(0, true);
        assertTrue(stream.getEnableVideoTrack(0));
        // Index 1 and index -1 are outside the single track and return false, without throwing.
        assertFalse(stream.getEnableVideoTrack(1));
        assertFalse(stream.getEnableAudioTrack(-1));
        assertTrue(stream.switchCamera());
        // A stream with no video cannot switch cameras.
        assertFalse(userMedia(false, true, MediaConstraints.CameraPositionEnum.FRONT).switchCamera());

        stream.close();
        // After close the stream reports no tracks.
        assertEquals(0, stream.getVideoTracks());
        assertEquals(0, stream.getAudioTracks());
    }

    @Test
    public void callsWithBothOverloadsAndHangsUpOnBothSides() {
        AndroidHost.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        String me = open("amy", peerjs());
        Navigator.initialize(peer);

        CallOption option = new CallOption();
        option.metadata = "hello bob";
        Events on = new Events();
        // bob prints this metadata in his call line and then prints the tracks of the stream he
        // received.
        MediaConnection call = peer.call("bob", Navigator.getUserMedia(new MediaConstraints()), option);
        for (MediaConnection.MediaEventEnum event : MediaConnection.MediaEventEnum.values()) {
            call.on(event, on.as(event.name()));
        }
        MediaStream remote = (MediaStream) on.await("STREAM");
        assertEquals(1, remote.getVideoTracks());
        assertEquals(1, remote.getAudioTracks());
        bob.await("call " + me + " hello bob").await("stream video 1 audio 1");

        call.close();
        // REMOVE_STREAM carries the same remote stream that STREAM delivered, and it comes before
        // CLOSE.
        assertEquals(remote, on.await("REMOVE_STREAM"));
        on.await("CLOSE");
        bob.await("remove stream").await("call closed");
        // Hanging up removes bob's entry from connections.
        assertFalse(peer.connections.containsKey("bob"));

        Events plain = new Events();
        // The overload without CallOption sends no metadata.
        MediaConnection second = peer.call("bob", Navigator.getUserMedia(new MediaConstraints()));
        second.on(MediaConnection.MediaEventEnum.STREAM, plain.as("STREAM"));
        second.on(MediaConnection.MediaEventEnum.REMOVE_STREAM, plain.as("REMOVE_STREAM"));
        remote = (MediaStream) plain.await("STREAM");
        bob.await("call " + me + " ");

        // The remote side takes its stream away, as WebRTC reports it.
        second.onRemoveStream(remote.stream);
        assertEquals(remote, plain.await("REMOVE_STREAM"));
        // Once the stream is removed, the call's remote collection is empty.
        assertTrue(second.remote.isEmpty());
    }

    @Test
    public void reportsTheStatisticsOfACall() {
        open("ben", peerjs());
        Navigator.initialize(peer);
        Events on = new Events();
        MediaConnection call = peer.call("bob", Navigator.getUserMedia(new MediaConstraints()));
        call.on(MediaConnection.MediaEventEnum.STREAM, on.as("STREAM"));
        on.await("STREAM");

        call.getPeerConnectionState(on.as("STATS"));
        String stats = (String) on.await("STATS");
        // The statistics text must name the video track that the stream sent.
        assertTrue(stats, stats.contains("trackId: ARDAMSv0"));
    }

    @Test
    public void answersACallWithoutAStream() throws Exception {
        String me = open("cat", peerjs());
        Events on = new Events();
        MediaConnection[] answered = new MediaConnection[1];
        // The caller in talk mode places its call only after its text comes back, so the
        // connection must echo.
        peer.on(Peer.PeerEventEnum.CONNECTION, object -> {
            DataConnection connection = (DataConnection) object;
            connection.on(DataConnection.DataEventEnum.DATA, connection::send);
        });
        peer.on(Peer.PeerEventEnum.CALL, object -> {
            answered[0] = (MediaConnection) object;
            answered[0].on(MediaConnection.MediaEventEnum.STREAM, on.as("STREAM"));
            answered[0].on(MediaConnection.MediaEventEnum.CLOSE, on.as("CLOSE"));
            // The call is answered without a local stream; the caller's stream still arrives.
            answered[0].answer();
        });

        try (Processes caller = Processes.example("PEERJS", "127.0.0.1", "" + port, "peerjs", "dan", me, "hi")) {
            MediaStream remote = (MediaStream) on.await("STREAM");
            assertEquals(1, remote.getVideoTracks());
            assertEquals(1, remote.getAudioTracks());
            // The caller hears of the hang-up through the link, once it is up.
            assertTrue(AndroidHost.loop(() -> PeerConnection.IceConnectionState.CONNECTED
                    == answered[0].peerConnection.iceConnectionState(), 10000));
            answered[0].close();
            on.await("CLOSE");
            // The caller prints "call closed" once it hears of the hang-up.
            caller.await("call closed");
        }
    }

    @Test
    public void canvasShowsAVideoTrackInItsWindow() {
        MediaStream stream = localStream();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Canvas canvas = new Canvas(activity);
        // A 200 by 100 layout; the surface that is the canvas's first child must take the same
        // size.
        activity.setContentView(canvas, new ViewGroup.LayoutParams(200, 100));
        View surface = canvas.getChildAt(0);
        // Sizes are known only after layout, which needs the looper to run.
        assertTrue(AndroidHost.loop(() -> 0 < canvas.getWidth(), 5000));
        assertEquals(200, surface.getWidth());
        assertEquals(100, surface.getHeight());

        canvas.viewLeft = 50;
        canvas.viewBottom = 50;
        canvas.setZOrderMediaOverlay(true);
        // With viewLeft and viewBottom at 50, the renderer window is expected at x 50, y 0, 50
        // wide and 50 high.
        canvas.addSrc(stream, 0);
        // Adding a source makes the surface visible through a posted step, which is why the test
        // waits for it.
        assertTrue(AndroidHost.loop(() -> View.VISIBLE == surface.getVisibility(), 5000));
        VideoTrack track = stream.stream.videoTracks.get(0);
        assertEquals(1, track.renderers.size());
        VideoRendererGui.Window window = (VideoRendererGui.Window) track.renderers.get(0).callbacks;
        assertEquals(Arrays.asList(50, 0, 50, 50), Arrays.asList(window.x, window.y, window.width, window.height));
        // The renderer must use this canvas's surface as its view.
        assertSame(surface, VideoRendererGui.view);

        canvas.removeSrc(stream, 0);
        assertTrue(AndroidHost.loop(() -> View.GONE == surface.getVisibility(), 5000));
        assertTrue(track.renderers.isEmpty());

        // Each call keeps its own source, however soon the next one follows.
        canvas.addSrc(stream, 0);
        canvas.removeSrc(stream, 0);
        // Both posted steps run here, in order, and leave no renderer on the track.
        ShadowLooper.idleMainLooper();
        assertTrue(track.renderers.isEmpty());

        // Disposing takes the renderer off the track it still shows.
        canvas.addSrc(stream, 0);
        assertTrue(AndroidHost.loop(() -> 1 == track.renderers.size(), 5000));
        canvas.dispose();
        // dispose removes the canvas's children and detaches the renderer from the track.
        assertTrue(AndroidHost.loop(() -> 0 == canvas.getChildCount(), 5000));
        assertTrue(track.renderers.isEmpty());
    }
}
