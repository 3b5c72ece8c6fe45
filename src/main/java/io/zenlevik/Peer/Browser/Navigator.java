package io.zenlevik.Peer.Browser;

import io.zenlevik.Peer.Peer;

/**
 * This class is used to obtain references to available media devices and to access processing capabilities.
 */
public class Navigator {
    private static final String TAG = Navigator.class.getSimpleName();

    /**
     * One shared peer serves every caller in the process.
     */
    private static Peer _peer;

    /**
     * Initialize Navigator class.
     *
     * @param peer Peer class.
     */
    public static void initialize(Peer peer) {
        // Re-initializing with the same peer does nothing; a different peer replaces the previous
        // one.
        if (_peer == peer)
            return;
        _peer = peer;
    }

    /**
     * Terminate Navigator class.
     */
    public static void terminate() {
        _peer =null;
    }

    /**
     * Prompts the user for permission to use a media input which produces a MediaStream with tracks containing the requested types of media.
     *
     * @param constraints An object specifies the types of media to request, along with any minimum requirements.
     * @return A MediaStream that fulfills the specified constraints.
     */
    public static MediaStream getUserMedia(MediaConstraints constraints) {
        // Returns null before initialize() or after terminate().
        if (null == _peer)
            return null;
        return _peer.getLocalMediaStream(constraints);
    }
}
