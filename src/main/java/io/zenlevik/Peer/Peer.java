package io.zenlevik.Peer;

import android.content.Context;

import io.zenlevik.Peer.Browser.MediaStream;

/**
 * Public entry point; each overload below forwards to PeerImpl and passes null for the peer ID or
 * option it leaves out.
 */
public class Peer extends PeerImpl
{
    public enum PeerTypeEnum {
        /**
         * Indicates PeerType of Peer is ZENLEVIK.
         */
        ZENLEVIK,
        /**
         * Indicates PeerType of Peer is PEERJS.
         */
        PEERJS
    }

    public enum DebugLevelEnum {
        /**
         * Output no logs.
         */
        NO_LOGS,
        /**
         * Output only error logs.
         */
        ONLY_ERROR,
        /**
         * Output error and warning logs.
         */
        ERROR_AND_WARNING,
        /**
         * Output all logs.
         */
        ALL_LOGS
    }

    public enum PeerEventEnum {
        /**
         * The peer has been opened.
         */
        OPEN,
        /**
         * A DataConnection has been established by a remote peer.
         */
        CONNECTION,
        /**
         * A remote peer is calling with a MediaConnection.
         */
        CALL,
        /**
         * The peer has been closed.
         */
        CLOSE,
        /**
         * The connection to the server has been lost.
         */
        DISCONNECTED,
        /**
         * An error occurred on the peer.
         */
        ERROR
    }

    /**
     * Constructor
     */
     public Peer(Context context, PeerOption options)
    {
        // No peer ID is given here, so PeerImpl receives null for it.
        super(context, null, options);
    }

    public Peer(Context context, String peerId, PeerOption options)
    {
        super(context, peerId, options);
    }

    /**
     * Connect to another Peer.<br>
     * A connection is the basic unit of communication between two Peers.
     * @param peerId Other Peer's ID.
     * @return DataConnection
     */
    public DataConnection connect(String peerId) {
        // Same as connect(peerId, null).
        return super.connect(peerId, null);
    }

    /**
     * Connect to another Peer.<br>
     * A connection is the basic unit of communication between two Peers.
     * @param peerId Other Peer's ID.
     * @param option ConnectOption
     * @return DataConnection
     */
    @Override
    public DataConnection connect(String peerId, ConnectOption option) {
        return super.connect(peerId, option);
    }

    /**
     * Call another Peer and sends the provided media stream.
     *
     * @param peerId Other Peer's ID.
     * @param stream The stream to send
     * @return MediaConnection
     */
    public MediaConnection call(String peerId, MediaStream stream) {
        // Same as call(peerId, stream, null).
        return super.call(peerId, stream, null);
    }

    /**
     * Call another Peer and sends the provided media stream.
     *
     * @param peerId Other Peer's ID.
     * @param stream The stream to send
     * @param option CallOption
     * @return MediaConnection
     */
    @Override
    public MediaConnection call(String peerId, MediaStream stream, CallOption option) {
        return super.call(peerId, stream, option);
    }
}
