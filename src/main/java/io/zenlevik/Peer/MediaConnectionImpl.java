/*
 * Media-call behaviour on top of BaseConnection. It keeps the local stream given to answer() and a
 * synchronized list of remote stream wrappers, which the peer-connection callbacks fill and empty,
 * and it forwards those changes to the callbacks registered through on(). close() does nothing
 * while isOpen is false, and answer() is what sets it here. Closing takes two steps. close()
 * detaches the local stream and reports every remote stream as removed, then posts closing() to
 * the provider's handler. closing() fires the close listener, releases the remote streams and
 * calls the base close.
 */
package io.zenlevik.Peer;

import android.util.Log;

import io.zenlevik.Peer.Browser.MediaStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

class MediaConnectionImpl extends BaseConnection{
    private static final String TAG = MediaConnection.class.getSimpleName();

    public MediaStream local;
    /**
     * Synchronized list; every iteration holds its lock explicitly, as a synchronized wrapper
     * requires.
     */
    public final List<MediaStream> remote;

    /**
     * Handed to the close listener as the connection that closed.
     */
    private MediaConnectionImpl _impl = this;

    // callback
    private OnCallback _callbackAddStream = null;
    private OnCallback _callbackRemoveStream = null;

    // Constructor
    public MediaConnectionImpl() {
        super();
        this.type = "media";
        this.serialization = SerializationEnum.BINARY;
        this.reliable = false;

        this.remote = Collections.synchronizedList(new ArrayList<MediaStream>());
    }

    // Media と接続する
    // arg： MediaStreamObject
    public void answer(MediaStream stream) {
        // A null stream is accepted; close() then skips local-stream removal.
        this.isOpen = true;
        this.local = stream;
    }

    @Override
    public void close() {
        if (false == this.isOpen) {
            return;
        }

        // Cleared before any teardown, so a second close(), for example from a later ICE state
        // change, returns at once.
        this.isOpen = false;

        // Remove local stream
        if (null != this.local && null != this.local.stream) {
            if (null != this.peerConnection) {
                this.peerConnection.removeStream(this.local.stream);
            }
        }

        // notify
        if (null != this._callbackRemoveStream) {
            synchronized (this.remote) {
                for (MediaStream stream : this.remote) {
                    this._callbackRemoveStream.onCallback(stream);
                }
            }
            // Dropped after use so each removal is reported once; onRemoveStream then skips the
            // callback.
            this._callbackRemoveStream = null;
        }

        // Without a provider or handler, closing() is not run and the close listener is not fired.
        if (null != this.provider && null != this.provider.handler) {
            this.provider.handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaConnectionImpl.this.closing();
                }
            });
        }
    }

    //
    // EventEmitter
    //
    public void on(MediaConnection.MediaEventEnum event, OnCallback callback) {

        if (MediaConnection.MediaEventEnum.STREAM == event) {
            // Registering again replaces the previous callback; CLOSE and ERROR set listener
            // fields inherited from BaseConnection.
            this._callbackAddStream = callback;
        } else if (MediaConnection.MediaEventEnum.REMOVE_STREAM == event) {
            this._callbackRemoveStream = callback;
        } else if (MediaConnection.MediaEventEnum.CLOSE == event) {
            this._listenerClose = callback;
        } else if (MediaConnection.MediaEventEnum.ERROR == event) {
            this._listenerError = callback;
        }
    }

    public void getPeerConnectionState(OnCallback listener) {
        // Returns without calling the listener when there is no peer connection or no remote
        // stream yet; otherwise the first remote stream is used, preferring its first video track
        // and falling back to its first audio track.
        if (null == this.peerConnection || 0 == this.remote.size()) {
            return;
        }

        MediaStream stream = this.remote.get(0);
        MediaStreamTrack trk = null;
        if (0 < stream.stream.videoTracks.size()) {
            trk = stream.stream.videoTracks.get(0);
        }
        if (null == trk && 0 < stream.stream.audioTracks.size()) {
            trk = stream.stream.audioTracks.get(0);
        }

        // With no track at all the listener gets null at once; otherwise it is kept in
        // _listenerGetStat and getStats is asked for that track, with this object as observer.
        if (null == trk) {
            listener.onCallback(null);
            return;
        }
        this._listenerGetStat = listener;
        this.peerConnection.getStats(this, trk);
    }

    private void closing() {

        if (null != this._listenerClose) {
            this._listenerClose.onCallback(this._impl);
            this._listenerClose = null;
        }

        // clear remote streams
        MediaStream stream;
        // Each pass takes the head of the list, detaches its stream from the peer connection,
        // closes it and removes it; the clear() below empties the list when there is no peer
        // connection.
        if (null != this.peerConnection && null != this.remote) {
            while(0 < this.remote.size()) {
                stream = this.remote.get(0);
                if (null == stream) {
                    continue;
                }

                if (null != stream.stream) {
                    this.peerConnection.removeStream(stream.stream);
                }
                stream.close();
                this.remote.remove(stream);
            }
        }

        if (null != this.remote) {
            this.remote.clear();
        }

        super.close();
    }

    //
    // override PeerConnectionListener method
    //
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // Logs only when the debug level is ALL_LOGS or later in its enum.
        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= this.debugLevel.ordinal()) {
            Log.d(TAG, "onIceConnectionChange(" + iceConnectionState + ")");
        }

        // These states mean setup or a live connection, so nothing is done.
        if (PeerConnection.IceConnectionState.NEW == iceConnectionState
                || PeerConnection.IceConnectionState.CHECKING == iceConnectionState
                || PeerConnection.IceConnectionState.CONNECTED == iceConnectionState
                || PeerConnection.IceConnectionState.COMPLETED == iceConnectionState) {
            return;
        }

        // FAILED reports a NETWORK error before closing; DISCONNECTED and CLOSED close without an
        // error.
        if (PeerConnection.IceConnectionState.FAILED == iceConnectionState) {
            if (null != this._listenerError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.NETWORK;
                error.message = "Ice connection state is FAILED.";

                this._listenerError.onCallback(error);
            }
            this.close();
        } else if (PeerConnection.IceConnectionState.DISCONNECTED == iceConnectionState) {
            this.close();
        } else if (PeerConnection.IceConnectionState.CLOSED == iceConnectionState) {
            this.close();
        }
    }

    //
    // override PeerConnectionListener method
    //
    @Override
    public void onAddStream(org.webrtc.MediaStream mediaStream){
        super.onAddStream(mediaStream);

        // Invoke callback
        MediaStream stream = new MediaStream(mediaStream);
        // Added under the list lock, while the STREAM callback runs outside it with the same
        // wrapper the list holds.
        synchronized(remote) {
            remote.add(stream);
        }
        if(null != this._callbackAddStream){
            this._callbackAddStream.onCallback(stream);
        }
    }

    //
    // override PeerConnectionListener method
    //
    @Override
    public void onRemoveStream(org.webrtc.MediaStream mediaStream) {
        super.onRemoveStream(mediaStream);

        MediaStream media = null;

        synchronized(this.remote) {
            // Matches by reference to the underlying webrtc stream; if several wrappers match, the
            // last one wins.
            for (MediaStream stream : this.remote) {
                if (stream.stream == mediaStream) {
                    media = stream;
                }
            }
        }
        if (null == media) {
            return;
        }

        // The local stream is not a remote one to report.
        if (this.local == media) {
            return;
        }

        // Invoke callback
        if (null != this._callbackRemoveStream) {
            this._callbackRemoveStream.onCallback(media);
        }

        synchronized(this.remote) {
            this.remote.remove(media);
        }
    }
}
