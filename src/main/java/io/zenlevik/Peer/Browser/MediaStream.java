package io.zenlevik.Peer.Browser;

import java.util.ArrayList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * This class represents a media stream.
 */

public class MediaStream {
    private static final String TAG = MediaStream.class.getSimpleName();

    /**
     * The underlying WebRTC media stream.
     */
    public org.webrtc.MediaStream           stream;

    /**
     * Kept so close() can stop the video source and switchCamera() can reach the capturer.
     */
    private VideoCapturerAndroid    _capturerVideo;
    private VideoSource             _sourceVideo;
    private AudioSource             _sourceAudio;

    /**
     * Class constructor.
     *
     * @param stream The internal class of media stream
     */
    public MediaStream(final org.webrtc.MediaStream stream) {
        this.stream = stream;
        this._capturerVideo = null;
        this._sourceVideo = null;
        this._sourceAudio = null;
    }

    /**
     * Stops each track and disconnects input/output nodes.
     */
    public void close() {

        // Tracks are copied first because removeTrack changes stream.videoTracks, which would
        // otherwise be modified under its own iterator.
        ArrayList<VideoTrack> vidTrk = new ArrayList<VideoTrack>();
        if (null != stream && null != stream.videoTracks) {
            for (VideoTrack trk : stream.videoTracks) {
                // Disabled before removal so the track stops carrying media while it is still in
                // the stream.
                trk.setEnabled(false);
                vidTrk.add(trk);
            }
            for (VideoTrack trk : vidTrk) {
                if(null == stream)
                    break;
                if(null == trk)
                    continue;
                stream.removeTrack(trk);
            }
        }
        vidTrk.clear();

        ArrayList<AudioTrack> audTrk = new ArrayList<AudioTrack>();
        if (null != stream && null != stream.audioTracks) {
            for (AudioTrack trk : stream.audioTracks) {
                trk.setEnabled(false);
                audTrk.add(trk);
            }
            for (AudioTrack trk : audTrk) {
                if(null == stream)
                    break;
                if(null == trk)
                    continue;
                stream.removeTrack(trk);
            }
        }
        audTrk.clear();
        // After this, the counts return 0, the enable getters return false, and add and remove
        // return false.
        stream = null;
        if(null != _sourceAudio)
            _sourceAudio = null;
        if(null != _capturerVideo)
            _capturerVideo = null;
        // Only the video source is stopped; the audio source and capturer references are just
        // dropped.
        if(null != _sourceVideo) {
            _sourceVideo.stop();
            _sourceVideo = null;
        }
    }

    /**
     * Get count of video tracks, if the media stream includes videos.
     *
     * @return count of video tracks.
     */
    public int getVideoTracks() {
        // Returns a count, not the tracks themselves; it is 0 for a null or closed stream.
        int iCount = 0;
        if (null != stream && null != stream.videoTracks) {
            iCount = stream.videoTracks.size();
        }
        return iCount;
    }

    /**
     * Enables or disables the MediaStreamTrack targeted by the specified track number.
     *
     * @param trackNo Index number of MediaStreamTrack.
     * @param enable  Boolean indicating whether the MediaStreamTrack should be enabled.
     */
    public void setEnableVideoTrack(int trackNo, Boolean enable) {
        if (null == stream || null == stream.videoTracks)
            return;
        // Negative or too-large indexes are ignored without any signal to the caller.
        if (0 > trackNo)
            return;
        if (stream.videoTracks.size() <= trackNo)
            return;
        stream.videoTracks.get(trackNo).setEnabled(enable);
    }

    /**
     * Get enabled/disabled value of this MediaStreamTrack class.
     *
     * @param trackNo Index number of MediaStreamTrack.
     * @return Boolean
     */
    public Boolean getEnableVideoTrack(int trackNo) {
        // False covers both a disabled track and a missing stream or index, so callers cannot tell
        // them apart.
        if (null == stream || null == stream.videoTracks)
            return false;
        if (0 > trackNo)
            return false;
        if (stream.videoTracks.size() <= trackNo)
            return false;
        return stream.videoTracks.get(trackNo).enabled();
    }

    /**
     * Get count of audio tracks, if the media stream includes audio.
     *
     * @return Returns a number of audio tracks.
     */
    public int getAudioTracks() {
        int iCount = 0;
        if (null != stream && null != stream.audioTracks) {
            iCount = stream.audioTracks.size();
        }
        return iCount;
    }

    /**
     * Enables or disables the MediaStreamTrack targeted by the specified track number.
     *
     * @param trackNo Index number of MediaStreamTrack.
     * @param enable  Boolean indicating whether the MediaStreamTrack should be enabled.
     */
    public void setEnableAudioTrack(int trackNo, Boolean enable) {
        if (null == stream || null == stream.audioTracks)
            return;
        if (0 > trackNo)
            return;
        if (stream.audioTracks.size() <= trackNo)
            return;
        stream.audioTracks.get(trackNo).setEnabled(enable);
    }

    /**
     * Get enabled flag of audio track.
     *
     * @param trackNo Index number of MediaStreamTrack.
     * @return Boolean indicating whether the MediaStreamTrack should be enabled.
     */
    public Boolean getEnableAudioTrack(int trackNo) {
        if (null == stream || null == stream.audioTracks)
            return false;
        if (0 > trackNo)
            return false;
        if (stream.audioTracks.size() <= trackNo)
            return false;
        return stream.audioTracks.get(trackNo).enabled();
    }

    /**
     * These setters always return true.
     */
    public Boolean setVideoCapture(VideoCapturerAndroid capturer) {
        _capturerVideo = capturer;
        return true;
    }

    public Boolean setVideoSource(VideoSource source) {
        _sourceVideo = source;
        return true;
    }

    public Boolean setAudioSource(AudioSource source) {
        _sourceAudio = source;
        return true;
    }

    /**
     * Returns false once the stream is closed; otherwise it passes on the WebRTC result.
     */
    public Boolean addVideoTrack(VideoTrack vt) {
        if (null == stream)
            return false;
        return stream.addTrack(vt);
    }

    public Boolean removeVideoTrack(VideoTrack vt) {
        if (null == stream)
            return false;
        return stream.removeTrack(vt);
    }

    public Boolean addAudioTrack(AudioTrack at) {
        if (null == stream)
            return false;
        return stream.addTrack(at);
    }

    public Boolean removeAudioTrack(AudioTrack at) {
        if (null == stream)
            return false;
        return stream.removeTrack(at);
    }

    public Boolean switchCamera() {
        if (null == _capturerVideo)
            return false;
        // The null handler means the outcome of the switch is not reported. True means only that a
        // capturer was set.
        _capturerVideo.switchCamera(null);
        return true;
    }
}
