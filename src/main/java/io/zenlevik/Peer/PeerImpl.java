/*
 * Runs one peer's signalling session for WebRTC: fills in server defaults, obtains a peer id over
 * HTTP, holds a long-poll HTTP stream and a WebSocket to the signalling server, and builds
 * PeerConnections for data and media connections. The reachability callback posts
 * _runReqSignaling, retrieveId then posts _runStartXHR, and startXhrStream starts the long poll
 * and schedules openWS one second later. Incoming messages from both channels go to
 * processingMessage, which routes them by remote peer id and connection id. Outgoing messages from
 * queueWSMessage leave one at a time through sendWSMessage, by socket or, when it is closed, by
 * HTTP POST. Scheduled work runs on one handler thread; the factory and the latest instance are
 * static.
 */
package io.zenlevik.Peer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.WritableCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.StringBody;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

import io.zenlevik.Peer.Browser.MediaStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The constructor stores each new instance in the static _peerImpl, and every connection created
 * here gets that static value as its provider, so with two instances alive new connections point
 * at the newer one.
 */
class PeerImpl {

    //
    // Definition
    //
    static final String TAG = "ZenleVik-Peer";

    /**
     * Milliseconds between sends of queued outgoing messages; sendWSMessage sends one message per
     * run and reposts itself with this delay while the queue is not empty.
     */
    private static final int TO_WS_SEND_INTERVAL = 50;
    /**
     * Milliseconds, used twice: as the timeout of the id request, and as the delay after which
     * _runStartXHR restarts the long poll if no data has arrived on it.
     */
    private static final int TO_XHR = 25000;
    /**
     * Handshake timeout in milliseconds for the WebSocket request built in openWS.
     */
    private static final int TO_WS = 45000;

    // ICE
    private static final String SCHEME_STUN = "stun";
    private static final String SCHEME_TURN = "turn";
    private static final String SCHEME_TURN_UDP = "turn-udp";
    private static final String SCHEME_TURN_TCP = "turn-tcp";
    private static final String SCHEME_TURNS = "turns";

    // For ZenleVik
    private static final String ZENLEVIK_HOST = "zenlevik.io";
    /**
     * Chosen by getDefaultPort only when the host equals ZENLEVIK_HOST, ignoring case, and secure
     * is on; any other ZENLEVIK host falls back to port 80.
     */
    private static final int ZENLEVIK_PORT = 443;
    /**
     * Host and port of the STUN entry that getZenleVikIceServer builds when the options carry no
     * ICE config.
     */
    private static final String ZENLEVIK_STUN_HOST = "stun.zenlevik.io";
    private static final int ZENLEVIK_STUN_PORT = 3478;
    private static final String ZENLEVIK_TURN_HOST = "turn.zenlevik.io";
    private static final int ZENLEVIK_TURN_PORT = 3478;
    /**
     * Port written into both TURN URIs built by addZenleVikIceServer, for the TCP and the UDP
     * transport alike.
     */
    private static final int ZENLEVIK_TURNS_PORT = 443;

    // For PeerJS
    private static final String PEERJS_HOST = "0.peerjs.com";
    /**
     * Default port for the PEERJS type, but only when the host equals PEERJS_HOST; any other
     * PEERJS host gets port 80.
     */
    private static final int PEERJS_PORT = 9000;
    /**
     * STUN entry used for the PEERJS type whenever the ICE config is missing or empty.
     */
    private static final String PEERJS_STUN_HOST = "stun.l.google.com";
    private static final int PEERJS_STUN_PORT = 19302;

    /**
     * Label given to createLocalMediaStream and the prefix of both local track ids, so the ids are
     * this value plus v0 and plus a0.
     */
    private static final String MEDIA_TRACK = "ARDAMS";
    private static final String VIDEO_TRACK_ID = MEDIA_TRACK + "v0";
    private static final String AUDIO_TRACK_ID = MEDIA_TRACK + "a0";

    // トライアルフィールド
    private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";
    private static final String FIELD_TRIAL_AUTOMATICRESIZE = "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/";
    private static final String FIELD_TRIAL_IPV6 = "WebRTC-IPv6Default/Enabled/";
    private static final String FIELD_TRIAL_CVO = "WebRTC-CVO/Enabled/";
    private static final String FIELD_TRIAL_REDUCEDJITTERDELAY = "WebRTC-ReducedJitterDelay/Enabled/";

    private static final boolean COMBINE_PEER = false;                   // PeerConnectionを兼用させるかどうか

    // Peer
    public String identity;
    /**
     * Remote peer id to the connections opened with that peer, in creation order. The map is
     * synchronized but each list is a plain ArrayList; destroy sets the map to null, which
     * getConnections and cleanupPeerConnection check for.
     */
    public Map<String, ArrayList<BaseConnection>> connections;
    /**
     * Set by disconnect and by id-taken or invalid-key messages, cleared by reconnect, by an open
     * message and by a WebSocket that opens. While set, startXhrStream returns at once and connect
     * and call refuse new connections.
     */
    public boolean isDisconnected;
    /**
     * Once set by destroy it never clears; reconnect then reports PEER_UNAVAILABLE and destroy
     * returns early.
     */
    public boolean isDestroyed;
    /**
     * Handler on _ht; every runnable and callback posted here runs in posting order on that one
     * thread. Set to null by the last task destroy posts.
     */
    public Handler handler;
    // End

    private static PeerImpl _peerImpl;
    /**
     * Shared by all instances: built by the first constructor that finds it null, reused by later
     * ones, and set back to null by destroy's final task.
     */
    private static PeerConnectionFactory _factory;

    private Context _context;
    private HandlerThread _ht;
    /**
     * Id asked for by the caller; null or empty means the server chooses one.
     */
    private String _strReqPeerId;
    /**
     * Guards the open callback so it fires once per session, although both an open message and an
     * opening WebSocket can trigger it; disconnect resets it.
     */
    private boolean _bOpened;
    /**
     * Credential from the JSON id response. TURN servers are added only when it, the key and the
     * identity are all non-empty; each id response clears it first.
     */
    private String _credential;
    /**
     * http or https, following options.secure; used for the id, stream, message and WebSocket
     * URLs.
     */
    private String _strScheme;
    /**
     * Random token made once per instance and kept across reconnects; it is part of the stream
     * base path and of the WebSocket query, so both name the same session.
     */
    private String _strToken;
    private boolean _bUseExtData;
    private boolean _bUseIntData;
    private boolean _bUseTLS;            // DtlsSrtpKeyAgreement制御用の変数

    /**
     * Sent as the _index header; startXhrStream resets it to 1 and nothing in this class changes
     * it afterwards.
     */
    private Integer _iIndex;
    /**
     * Sent as the i query parameter and the _streamIndex header. It is 0 for a first stream and
     * grows by one on each restart after a stream has existed.
     */
    private Integer _iStreamIndex;
    /**
     * Counts connections created since the current stream started; startXhrStream resets it to 0
     * and addDataChannel uses it as the DataChannel id.
     */
    private Integer _iConnectionSeq;

    private PeerOption _options;
    /**
     * Holds the text of an XHR message whose JSON arrived split across chunks, until the joined
     * text parses.
     */
    private StringBuilder _sbIncoming;

    private String _strXhrBase;
    /**
     * Future of the current long-poll request. Whether it is null decides whether a restart bumps
     * _iStreamIndex; disconnect cancels or closes it.
     */
    private Future<AsyncHttpResponse> _xhrStream;

    private WebSocket _ws;
    private String _strWSScheme;
    /**
     * Built by startXhrStream before openWS runs, one second later, on the handler.
     */
    private String _strWSUrl;
    /**
     * Signalling messages whose connection was not yet ready, keyed by connection id, kept in
     * arrival order and replayed once the matching offer has been handled.
     */
    private Map<String, ArrayList<JSONObject>> _lostMessages;

    /**
     * Outgoing FIFO queue. Its head stays in place until it has been sent, and the list is locked
     * for each check so queueWSMessage and sendWSMessage agree on whether a send chain is running.
     */
    private final List<JSONObject> _wsMessages = Collections.synchronizedList(new ArrayList<JSONObject>());

    /**
     * All three are set to null by destroy; every place that posts them checks for null first, so
     * none of them is scheduled again after destroy.
     */
    private Runnable _runReqSignaling;
    private Runnable _runStartXHR;
    private Runnable _runWSSending;

    // Callback
    private OnCallback _callbackOpen;
    /**
     * One callback per event, set through on(); each is checked for null before use, and destroy's
     * final task clears them all.
     */
    private OnCallback _callbackConnection;
    private OnCallback _callbackCall;
    private OnCallback _callbackClose;
    private OnCallback _callbackDisconnected;
    private OnCallback _callbackError;
    // End

    //
    // Initialization
    //
    public PeerImpl(Context context, String peerId, PeerOption options) {
        // Overwrites the static reference on each construction; createDataConnection and
        // createMediaConnection hand this static value to new connections.
        _peerImpl = this;

        this._context = context;

        // A dedicated looper thread: signalling steps, timeouts and sends posted to handler all
        // run serially here, so they never overlap each other.
        this._ht = new HandlerThread("io.zenlevik.peer.handler");
        this._ht.start();
        this.handler = new Handler(this._ht.getLooper());

        this._strReqPeerId = peerId;
        this.identity = null;

        this.isDisconnected = false;
        this.isDestroyed = false;

        this.connections = Collections.synchronizedMap(new HashMap<String, ArrayList<BaseConnection>>());

        this._bOpened = false;

        this._bUseExtData = false;
        this._bUseIntData = true;
        this._bUseTLS = true;

        this._lostMessages = Collections.synchronizedMap(new HashMap<String, ArrayList<JSONObject>>());

        // Made once here and reused for every stream restart and reconnect of this instance.
        this._strToken = Common.randomToken(Common.DEFAULT_TOKEN_LENGTH);

        // Common processing
        this._options = options;
        // With no options at all the peer is PeerJS over plain HTTP; with options but no type it
        // is ZenleVik. The type must be settled first because the secure, host and port defaults
        // depend on it, and the port default also depends on host and secure.
        if (null == this._options) {
            this._options = new PeerOption();
            this._options.type = Peer.PeerTypeEnum.PEERJS;
            this._options.secure = false;
        }
        if (null == this._options.type) {
            this._options.type = Peer.PeerTypeEnum.ZENLEVIK;
        }
        if (null == this._options.secure) {
            // ZENLEVIK defaults to secure and PEERJS to plain, so a PEERJS peer built without
            // options stays on http.
            this._options.secure = this.getDefaultSecure();
        }
        if (null == this._options.key || 0 == this._options.key.length()) {
            // Both server types fall back to the same key string when none is given.
            this._options.key = this.getDefaultKey();
        }
        if (null == this._options.host || 0 == this._options.host.length()) {
            this._options.host = this.getDefaultHost();
        }
        // A port of 0 means unset. Defaults: ZenleVik on zenlevik.io with secure on gives 443, PeerJS
        // on 0.peerjs.com gives 9000, anything else gives 80.
        if (0 == this._options.port) {
            this._options.port = this.getDefaultPort();
        }
        if (null == this._options.path || 0 == this._options.path.length()) {
            // File.separator is "/" on Android, so the default path is the root.
            this._options.path = this.getDefaultPath();
        }
        // URLなどで利用するスキーム生成
        this._strScheme = this.getDefaultScheme();
        // Both schemes follow secure: true gives https and wss, false gives http and ws.
        this._strWSScheme = this.getDefaultWSScheme();
        // Common values
        this._iIndex = 0;
        this._iStreamIndex = 0;

        // H/W codec
        boolean bHWCodec = this._options.vp8hwcodec;
        // Hardware VP8 is requested only if the option asks for it and the device is not listed in
        // the vp8softcodec resource.
        if (bHWCodec) {
            bHWCodec = this.validateHWCodec(context);
        }

        // The Android globals and the factory are set up once while _factory is null, so the
        // audio, video and hardware-codec flags passed to initializeAndroidGlobals by the first
        // instance also govern later instances that reuse the factory.
        if (null == _factory) {
            // PeerConnection factory construction
            // Enable Android audio/video subsystems
            boolean bInitializeAudio = this._options.getUseAudio();
            boolean bInitializeVideo = this._options.getUseVideo();

            // Trial fields
            String strFieldTrials = "";
            // Only the VP9 trial goes into the string passed to initializeFieldTrials.
            strFieldTrials += FIELD_TRIAL_VP9;
            PeerConnectionFactory.initializeFieldTrials(strFieldTrials);

            // Global init for each context
            boolean bResult = PeerConnectionFactory.initializeAndroidGlobals(context, bInitializeAudio, bInitializeVideo, bHWCodec);
            // Returning here leaves the instance without runnables or a reachability listener, so
            // it never starts signalling.
            if (false == bResult) {
                Log.e(TAG, "PeerConnectionFactory global initialize is failed.");
                return;
            }
            // Construct factory
            try {
                _factory = new PeerConnectionFactory();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        // Also reached when the constructor above threw; the same early return applies.
        if (null == _factory) {
            Log.e(TAG, "PeerConnectionFactory constructor is failed.");
            return;
        }

        // Default factory options are applied on every construction, also to a reused factory.
        PeerConnectionFactory.Options factoryOption = new PeerConnectionFactory.Options();
        _factory.setOptions(factoryOption);

        if (bHWCodec) {
            // Uses the EGL context current on the constructing thread, or null below API 17; see
            // getEGLContext.
            EGLContext eglContext = this.getEGLContext();
            _factory.setVideoHwAccelerationOptions(eglContext);
        }

        //
        // Initializing runnable
        //
        _runReqSignaling = new Runnable() {
            // ZenleVik always asks the server for an id, reusing the current id on reconnect so that
            // a fresh credential comes back. PeerJS skips the request when an id is already known
            // or was requested, and starts the stream directly with stream index 0.
            @Override
            public void run() {
                // シグナリングを開始
                if (Peer.PeerTypeEnum.ZENLEVIK == _options.type) {
                    // SkyWayの場合
                    if (null != identity && 0 != identity.length()) {
                        // Reconnectの場合
                        retrieveId(identity);
                    } else {
                        // 新規接続の場合としてリクエストIDで接続
                        retrieveId(_strReqPeerId);
                    }
                } else {
                    // PeerJSの場合
                    if (null != identity && 0 != identity.length()) {
                        // Reconnectの場合
                        startXhrStream(false);          // omit increment stream index
                    } else if (null != _strReqPeerId && 0 != _strReqPeerId.length()) {
                        // リクエストIDが指定されている場合にはそのまま使用する
                        identity = _strReqPeerId;
                        startXhrStream(false);          // omit increment stream index
                    } else {
                        // リクエストIDなし
                        retrieveId(null);
                    }
                }

            }
        };

        _runStartXHR = new Runnable() {
            @Override
            public void run() {
                // The long poll is restarted only while no WebSocket is open; the true argument
                // makes startXhrStream bump the stream index if a stream already exists.
                if (null == _ws || false == _ws.isOpen()) {
                    startXhrStream(true);       // true:increment stream index
                }
            }
        };

        _runWSSending = new Runnable() {
            @Override
            public void run() {
                sendWSMessage();
            }
        };

        //
        // Add reachability callback
        //
        Reachability.registerReachability(context, this._options.host, this._options.port, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                // A Reachability result replaces any pending signalling request: connected starts
                // signalling, not connected calls disconnect. An Error result turns into a NETWORK
                // error for the error callback.
                if (object instanceof Reachability) {
                    // 呼び出し元が生きている?
                    if (null == handler || null == _runReqSignaling) {
                        // Both are null after destroy, so results that arrive later are ignored.
                        return;
                    }

                    Reachability reachability = (Reachability) object;

                    // 再接続処理中にreachability resultが来る可能性を考慮して
                    handler.removeCallbacks(_runReqSignaling);

                    // The pending request was removed just above, so repeated results leave at
                    // most one signalling request queued.
                    if (reachability.isConnected) {
                        // 到達可能(Wifi or Carrier network)
                        handler.post(_runReqSignaling);
                    } else {
                        // 到達不可能
                        disconnect();
                    }
                } else if (object instanceof Error && null != _callbackError) {
                    PeerError error = new PeerError();
                    error.type = PeerError.PeerErrorEnum.NETWORK;
                    error.message = "Reachability error.";
                    _callbackError.onCallback(error);
                }
            }
        });
    }

    //
    // Public methods
    //
    public DataConnection connect(String peerId, ConnectOption options) {
        // After disconnect no new connection is made: the error callback gets DISCONNECTED and the
        // caller gets null.
        if (this.isDisconnected) {
            if (null != this._callbackError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.DISCONNECTED;
                error.message = "Cannot connect to new Peer after disconnecting from server.";
                this._callbackError.onCallback(error);
            }
            return null;
        }

        // Without options the connection takes the ConnectOption defaults. Given options must
        // carry a non-null reliable flag, since toString is called on it.
        if (null == options) {
            options = new ConnectOption();
        }
        // The serialization name goes into the payload that createDataConnection reads back as if
        // it were an offer payload.
        String strSerialization = BaseConnection.getSerialization(options.serialization);
        JSONObject json = new JSONObject();
        try {
            json.put("metadata", options.metadata);
            json.put("label", options.label);
            json.put("serialization", strSerialization);
            json.put("reliable", options.reliable.toString());
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // The payload carries no connectionId, so createDataConnection generates one with the dc_
        // prefix; putting a null label removes that key, and the label then becomes the connection
        // id.
        DataConnection data = this.createDataConnection(peerId, json);
        // An outgoing connection counts as open at once; incoming ones wait for acceptance in
        // processingMessage.
        data.isOpen = true;

        // Peerconnectionを生成しコネクションと紐付け
        this.attachPeerConnection(data);

        // The steps below keep an order: the PeerConnection is attached first because
        // addDataChannel does nothing without one, and the channel is created before createOffer
        // so the offer can include it.
        MediaConstraints constraints = new MediaConstraints();
        // false, false: a data connection's offer asks to receive neither audio nor video.
        this.setMediaConstraints(constraints, false, false);

        // DataChannelを作成しコネクションと紐付け
        this.addDataChannel(data);

        // コネクションに紐づくPeerConnectionにofferを要求
        data.peerConnection.createOffer(data, constraints);

        // コネクションを自己のPeerと紐付け
        this.addConnection(peerId, data);
        // The connection is registered under peerId after the offer is requested, then returned to
        // the caller.
        return data;
    }


    public MediaConnection call(String peerId, MediaStream stream, CallOption options) {
        // Same refusal as connect once disconnected.
        if (this.isDisconnected) {
            if (null != this._callbackError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.DISCONNECTED;
                error.message = "Cannot connect to new Peer after disconnecting from server.";
                this._callbackError.onCallback(error);
            }
            return null;
        }

        // No payload, so the id is generated with the mc_ prefix and the label equals that id.
        MediaConnection media = this.createMediaConnection(peerId, null);
        if (null != options) {
            // Metadata is taken from options only when given; otherwise createMediaConnection
            // leaves it as an empty string.
            media.metadata = options.metadata;
        }
        media.isOpen = true;
        // The local stream may be null; the connection is then offered without sending media.
        media.local = stream;

        // PeerConnectionの作成
        this.attachPeerConnection(media);

        MediaConstraints constraints = new MediaConstraints();
        // true, true: the offer asks to receive both audio and video whatever the local stream
        // holds.
        this.setMediaConstraints(constraints, true, true);

        // createOffer前に送信するストリームを追加
        if (null != stream && null != stream.stream) {
            boolean bResult = media.peerConnection.addStream(stream.stream);
            // Logged only at exactly ALL_LOGS; options.debug must be non-null here.
            if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == this._options.debug.ordinal()) {
                Log.d(TAG, "[call]addStream:" + bResult);
            }
        }

        // createOfferの呼び出し
        media.peerConnection.createOffer(media, constraints);

        // コネクションを自己Peerに紐付け
        this.addConnection(peerId, media);
        // Registered after createOffer, as in connect, so later signalling for it can be found by
        // peer id and connection id.
        return media;
    }


    /**
     * Keeps one callback per event; a later call replaces the earlier one, passing null clears it,
     * and events not listed here are ignored.
     */
    public void on(Peer.PeerEventEnum event, OnCallback callback) {
        if (Peer.PeerEventEnum.OPEN == event) {
            this._callbackOpen = callback;
        } else if (Peer.PeerEventEnum.CONNECTION == event) {
            this._callbackConnection = callback;
        } else if (Peer.PeerEventEnum.CALL == event) {
            this._callbackCall = callback;
        } else if (Peer.PeerEventEnum.CLOSE == event) {
            this._callbackClose = callback;
        } else if (Peer.PeerEventEnum.DISCONNECTED == event) {
            this._callbackDisconnected = callback;
        } else if (Peer.PeerEventEnum.ERROR == event) {
            this._callbackError = callback;
        }
    }


    public void disconnect() {
        // Repeated calls do nothing until reconnect clears the flag.
        if (this.isDisconnected) {
            return;
        }

        // The flag is set before closeWS so that a WebSocket closed callback, if it still runs,
        // does not restart the stream; clearing _bOpened lets the next session fire the open
        // callback again. Identity and connections are kept for reconnect.
        this.isDisconnected = true;
        this._bOpened = false;

        // WebSocketの切断とリスナの削除
        this.closeWS();

        // The long-poll stream ends too: a request still connecting is cancelled, and a stream
        // that has already answered is closed, so no message reaches the peer after this.
        if (null != this._xhrStream) {
            // Exceptions here are ignored and _xhrStream is dropped either way, so the next stream
            // starts with index 0. A _runStartXHR still pending is harmless, since startXhrStream
            // returns at once while isDisconnected is set.
            try {
                if (false == this._xhrStream.cancel(false)) {
                    this._xhrStream.get().close();
                }
            } catch (Exception e) {
            }
            this._xhrStream = null;
        }

        // イベント通知
        if (null != this._callbackDisconnected) {
            // Posted to the handler so the callback runs on the handler thread, after work already
            // queued there.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time because on() may have cleared or replaced the
                    // callback after posting.
                    if (null == _callbackDisconnected) {
                        return;
                    }
                    _callbackDisconnected.onCallback(null);
                }
            });
        }
    }


    public void reconnect() {
        // A destroyed peer cannot come back; the error callback receives PEER_UNAVAILABLE.
        if (this.isDestroyed) {
            if (null != this._callbackError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.PEER_UNAVAILABLE;
                error.message = "This peer cannot reconnect to the server. It has already been destroyed.";
                this._callbackError.onCallback(error);
            }
            return;
        }

        // Only a disconnected peer reconnects; otherwise the call does nothing.
        if (!this.isDisconnected) {
            return;
        }

        // Reconnect to peer server after disconnecting
        this.isDisconnected = false;

        // The flag is cleared before posting so startXhrStream will run; _runReqSignaling then
        // reuses identity, so ZENLEVIK asks for the same id again and PEERJS restarts the stream
        // directly.
        if (null != this.handler && null != this._runReqSignaling) {
            this.handler.post(this._runReqSignaling);
        }
    }


    public void destroy() {
        // Runs once; later calls return here.
        if (this.isDestroyed) {
            return;
        }

        this.isDestroyed = true;

        // runnableを削除
        this._runReqSignaling = null;
        // With the runnables nulled before disconnect, timers, reachability results and queued
        // sends can no longer schedule work.
        this._runWSSending = null;
        this._runStartXHR = null;

        // 切断処理
        this.disconnect();

        // cleanupPeer removes entries from connections, so the keys are copied first and cleaned
        // one by one from the copy instead of iterating the live key set.
        Set<String> keys = this.connections.keySet();
        List<String> lst = new ArrayList<String>();
        for (String strPeer : keys) {
            lst.add(strPeer);
        }
        while (0 < lst.size()) {
            String peerId = lst.get(0);
            this.cleanupPeer(peerId);
            lst.remove(0);
        }
        lst.clear();

        // ReachabilityListenerの削除
        Reachability.unregisterReachability();

        this.identity = null;
        this._credential = null;

        // After this getConnections returns null, so lookups from messages that arrive late find
        // nothing.
        this.connections.clear();
        this.connections = null;

        // 最後にハンドラスレッドを終了
        this.handler.post(new Runnable() {
            // This task is posted last, so callbacks already queued, such as the disconnected
            // notice from disconnect above, run before the close callback and before the thread
            // quits.
            @Override
            public void run() {
                // スレッド終了
                if (null != _ht) {
                    // quit ends the looper; tasks still queued behind this one are not run.
                    _ht.quit();
                    _ht = null;
                }
                if (null != _lostMessages) {
                    _lostMessages.clear();
                    _lostMessages = null;
                }
                // Unsent outgoing messages are discarded; the list itself is final and stays
                // usable.
                _wsMessages.clear();

                // イベント通知
                if (null != _callbackClose) {
                    // The close callback fires here, after the disconnected one, and before every
                    // callback is cleared.
                    _callbackClose.onCallback(null);
                }

                // 関連のインスタンスを解放
                _callbackOpen = null;
                _callbackConnection = null;
                _callbackCall = null;
                _callbackDisconnected = null;
                _callbackClose = null;
                _callbackError = null;

                _options = null;
                _strScheme = null;
                _strToken = null;
                _strWSScheme = null;
                _strWSUrl = null;
                // Clearing the static factory means the next instance initialises the Android
                // globals and builds a new factory.
                _factory = null;

                _peerImpl = null;

                _context = null;
                // From here on handler is null, so listAllPeers returns at once.
                handler = null;
            }
        });
    }


    /**
     * Builds the discovery URL, adds Origin when a domain is set, and hands the request to
     * RunnableListing on the handler, together with the result callback and the error callback
     * registered at this moment.
     */
    public void listAllPeers(final OnCallback callback) {
        // Returns without calling back once destroy has finished.
        if (null == this.handler) {
            return;
        }

        String strUrl = this.getDiscoveryUrl();
        Uri uri = Uri.parse(strUrl);

        if (null != _options && null != _options.debug && Peer.DebugLevelEnum.ALL_LOGS.ordinal() == _options.debug.ordinal()) {
            Log.d(TAG, "[listAllPeers]" + uri);
        }

        AsyncHttpRequest req = new AsyncHttpRequest(uri, "GET");
        if (null != this._options && null != this._options.domain && 0 < this._options.domain.length()) {
            req.addHeader("Origin", this._options.domain);
        }

        RunnableListing runListing = new RunnableListing();
        runListing.request = req;
        runListing.callbackSuccess = callback;
        // The error callback is captured now; one registered later is not used for this listing.
        runListing.callbackError = this._callbackError;
        runListing.option = this._options;
        if (null != this.handler) {
            this.handler.post(runListing);
        }
    }


    /**
     * Called for a leave message from the server and for every peer during destroy.
     */
    public void cleanupPeer(String peerId) {
        // Connections are removed from the head and closed until the list is empty; null entries
        // are dropped without closing. The peer's entry is removed afterwards.
        ArrayList<BaseConnection> peers = this.getConnections(peerId);
        if (null == peers) {
            return;
        }

        PeerConnection peerConnection = null;
        while (0 < peers.size()) {
            // 一覧から削除: taken off before closing, since the close, run on the handler thread,
            // removes the connection from this list too.
            BaseConnection conn = peers.remove(0);
            if (null == conn) {
                continue;
            }

            if (conn instanceof MediaConnection) {
                MediaConnection media = (MediaConnection) conn;
                media.close();
            } else if (conn instanceof DataConnection) {
                DataConnection data = (DataConnection) conn;
                data.close();
            }
        }
        peers.clear();

        this.connections.remove(peerId);
    }


    /**
     * Closes and removes one connection, found by exact, case-sensitive id match where
     * getConnection ignores case, then drops the peer's entry once its list is empty.
     */
    public void cleanupPeerConnection(String peerId, String connectionId) {
        ArrayList<BaseConnection> peers = this.getConnections(peerId);
        if (null == peers) {
            return;
        }

        BaseConnection connResult = null;
        // 該当するコネクションを検索
        for (BaseConnection conn : peers) {
            if (0 == conn.connectionId.compareTo(connectionId)) {
                connResult = conn;
                break;
            }
        }

        // When no id matches nothing is closed, but an empty list still removes the peer entry
        // below.
        if (null != connResult) {
            // クローズしてリストから削除
            if (connResult instanceof MediaConnection) {
                MediaConnection media = (MediaConnection)connResult;
                media.close();
            } else if (connResult instanceof DataConnection) {
                DataConnection data = (DataConnection)connResult;
                data.close();
            }
            peers.remove(connResult);
        }

        // Peerのコネクションリストが空になっているなら、Peerのリストから削除
        if (0 >= peers.size()) {
            // connections is null after destroy, hence the check.
            if (null != this.connections) {
                this.connections.remove(peerId);
            }
        }
    }

    //
    // Internal methods
    //
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private EGLContext getEGLContext() {
        // EGL14 exists from API 17 (JELLY_BEAN_MR1); below that null is returned and the factory
        // gets null.
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT) {
            return null;
        }

        // Returns the context current on the calling thread, which is the constructor's thread
        // here.
        return EGL14.eglGetCurrentContext();
    }

    /**
     * Hardware VP8 stays allowed unless the device matches an entry of the vp8softcodec string
     * array.
     */
    private boolean validateHWCodec(Context context) {
        Boolean bValidate = true;

        // VP8ソフトウェアコーデックの対象デバイスと、比較
        String strManufacturer = Build.MANUFACTURER;
        String strModel = Build.MODEL;
        // The key is manufacturer and model joined by a comma, e.g. manufacturer M and model X1
        // give "M,X1", compared with each entry ignoring case.
        String strMatch = String.format("%s,%s", strManufacturer, strModel);
        String[] list = context.getResources().getStringArray(R.array.vp8softcodec);
        for (String strItem : list) {
            if (0 == strMatch.compareToIgnoreCase(strItem)) {
                // 対象に該当するので、VP8のH/Wコーデックは利用不可
                bValidate = false;
                break;
            }
        }

        // Logs at ALL_LOGS or any level ordered after it.
        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= this._options.debug.ordinal()) {
            Log.i(TAG, "Manufacture:" + strManufacturer + " Model:" + strModel + " VP8 H/W codec:" + bValidate);
        }

        return bValidate;
    }

    /**
     * Same default for both server types.
     */
    private String getDefaultKey() {
        return "peerjs";
    }

    /**
     * Reads secure, so it must run after the secure default has been filled in, as the constructor
     * does.
     */
    private String getDefaultScheme() {
        String strResult = "http";
        if (this._options.secure) {
            strResult = "https";
        }

        return strResult;
    }

    private String getDefaultWSScheme() {
        String strResult = "ws";
        if (this._options.secure) {
            strResult = "wss";
        }

        return strResult;
    }

    /**
     * Any type other than PEERJS, which after the constructor means ZENLEVIK, gets ZENLEVIK_HOST.
     */
    private String getDefaultHost() {
        String strResult = PeerImpl.ZENLEVIK_HOST;
        if (Peer.PeerTypeEnum.PEERJS == this._options.type) {
            strResult = PeerImpl.PEERJS_HOST;
        }

        return strResult;
    }

    /**
     * Needs type, host and secure already settled. Examples: ZENLEVIK on ZENLEVIK_HOST with secure
     * gives 443; ZENLEVIK on another host, or not secure, gives 80; PEERJS on PEERJS_HOST gives
     * 9000.
     */
    private Integer getDefaultPort() {
        Integer iResult = 80;
        if (Peer.PeerTypeEnum.ZENLEVIK == this._options.type) {
            if (0 == this._options.host.compareToIgnoreCase(PeerImpl.ZENLEVIK_HOST) && this._options.secure) {
                iResult = PeerImpl.ZENLEVIK_PORT;
            }
        } else if (Peer.PeerTypeEnum.PEERJS == this._options.type) {
            if (0 == this._options.host.compareToIgnoreCase(PeerImpl.PEERJS_HOST)) {
                iResult = PeerImpl.PEERJS_PORT;
            }
        }

        return iResult;
    }

    private Boolean getDefaultSecure() {
        Boolean bResult = false;
        if (Peer.PeerTypeEnum.ZENLEVIK == this._options.type) {
            bResult = true;
        }

        return bResult;
    }

    private String getDefaultPath() {
        return File.separator;
    }

    /**
     * File.pathSeparator is ":" on Android, so this yields scheme + "://" + host, plus ":port"
     * when the port is positive; the constructor replaces a port of 0 with a default. PeerJS lists
     * under path/key/peers with a Common.getTSValue value as the query; ZenleVik lists under
     * path/active/list/key.
     */
    private String getDiscoveryUrl() {
        StringBuilder sb = new StringBuilder();

        sb.append(this._strScheme);
        sb.append(File.pathSeparator);
        sb.append("//");
        sb.append(this._options.host);

        // ポートの処理
        if (0 < this._options.port) {
            String strPort = String.format("%d", this._options.port);
            sb.append(File.pathSeparator);
            sb.append(strPort);
        }

        if (Peer.PeerTypeEnum.PEERJS == this._options.type) {
            Common.appendPath(sb, this._options.path);
            Common.appendPath(sb, this._options.key);
            Common.appendPath(sb, "peers");
            sb.append("?");
            String strTSValue = Common.getTSValue();
            sb.append(strTSValue);
        } else if (Peer.PeerTypeEnum.ZENLEVIK == this._options.type) {
            Common.appendPath(sb, this._options.path);
            Common.appendPath(sb, "active/list");
            Common.appendPath(sb, this._options.key);
        }

        return sb.toString();
    }

    /**
     * Returns null when no ICE config is given and an empty list when the config is empty. The
     * callers treat these differently: ZenleVik falls back to its STUN server only on null, PeerJS
     * on null or empty.
     */
    private LinkedList<PeerConnection.IceServer> getIceServers() {
        if (null == this._options.config) {
            return null;
        }

        // ICEサーバーリストをConfigから作成
        LinkedList<PeerConnection.IceServer> servers = new LinkedList<>();
        if (0 < this._options.config.size()) {
            for (IceConfig config : this._options.config) {
                // Each config entry maps one to one onto a server: url, username and credential,
                // in list order.
                PeerConnection.IceServer server = new PeerConnection.IceServer(config.url, config.username, config.credential);
                servers.add(server);
            }
        }

        return servers;
    }

    /**
     * File.pathSeparator is ":" on Android, so the URI is "stun:stun.zenlevik.io:3478".
     */
    private LinkedList<PeerConnection.IceServer> getZenleVikIceServer() {
        LinkedList<PeerConnection.IceServer> alResult = new LinkedList<>();

        // Stunサーバを追加
        StringBuilder sbStunUri = new StringBuilder();
        sbStunUri.append(SCHEME_STUN);
        sbStunUri.append(File.pathSeparator);
        sbStunUri.append(ZENLEVIK_STUN_HOST);
        sbStunUri.append(File.pathSeparator);
        sbStunUri.append(ZENLEVIK_STUN_PORT);
        String strStunUri = sbStunUri.toString();

        PeerConnection.IceServer stun = new PeerConnection.IceServer(strStunUri);
        alResult.add(stun);

        return alResult;
    }

    /**
     * Builds one STUN entry the same way as getZenleVikIceServer, from the PEERJS_STUN host and
     * port joined by colons.
     */
    private LinkedList<PeerConnection.IceServer> getPeerJSIceServer() {
        LinkedList<PeerConnection.IceServer> alResult = new LinkedList<>();

        // Stunサーバを追加
        StringBuilder sbStunUri = new StringBuilder();
        sbStunUri.append(SCHEME_STUN);
        sbStunUri.append(File.pathSeparator);
        sbStunUri.append(PEERJS_STUN_HOST);
        sbStunUri.append(File.pathSeparator);
        sbStunUri.append(PEERJS_STUN_PORT);
        String strStunUri = sbStunUri.toString();

        PeerConnection.IceServer stun = new PeerConnection.IceServer(strStunUri);
        alResult.add(stun);

        return alResult;
    }

    /**
     * Appends two TURN entries to the given list, which must not be null; the caller passes either
     * the configured list or the STUN default.
     */
    private void addZenleVikIceServer(LinkedList<PeerConnection.IceServer> server) {
        // スカイウェイの場合のICEサーバーリスト作成
        if (false == _options.turn || null == _options.key || 0 == _options.key.length() || null == identity || 0 == identity.length() || null == _credential || 0 == _credential.length()) {
            // All of turn, key, identity and credential are needed, so nothing is added before an
            // id response has supplied a credential.
            return;
        }
        StringBuilder sbUser = new StringBuilder();
        sbUser.append(_options.key);
        sbUser.append("$");
        sbUser.append(identity);
        // The TURN user is key, a dollar sign, then identity; key k1 and identity abc give
        // "k1$abc".
        String strUser = sbUser.toString();

        // Turnサーバー追加
        StringBuilder sbTurnUri = new StringBuilder();
        // Both entries use the "turn" scheme on port 443 and differ only in transport: first
        // "turn:turn.zenlevik.io:443?transport=tcp", then the same with udp.
        sbTurnUri.append(SCHEME_TURN);
        sbTurnUri.append(File.pathSeparator);
        sbTurnUri.append(ZENLEVIK_TURN_HOST);
        sbTurnUri.append(File.pathSeparator);
        sbTurnUri.append(ZENLEVIK_TURNS_PORT);
        sbTurnUri.append("?transport=tcp");
        String strTurnUri = sbTurnUri.toString();

        // Both entries share this user and the credential from the id response.
        PeerConnection.IceServer turn = new PeerConnection.IceServer(strTurnUri, strUser, _credential);
        server.add(turn);

        StringBuilder sbTurnsUri = new StringBuilder();
        sbTurnsUri.append(SCHEME_TURN);
        sbTurnsUri.append(File.pathSeparator);
        sbTurnsUri.append(ZENLEVIK_TURN_HOST);
        sbTurnsUri.append(File.pathSeparator);
        sbTurnsUri.append(ZENLEVIK_TURNS_PORT);
        sbTurnsUri.append("?transport=udp");
        String strTurnsUri = sbTurnsUri.toString();

        PeerConnection.IceServer turns = new PeerConnection.IceServer(strTurnsUri, strUser, _credential);
        server.add(turns);
    }


    /**
     * The OfferToReceive flags follow the arguments: true for media connections, false for data
     * connections. iceTransports "all" is added only for ZenleVik with TURN.
     */
    public void setMediaConstraints(MediaConstraints constraints, Boolean bUseVideo, Boolean bUseAudio) {
        String strValue;

        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", bUseAudio.toString()));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", bUseVideo.toString()));

        // internalSctpDataChannels DataChannelで利用
        constraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));

        // DtlsSrtpKeyAgreement
        strValue = "true";
        // DtlsSrtpKeyAgreement follows _bUseTLS, which the constructor sets to true.
        if (false == this._bUseTLS) {
            strValue = "false";
        }
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", strValue));

        if (Peer.PeerTypeEnum.ZENLEVIK == this._options.type && this._options.turn) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("iceTransports", "all"));
        }
    }

    /**
     * Adds each resolution or frame-rate bound only when positive, so 0 or a negative value leaves
     * that bound unset; e.g. maxWidth 1280 and minWidth 0 add maxWidth only.
     */
    private void setVideoMandatory(MediaConstraints constraints, io.zenlevik.Peer.Browser.MediaConstraints medias) {
        String strValue;

        if (0 < medias.maxWidth) {
            strValue = Integer.toString(medias.maxWidth);
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", strValue));
        }

        if (0 < medias.minWidth) {
            strValue = Integer.toString(medias.minWidth);
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", strValue));
        }

        if (0 < medias.maxHeight) {
            strValue = Integer.toString(medias.maxHeight);
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", strValue));
        }

        if (0 < medias.minHeight) {
            strValue = Integer.toString(medias.minHeight);
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", strValue));
        }

        if (0 < medias.maxFrameRate) {
            strValue = Integer.toString(medias.maxFrameRate);
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", strValue));
        }

        if (0 < medias.minFrameRate) {
            strValue = Integer.toString(medias.minFrameRate);
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", strValue));
        }

        // ノイズ抑制
        strValue = Boolean.toString(true);
        // Noise reduction is added as mandatory on every call, whatever the other bounds.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseReduction", strValue));
    }


    /**
     * Device effect flags are added only above API 15, as setAudioOptional uses audiofx
     * availability checks from API 16; the three fixed optional pairs below are always added.
     */
    private void setAudioMandatory(MediaConstraints constraints) {
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 < Build.VERSION.SDK_INT) {
            this.setAudioOptional(constraints);
        }

        constraints.optional.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "false"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
    }


    /**
     * Each effect pair is added only when the device reports that effect available; the second key
     * of each pair is always set to false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setAudioOptional(MediaConstraints constraints) {
        // 利用できるもののみ利用
        if (true == AcousticEchoCanceler.isAvailable()) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "false"));
        }

        if (true == AutomaticGainControl.isAvailable()) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            constraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "false"));
        }

        if (true == NoiseSuppressor.isAvailable()) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "false"));
        }
    }

    //
    // Connection methods
    //
    private DataConnection createDataConnection(String strPeerId, JSONObject jsonPayload) {
        // Fields come from the offer payload when one is given, with serialization defaulting to
        // binary and reliable to false; missing id, label and metadata are filled in below.
        DataConnection data = new DataConnection();

        data.peer = strPeerId;
        data.provider = (Peer) _peerImpl;
        data.debugLevel = this._options.debug;
        data.isOpen = false;        // 初期値
        if (null != jsonPayload) {
            data.connectionId = Common.getStringValue(jsonPayload, "connectionId", null);
            data.metadata = Common.getStringValue(jsonPayload, "metadata", null);
            data.label = Common.getStringValue(jsonPayload, "label", null);
            String strValue = Common.getStringValue(jsonPayload, "serialization", "binary");
            data.serialization = BaseConnection.getSerializationEnum(strValue);
            data.reliable = Common.getBooleanValue(jsonPayload, "reliable", false);
            data.browser = Common.getStringValue(jsonPayload, "browser", null);
        }

        // Outgoing connections have no connectionId in their payload, so they get dc_ plus a
        // random token.
        if (null == data.connectionId) {
            String strToken = Common.randomToken(Common.DEFAULT_TOKEN_LENGTH);
            data.connectionId = String.format("dc_%s", strToken);
        }

        // Label defaults to the connection id, e.g. dc_ followed by the token.
        if (null == data.label) {
            data.label = data.connectionId;
        }
        if (null == data.metadata) {
            data.metadata = "";
        }

        // Server type and TURN flag are copied from the options onto the connection.
        data.serverType = this._options.type;
        data.useZenleVikTURN = this._options.turn;

        // Counts connections since the last stream start; addDataChannel reads it as the channel
        // id, so the first connection after a stream start gets 1.
        this._iConnectionSeq++;

        return data;
    }

    private void addDataChannel(DataConnection data) {
        if (null == data.peerConnection) {
            return;
        }

        DataChannel.Init init = new DataChannel.Init();
        // Channel id from _iConnectionSeq, which createDataConnection has just incremented.
        init.id = this._iConnectionSeq;
        // Protocol carries the serialization name, the same string used in the payload.
        init.protocol = BaseConnection.getSerialization(data.serialization);

        DataChannel channel = data.peerConnection.createDataChannel(data.label, init);
        if (null != channel) {
            // The connection itself observes the channel, and keeps it only when creation
            // succeeded.
            channel.registerObserver(data);
            data.dataChannel = channel;
        }
    }

    /**
     * Same defaults as createDataConnection, but generated ids use the mc_ prefix; it too bumps
     * _iConnectionSeq.
     */
    private MediaConnection createMediaConnection(String strPeerId, JSONObject jsonPayload) {
        MediaConnection media = new MediaConnection();

        media.peer = strPeerId;
        media.provider = (Peer) _peerImpl;
        media.debugLevel = this._options.debug;
        media.isOpen = false;
        if (null != jsonPayload) {
            media.connectionId = Common.getStringValue(jsonPayload, "connectionId", null);
            media.metadata = Common.getStringValue(jsonPayload, "metadata", null);
            media.label = Common.getStringValue(jsonPayload, "label", null);
            String strValue = Common.getStringValue(jsonPayload, "serialization", "binary");
            media.serialization = BaseConnection.getSerializationEnum(strValue);
            media.reliable = Common.getBooleanValue(jsonPayload, "reliable", false);
            media.browser = Common.getStringValue(jsonPayload, "browser", null);
        }

        if (null == media.connectionId) {
            String strToken = Common.randomToken(Common.DEFAULT_TOKEN_LENGTH);
            media.connectionId = String.format("mc_%s", strToken);
        }

        if (null == media.label) {
            media.label = media.connectionId;
        }
        if (null == media.metadata) {
            media.metadata = "";
        }

        media.serverType = this._options.type;
        media.useZenleVikTURN = this._options.turn;

        this._iConnectionSeq++;

        return media;
    }

    //
    // Connection Management
    //
    private ArrayList<BaseConnection> getConnections(String strPeerId) {
        // Null for a null peer id and after destroy has cleared the map.
        if (null == strPeerId || null == this.connections) {
            return null;
        }
        return this.connections.get(strPeerId);
    }

    private BaseConnection getConnection(String strPeerId, String strConnectionId) {
        ArrayList<BaseConnection> peers = this.getConnections(strPeerId);
        if (null == peers) {
            return null;
        }

        BaseConnection resultValue = null;
        for (BaseConnection connection : peers) {
            // Connection ids match ignoring case and the first match wins; strConnectionId must
            // not be null.
            if (0 == strConnectionId.compareToIgnoreCase(connection.connectionId)) {
                resultValue = connection;
                break;
            }
        }

        return resultValue;
    }

    private void addConnection(String strPeerId, BaseConnection connection) {
        // Empty peer ids and null connections are ignored, which is how an offer that was not
        // accepted leaves nothing behind.
        if (null == strPeerId || 0 == strPeerId.length() || null == connection) {
            return;
        }

        ArrayList<BaseConnection> peers = this.getConnections(strPeerId);
        // The list is created on first use for a peer.
        if (null == peers) {
            peers = new ArrayList<>();
            this.connections.put(strPeerId, peers);
        }

        peers.add(connection);
    }

    /**
     * Returns the PeerConnection of the first connection stored for the peer, or null when there
     * is none.
     */
    private PeerConnection getPeerConnection(String strPeerId) {
        PeerConnection resultValue = null;

        ArrayList<BaseConnection> peers = this.getConnections(strPeerId);
        if (null != peers) {
            if (0 < peers.size()) {
                BaseConnection conn = peers.get(0);
                resultValue = conn.peerConnection;
            }
        }

        return resultValue;
    }

    private void storeMessage(String strConnectionId, JSONObject jsonMsg) {
        // Messages collect per connection id in arrival order.
        ArrayList<JSONObject> msgs = this._lostMessages.get(strConnectionId);
        if (null == msgs) {
            msgs = new ArrayList<>();
            this._lostMessages.put(strConnectionId, msgs);
        }
        msgs.add(jsonMsg);
    }

    private ArrayList<JSONObject> getMessages(String strConnectionId) {
        ArrayList<JSONObject> msgs = this._lostMessages.get(strConnectionId);
        if (null != msgs) {
            // Removed on read, so stored messages are replayed at most once; with none stored an
            // empty list comes back, never null.
            this._lostMessages.remove(strConnectionId);
        } else {
            msgs = new ArrayList<>();
        }

        return msgs;
    }

    /**
     * Builds constraints and ICE servers for the connection and creates its PeerConnection with
     * the connection as observer; if creation throws, peerConnection is set to null.
     */
    private void attachPeerConnection(BaseConnection bcConnection) {
        // Create PeerConnection
        PeerConnection pc = null;
        Boolean bUseVideo = false;
        Boolean bUseAudio = false;

        // Video/Audioを指定
        if (bcConnection instanceof MediaConnection) {
            // Only media connections ask to receive audio and video.
            bUseVideo = true;
            bUseAudio = true;
        }

        MediaConstraints mc = new MediaConstraints();

        this.setMediaConstraints(mc, bUseVideo, bUseAudio);
        LinkedList<PeerConnection.IceServer> servers = this.getIceServers();
        // ZenleVik keeps an explicit empty list as it is and then adds TURN; PeerJS replaces an
        // empty list with its STUN default.
        if (Peer.PeerTypeEnum.ZENLEVIK == this._options.type) {
            if (null == servers) {
                // STUN default
                servers = this.getZenleVikIceServer();
            }
            // Add TURN
            this.addZenleVikIceServer(servers);
        } else if (Peer.PeerTypeEnum.PEERJS == this._options.type) {
            if (null == servers || 0 == servers.size()) {
                // STUN default
                servers = this.getPeerJSIceServer();
            }
        }
        // Guarantees RTCConfiguration a list even when no branch above filled it.
        if (null == servers) {
            servers = new LinkedList<>();
        }

        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == this._options.debug.ordinal()) {
            Log.d(TAG, "[servers]" + servers);
            Log.d(TAG, "[constraints]" + mc);
        }

        try {
            PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
            pc = _factory.createPeerConnection(configuration, mc, bcConnection);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        bcConnection.peerConnection = pc;
    }

    /**
     * Picks the front or back camera, falling back to the first device, and adds a video track; on
     * any failure it logs and returns, leaving the stream without video.
     */
    private void createLocalVideoTrack(MediaStream stream, boolean bFrontFacing, io.zenlevik.Peer.Browser.MediaConstraints medias) {
        // カメラの選択(見つからない場合は最初のカメラ)
        String strCameraName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
        if (false == bFrontFacing) {
            strCameraName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
        }

        if (null == strCameraName) {
            strCameraName = CameraEnumerationAndroid.getDeviceName(0);
        }

        VideoCapturerAndroid capture = VideoCapturerAndroid.create(strCameraName, null);
        if (null == capture) {
            Log.e(TAG, "Not found video capture device.");
            return;
        }
        // The capturer is stored on the stream before the source exists, so it stays there even if
        // the source fails below.
        stream.setVideoCapture(capture);

        // Constraints
        MediaConstraints mc = new MediaConstraints();
        this.setVideoMandatory(mc, medias);

        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == this._options.debug.ordinal()) {
            Log.i(TAG, "[VideoConstraints]" + mc);
        }

        // The source takes the size and frame-rate constraints built by setVideoMandatory.
        VideoSource vidSrc = _factory.createVideoSource(capture, mc);
        if (null == vidSrc) {
            // The error is logged at any level above NO_LOGS.
            if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < this._options.debug.ordinal()) {
                String strMsg = String.format("Cannot create video source. %s", strCameraName);
                Log.e(TAG, strMsg);
            }
            return;
        }
        stream.setVideoSource(vidSrc);

        VideoTrack trk = _factory.createVideoTrack(VIDEO_TRACK_ID, vidSrc);
        stream.addVideoTrack(trk);
    }

    /**
     * Builds an audio source with the audio constraints and adds one track; on failure the stream
     * simply has no audio.
     */
    private void createLocalAudioTrack(MediaStream stream) {
        MediaConstraints mc = new MediaConstraints();
        this.setAudioMandatory(mc);
        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == this._options.debug.ordinal()) {
            Log.d(TAG, "[AudioConstraints]" + mc);
        }

        AudioSource audSrc = _factory.createAudioSource(mc);
        if (null == audSrc) {
            if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < this._options.debug.ordinal()) {
                String strMsg = "Cannot create audio source.";
                Log.e(TAG, strMsg);
            }
            return;
        }

        stream.setAudioSource(audSrc);

        AudioTrack trk = _factory.createAudioTrack(AUDIO_TRACK_ID, audSrc);
        stream.addAudioTrack(trk);
    }

    /**
     * Creates a local stream and fills it from the constraints, which must not be null: a video
     * track when videoFlag is set, from the front camera unless cameraPosition is BACK, and an
     * audio track when audioFlag is set.
     */
    public MediaStream getLocalMediaStream(io.zenlevik.Peer.Browser.MediaConstraints constraints) {
        org.webrtc.MediaStream mediaStream = _factory.createLocalMediaStream(MEDIA_TRACK);
        MediaStream stream = new MediaStream(mediaStream);

        if (constraints.videoFlag) {
            Boolean bFacing = true;
            if (io.zenlevik.Peer.Browser.MediaConstraints.CameraPositionEnum.BACK == constraints.cameraPosition) {
                bFacing = false;
            }

            this.createLocalVideoTrack(stream, bFacing, constraints);
        }

        if (constraints.audioFlag) {
            this.createLocalAudioTrack(stream);
        }

        return stream;
    }

    //
    // Signaling methods
    //
    private void retrieveId(String strId) {
        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= this._options.debug.ordinal()) {
            Log.d(TAG, "retrieveId()");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(this._strScheme);
        sb.append("://");
        sb.append(this._options.host);
        sb.append(":");
        sb.append(this._options.port);
        Common.appendPath(sb, this._options.path);
        Common.appendPath(sb, this._options.key);
        Common.appendPath(sb, "id?");
        String strTSValue = Common.getTSValue();
        sb.append(strTSValue);

        // Only ZenleVik sends the requested id to the id endpoint. For PeerJS the signaling runnable
        // uses a requested id directly and calls this only when no id was given.
        if (Peer.PeerTypeEnum.ZENLEVIK == this._options.type && null != strId && 0 < strId.length()) {
            sb.append("&id=");
            sb.append(strId);
        }
        String strUrl = sb.toString();
        // A GET with no body, so Content-Length is 0.
        String strContentLength = String.format("%d", 0);

        Uri uri = Uri.parse(strUrl);
        AsyncHttpRequest req = new AsyncHttpRequest(uri, "GET");
        req.setHeader("Accept", "*/*");
        req.setHeader("Accept-Encoding", "gzip, deflate, sdch");
        req.setHeader("Accept-Language", "ja,en-US;q=0.8,en;q=0.6");
        req.setHeader("Connection", "keep-alive");
        // The Host header includes the port, e.g. host h and port 443 give "h:443".
        String strHost = this._options.host + ":" + this._options.port;
        req.setHeader("Host", strHost);
        req.setHeader("Content-Length", strContentLength);
        if (null != this._options.domain && 0 < this._options.domain.length()) {
            req.addHeader("Origin", this._options.domain);
        }
        // The request gives up after TO_XHR milliseconds; the failure then arrives in onCompleted
        // with a null or empty result.
        req.setTimeout(PeerImpl.TO_XHR);

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        client.executeString(req, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse response, String result) {
                // A missing response or an empty body is a failure: the error callback gets
                // NETWORK, with the exception's class name added when there is one, and no stream
                // starts.
                if (null == result || 0 == result.length() || null == response) {
                    // エラー通知
                    if (null != _callbackError) {
                        StringBuilder sbMsg = new StringBuilder();
                        sbMsg.append("Retrieve Peer Id is failed.");
                        sbMsg.append("\n");
                        if (null != ex) {
                            Class<?> cls = ex.getClass();
                            if (null != cls) {
                                sbMsg.append(cls.getSimpleName());
                            }
                        }

                        PeerError error = new PeerError();
                        error.type = PeerError.PeerErrorEnum.NETWORK;
                        error.message = sbMsg.toString();
                        error.exception = ex;
                        _callbackError.onCallback(error);
                    }

                    if (null != response) {
                        response.close();
                    }

                    return;
                }

                // The code is read before closing; the body text is already in result.
                int iResultCode = response.code();
                response.close();

                // Cleared first, so a response without a credential leaves TURN disabled for this
                // session.
                _credential = null;
                if (200 == iResultCode) {
                    JSONObject jsonResult = null;
                    try {
                        jsonResult = new JSONObject(result);
                    } catch (Exception exp) {
                    }

                    // A body that does not parse as JSON is taken whole as the id; a JSON body is
                    // expected to hold id and credential.
                    if (null == jsonResult) {
                        identity = result;
                    } else {
                        try {
                            // If id is missing, getString throws, identity keeps its earlier value
                            // and the credential stays null; if only credential is missing,
                            // identity is set and the credential stays null.
                            identity = jsonResult.getString("id");
                            _credential = jsonResult.getString("credential");
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }

                    // Also non-null when identity was kept from an earlier session, so a reconnect
                    // proceeds to the stream.
                    if (null != identity) {
                        if (null != _options && Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= _options.debug.ordinal()) {
                            Log.d(TAG, "RetrieveID:" + identity);
                        }

                        // Start XHR stream
                        if (null != handler && null != _runStartXHR) {
                            // _runStartXHR calls startXhrStream(true) when no socket is open: the
                            // stream index stays 0 if no stream existed yet and grows by one
                            // otherwise.
                            handler.post(_runStartXHR);
                        }
                    }
                } else if (null != _callbackError) {
                    // Any other status, such as a server's error page, fails the id request.
                    PeerError error = new PeerError();
                    error.type = PeerError.PeerErrorEnum.SERVER_ERROR;
                    error.message = "Retrieve Peer Id is failed.\n" + iResultCode;
                    _callbackError.onCallback(error);
                }
            }
        });
    }

    /**
     * Starts a new long-poll POST on the stream base plus id?i=N, rebuilds the WebSocket URL,
     * schedules openWS one second later and arms the XHR timeout; data on the stream is parsed as
     * JSON and passed to processingMessage.
     */
    private void startXhrStream(Boolean bIncStream) {
        // Nothing starts while disconnected, which also makes a late _runStartXHR harmless.
        if (isDisconnected) {
            return;
        }

        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= this._options.debug.ordinal()) {
            Log.d(TAG, "startXhrStream()");
        }

        // Start XHR stream : GET
        this._iIndex = 1;
        // Example: retrieveId posts the first start with no earlier stream, giving index 0; each
        // later timeout or WebSocket close then gives 1, 2 and so on. A call with false always
        // gives 0.
        if (bIncStream) {
            if (null == this._xhrStream) {
                // 再接続だけどXHRを開始したことはないので、ストリームindexは0
                _iStreamIndex = 0;
            } else {
                // 再接続なのでストリームindexを+1
                _iStreamIndex++;
            }
        } else {
            // 初回接続
            _iStreamIndex = 0;
        }
        // Connection numbering restarts with each stream, so DataChannel ids count from 1 again.
        this._iConnectionSeq = 0;

        String strIndex = String.format("%d", this._iIndex);
        String strStreamIndex = String.format("%d", this._iStreamIndex);
        StringBuilder sb = new StringBuilder();

        sb.append(this._strScheme);
        sb.append("://");
        sb.append(this._options.host);
        sb.append(":");
        sb.append(this._options.port);
        Common.appendPath(sb, this._options.path);
        Common.appendPath(sb, this._options.key);
        Common.appendPath(sb, this.identity);
        Common.appendPath(sb, this._strToken);
        // The base is saved before id and the query are added; requestXhr builds message URLs from
        // it.
        this._strXhrBase = sb.toString();

        Common.appendPath(sb, "id");
        // The stream index goes both into the query and into the _streamIndex header.
        sb.append("?i=");
        sb.append(strStreamIndex);

        String strUrl = sb.toString();
        String strContentLength = String.format("%d", 0);

        Uri uri = Uri.parse(strUrl);
        AsyncHttpRequest req = new AsyncHttpRequest(uri, "POST");
        req.setHeader("Accept", "*/*");
        req.setHeader("Accept-Encoding", "gzip, deflate");
        req.setHeader("Accept-Language", "ja,en-US;q=0.8,en;q=0.6");
        req.setHeader("Connection", "keep-alive");
        req.setHeader("Content-Length", strContentLength);
        String strHost = this._options.host + ":" + this._options.port;
        req.setHeader("Host", strHost);
        req.setHeader("_index", strIndex);
        req.setHeader("_streamIndex", strStreamIndex);
        if (null != this._options.domain && 0 < this._options.domain.length()) {
            req.addHeader("Origin", this._options.domain);
        }

        // Set WebSocket URL
        sb.setLength(0);

        // The WebSocket URL reuses the HTTP scheme, with key, identity and token as query
        // parameters.
        sb.append(this._strScheme);
        sb.append("://");
        sb.append(this._options.host);
        sb.append(":");
        sb.append(this._options.port);
        Common.appendPath(sb, this._options.path);
        Common.appendPath(sb, "peerjs");
        sb.append("?");
        sb.append("key=");
        sb.append(this._options.key);
        sb.append("&id=");
        sb.append(this.identity);
        sb.append("&token=");
        sb.append(this._strToken);

        this._strWSUrl = sb.toString();

        // Set XHR callback
        if (null != this._xhrStream) {
            // The old stream request is cancelled without interrupting a running task before the
            // new one is issued.
            this._xhrStream.cancel(false);           // false:実行中のタスクを中断しない
            this._xhrStream = null;
        }

        // The buffer outlives streams; it is created once and emptied only when a parsed message
        // is dispatched.
        if (null == this._sbIncoming) {
            this._sbIncoming = new StringBuilder();
        }

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // Posting an empty task starts the client's server thread when it is not running yet.
        if (false == client.getServer().isRunning()) {
            // サーバースレッドを起動させるため空のタスクを投入
            client.getServer().post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        this._xhrStream = client.execute(req, new HttpConnectCallback() {
                    public void onConnectCompleted(Exception ex, AsyncHttpResponse httpResponse) {
                        // A connect failure is reported as NETWORK and not retried here; the
                        // timeout armed at the end of startXhrStream restarts the stream after
                        // TO_XHR.
                        if (null != ex) {
                            if (null != _options && null != _options.debug && Peer.DebugLevelEnum.NO_LOGS.ordinal() < _options.debug.ordinal()) {
                                Log.d(TAG, "[XHR/id]" + ex);
                            }

                            // エラー通知
                            if (null != _callbackError) {
                                PeerError error = new PeerError();
                                error.type = PeerError.PeerErrorEnum.NETWORK;
                                error.message = ex.getLocalizedMessage();
                                error.exception = ex;
                                _callbackError.onCallback(error);
                            }
                            return;
                        }

                        // A non-200 answer is closed and reported with the response message; the
                        // armed timeout still restarts the stream later.
                        if (200 != httpResponse.code()) {
                            httpResponse.close();
                            if (null != _callbackError) {
                                PeerError error = new PeerError();
                                error.type = PeerError.PeerErrorEnum.NETWORK;
                                error.message = httpResponse.message();
                                _callbackError.onCallback(error);
                            }
                            return;
                        }

                        httpResponse.setDataCallback(new DataCallback() {
                            // With nothing buffered, text before the first { is dropped and a
                            // chunk without { is skipped; with text buffered, the chunk is
                            // appended. A parse failure starts the buffer, a success clears it and
                            // dispatches. E.g. chunks ab{"type": and "OPEN"} join into
                            // {"type":"OPEN"}.
                            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                // Response received, timer clear
                                clearXHRTimeout();

                                // The timer was cleared just above and is re-armed after handling,
                                // so the stream restarts only after TO_XHR without any data.
                                String strValue = bb.readString();
                                String strIncoming = null;
                                if (0 == _sbIncoming.length()) {
                                    int iPos = strValue.indexOf("{");
                                    if (0 > iPos) {
                                        // Not JSON, through
                                        applyXHRTimeout();
                                        return;
                                    }

                                    strIncoming = strValue.substring(iPos, strValue.length());
                                } else {
                                    _sbIncoming.append(strValue);
                                    strIncoming = _sbIncoming.toString();
                                }

                                // JSONパースチェック
                                JSONObject jsonMsg = null;
                                try {
                                    jsonMsg = new JSONObject(strIncoming);
                                } catch (Exception exp) {
                                }

                                if (null == jsonMsg) {
                                    // JSONでない場合にはメッセージを継続受信(蓄積済みの場合は追記しない)
                                    if (0 == _sbIncoming.length()) {
                                        // Only the first part is stored here; later parts were
                                        // already appended before parsing.
                                        _sbIncoming.append(strIncoming);
                                    }
                                } else {
                                    // JSONな為、incoming holderをクリアしメッセージを受け渡す
                                    _sbIncoming.setLength(0);
                                    // Handling message
                                    processingMessage(jsonMsg);
                                }

                                // タイムアウトを設定 タイムアウトまでに受信しない場合には再接続
                                applyXHRTimeout();
                            }
                        });
                    }
                }

        );

        // WebSocket Open
        if (null != handler) {
            // The WebSocket is tried one second after each stream start; openWS returns at once if
            // a socket is already set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openWS();
                }
            }, 1000);
        }

        // XHRストリームのタイムアウト設定
        this.applyXHRTimeout();
    }


    /**
     * Posts one message over HTTP: the URL is the stream base plus the lowercased message type,
     * e.g. type OFFER posts to the base plus /offer, and the body is the JSON text plus CRLF.
     */
    private void requestXhr(final JSONObject json) {
        // JSON形式はIllegalJSONExceptionを想定して確認
        String strContent = null;
        String strType = null;
        // A message without a type field makes getString throw; strType then stays null and the
        // message is dropped below.
        try {
            strContent = json.getString("type");
            if (null != strContent) {
                strType = strContent.toLowerCase();
            }
            strContent = json.toString();
            // The body is the JSON text followed by CRLF, and Content-Length below is its length in
            // bytes, as the StringBody encodes it.
            strContent = strContent + "\r\n";
        } catch (Exception exp) {
            Log.e(TAG, "[XHR][Invalid malform message from server]\n" + json.toString());
        }
        if (null == strType || 0 == strType.length()) {
            return;
        }

        // Send message on XHR
        StringBuilder sb = new StringBuilder(this._strXhrBase);
        Common.appendPath(sb, strType);
        final String strUrl = sb.toString();
        final int iContentLength = strContent.getBytes().length;
        final String strContentLength = String.format("%d", iContentLength);

        // The current _index and _streamIndex go with each message, tying it to the active stream.
        final String strIndex = String.format("%d", _iIndex);
        final String strStreamIndex = String.format("%d", _iStreamIndex);

        Uri uri = Uri.parse(strUrl);
        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        AsyncHttpRequest req = new AsyncHttpRequest(uri, "POST");
        // Default headers first, then the explicit ones below overwrite them.
        AsyncHttpRequest.setDefaultHeaders(req.getHeaders(), uri);
        req.setHeader("Content-Type", "application/json");
        req.setHeader("Content-Length", strContentLength);
        String strHost = this._options.host + ":" + this._options.port;
        req.setHeader("Host", strHost);
        req.setHeader("_index", strIndex);
        req.setHeader("_streamIndex", strStreamIndex);
        if (null != this._options.domain && 0 < this._options.domain.length()) {
            req.setHeader("Origin", this._options.domain);
        }

        StringBody body = new StringBody(strContent);
        req.setBody(body);

        // Posting also re-arms the XHR timer below, which pushes a stream restart back by another
        // TO_XHR.
        client.execute(req, new HttpConnectCallback() {
            public void onConnectCompleted(Exception ex, AsyncHttpResponse httpResponse) {
                if (null != ex) {
                    if (null != httpResponse) {
                        httpResponse.close();
                    }

                    if (null != _options && Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= _options.debug.ordinal()) {
                        Log.d(TAG, "[XHR/Post]" + ex);
                    }

                    // Timeouts are dropped silently; other failures reach the error callback as
                    // NETWORK.
                    if (TimeoutException.class.equals(ex.getClass())) {
                        // タイムアウトの場合
                        return;
                    }

                    // エラー通知
                    if (null != _callbackError) {
                        PeerError error = new PeerError();
                        error.type = PeerError.PeerErrorEnum.NETWORK;
                        error.message = ex.getLocalizedMessage();
                        error.exception = ex;
                        _callbackError.onCallback(error);
                    }
                    return;
                }

                if (null == httpResponse) {
                    if (null != _callbackError) {
                        PeerError error = new PeerError();
                        error.type = PeerError.PeerErrorEnum.NETWORK;
                        error.message = "response is empty.";
                        _callbackError.onCallback(error);
                    }
                    return;
                }

                // A non-200 answer is reported, and the response is closed in either case below.
                if (200 != httpResponse.code()) {
                    if (null != _callbackError) {
                        PeerError error = new PeerError();
                        error.type = PeerError.PeerErrorEnum.NETWORK;
                        error.message = httpResponse.message();
                        _callbackError.onCallback(error);
                    }
                }

                httpResponse.close();
            }
        });

        // XHRストリームのタイムアウト設定
        this.applyXHRTimeout();
    }

    /**
     * Removing before posting keeps one restart pending at most; after destroy _runStartXHR is
     * null and nothing is scheduled.
     */
    private void applyXHRTimeout() {
        if (null == this.handler || null == this._runStartXHR) {
            return;
        }

        this.handler.removeCallbacks(this._runStartXHR);
        this.handler.postDelayed(this._runStartXHR, PeerImpl.TO_XHR);
    }

    /**
     * Cancels the pending restart; called whenever stream data arrives.
     */
    private void clearXHRTimeout() {
        if (null == this.handler || null == this._runStartXHR) {
            return;
        }

        this.handler.removeCallbacks(this._runStartXHR);
    }

    /**
     * Connects the WebSocket at _strWSUrl, which startXhrStream must have built. On success it
     * installs callbacks: string frames go to processingMessage, other data is discarded, and a
     * close while still meant to be connected restarts the XHR stream.
     */
    private void openWS() {
        if (null != this._ws) {
            // WebSocketはオープン済み
            return;
        }

        Uri uri = Uri.parse(this._strWSUrl);
        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= this._options.debug.ordinal()) {
            Log.d(TAG, "[WS]" + uri);
        }

        AsyncHttpRequest req = new AsyncHttpRequest(uri, "GET");
        req.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.76 Safari/537.36");
        // The handshake times out after TO_WS milliseconds.
        req.setTimeout(PeerImpl.TO_WS);
        if (null != _options.domain && 0 < _options.domain.length()) {
            req.addHeader("Origin", _options.domain);
        }

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        client.websocket(req, "http", new AsyncHttpClient.WebSocketConnectCallback() {
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // Failure is reported as SOCKET_ERROR, falling back to the exception's class name
                // when it has no message; the XHR stream keeps carrying signalling.
                if (null != ex) {
                    if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < _options.debug.ordinal()) {
                        Log.d(TAG, "[WS][Exception]" + ex);
                    }

                    if (null != _callbackError) {
                        PeerError error = new PeerError();
                        error.type = PeerError.PeerErrorEnum.SOCKET_ERROR;
                        error.message = ex.getLocalizedMessage();
                        if (null == error.message && null != ex) {
                            Class<?> cls = ex.getClass();
                            if (null != cls) {
                                error.message = cls.getSimpleName();
                            }
                        }
                        error.exception = ex;
                        _callbackError.onCallback(error);
                    }

                    return;
                }

                // A socket that connects after the peer was disconnected or destroyed is not
                // taken: its callbacks would outlive the peer's options.
                if (isDisconnected || isDestroyed) {
                    webSocket.close();
                    return;
                }

                // From here sendWSMessage sends over this socket while it is open, and
                // _runStartXHR does nothing while it stays open.
                _ws = webSocket;

                _ws.setWriteableCallback(new WritableCallback() {
                    @Override
                    public void onWriteable() {
                        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == _options.debug.ordinal()) {
                            Log.d(TAG, "[WS][Writable]");
                        }
                    }
                });

                _ws.setPongCallback(new WebSocket.PongCallback() {
                    @Override
                    public void onPongReceived(String s) {
                        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == _options.debug.ordinal()) {
                            Log.d(TAG, "[WS][PongReceived]" + s);
                        }

                    }
                });

                _ws.setDataCallback(new DataCallback() {
                    public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == _options.debug.ordinal()) {
                            Log.d(TAG, "[WS][DataAvailable]");
                        }

                        // Non-text data is only logged and released.
                        bb.recycle();
                    }
                });

                _ws.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == _options.debug.ordinal()) {
                            Log.d(TAG, "[WS][Closed]");
                        }

                        // The stream is restarted only if the peer is neither disconnected nor
                        // destroyed, the network is connected and reachable, and the runnable
                        // still exists; otherwise the close is just logged.
                        if (
                                false == isDisconnected
                                        && false == isDestroyed
                                        && Reachability.reachability.isConnected
                                        && Reachability.reachability.isReachable
                                        && null != handler && null != _runStartXHR
                                ) {
                            // ネットワークには繋がっているが、切断されている
                            handler.post(_runStartXHR);
                        } else {
                            if (null != ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                _ws.setEndCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == _options.debug.ordinal()) {
                            Log.d(TAG, "[WS][End]");
                        }
                        if (null != ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                _ws.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        // メッセージ受信処理
                        JSONObject jsonMsg = null;
                        try {
                            // Frames that are not JSON are ignored.
                            jsonMsg = new JSONObject(s);
                        } catch (Exception exp) {
                        }

                        if (null != jsonMsg) {
                            // メッセージ処理
                            processingMessage(jsonMsg);
                        }
                    }
                });

                // An open socket counts as the open event: isDisconnected is cleared and the open
                // callback receives the identity, once per session through _bOpened.
                if (_ws.isOpen()) {
                    // WebSocket接続
                    if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= _options.debug.ordinal()) {
                        Log.d(TAG, "[WS]API opened");
                    }

                    // OPEN処理
                    isDisconnected = false;

                    // 二重communicationでも必ず一回しか呼び出さない
                    if (false == _bOpened) {
                        _bOpened = true;
                        if (null != _callbackOpen) {
                            _callbackOpen.onCallback(identity);
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing without a socket. Otherwise it cancels a pending send and a pending stream
     * restart, closes the socket and detaches its callbacks; messages still in _wsMessages stay
     * queued.
     */
    private void closeWS() {
        if (null == this._ws) {
            return;
        }

        if (null != this._runWSSending) {
            this.handler.removeCallbacks(this._runWSSending);
        }
        if (null != this._runStartXHR) {
            this.handler.removeCallbacks(this._runStartXHR);
        }

        // disconnect sets isDisconnected before calling here, so a closed callback that still runs
        // takes the no-restart branch.
        this._ws.close();
        this._ws.setClosedCallback(null);
        this._ws.setDataCallback(null);
        this._ws.setEndCallback(null);
        this._ws.setPongCallback(null);
        this._ws.setWriteableCallback(null);
        this._ws.setStringCallback(null);

        this._ws = null;
    }

    /**
     * Sends the head of the queue, by WebSocket when open or else by requestXhr, removes it
     * afterwards, and reposts itself after TO_WS_SEND_INTERVAL while messages remain, so one
     * message leaves per run.
     */
    private void sendWSMessage() {
        if (null == _wsMessages) {
            return;
        }

        Boolean bContinues = false;
        JSONObject jsonMsg = null;
        synchronized (this._wsMessages) {
            if (0 < this._wsMessages.size()) {
                // The head is read but left in place, so queueWSMessage sees a non-empty queue and
                // does not start a second send chain while this one is sending.
                jsonMsg = this._wsMessages.get(0);
            }
        }

        if (null != jsonMsg) {
            if (null != this._ws && this._ws.isOpen()) {
                // Send message on WebSocket
                String strMsg = jsonMsg.toString();
                if (null != _options && Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= _options.debug.ordinal()) {
                    Log.d(TAG, "[WS/Send]" + jsonMsg);
                }
                this._ws.send(strMsg);
            } else {
                // Send message on XHR
                if (null != _options && Peer.DebugLevelEnum.ALL_LOGS.ordinal() <= _options.debug.ordinal()) {
                    Log.d(TAG, "[XHR/Post]" + jsonMsg);
                }
                requestXhr(jsonMsg);
            }
            synchronized (this._wsMessages) {
                // JSONObject does not override equals, so this removes the very instance that was
                // just sent.
                this._wsMessages.remove(jsonMsg);
            }
        }

        // Continue judgement
        synchronized (this._wsMessages) {
            if (0 < this._wsMessages.size()) {
                bContinues = true;
            }
        }
        // 残りのメッセージがある場合
        if (true == bContinues && null != this._runWSSending) {
            this.handler.removeCallbacks(this._runWSSending);
            this.handler.postDelayed(this._runWSSending, PeerImpl.TO_WS_SEND_INTERVAL);
        }
    }

    /**
     * Appends a message and starts the send chain only when the queue was empty; otherwise the
     * running chain picks it up. E.g. three messages queued at once leave about 50, 100 and 150 ms
     * later.
     */
    void queueWSMessage(final JSONObject jsonMsg) {
        if (null == this._wsMessages) {
            return;
        }

        Boolean bFirstTime = false;
        synchronized (this._wsMessages) {
            if (0 == this._wsMessages.size()) {
                // 最初のメッセージなので、送信処理を開始
                bFirstTime = true;
            }
            this._wsMessages.add(jsonMsg);
        }

        // After destroy _runWSSending is null, so messages are queued but never sent.
        if (true == bFirstTime && null != this._runWSSending) {
            this.handler.removeCallbacks(this._runWSSending);
            this.handler.postDelayed(this._runWSSending, PeerImpl.TO_WS_SEND_INTERVAL);
        }
    }

    /**
     * Dispatches one signalling message by its type, compared ignoring case, using src as the
     * remote peer id and payload.connectionId to find the connection. Session events change flags
     * and fire callbacks, ping queues a PONG, leave and offer manage connections, and any other
     * type with a payload is routed to its connection or stored until that connection is ready.
     */
    void processingMessage(JSONObject jsonMsg) {
        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal() == this._options.debug.ordinal()) {
            Log.d(TAG, "[Recv]" + jsonMsg);
        }

        if (null == jsonMsg) {
            return;
        }

        // Response message processing
        String strType = Common.getStringValue(jsonMsg, "type", "");
        String strPeerId = Common.getStringValue(jsonMsg, "src", "");
        // The payload may be null; then no connection id or payload type is known.
        JSONObject jsonPayload = Common.getJSONObject(jsonMsg, "payload");
        String strConnectionId = null;
        String strPayloadType = "";

        if (null != jsonPayload) {
            strConnectionId = Common.getStringValue(jsonPayload, "connectionId", null);
            strPayloadType = Common.getStringValue(jsonPayload, "type", "");
        }

        // Message handling
        if (0 == strType.compareToIgnoreCase("open")) {
            // Message type:open
            this.isDisconnected = false;

            // 二重communicationでも必ず一回しか呼び出さない
            if (!this._bOpened) {
                this._bOpened = true;
                if (null != this._callbackOpen) {
                    this._callbackOpen.onCallback(this.identity);
                }
            }
        } else if (0 == strType.compareToIgnoreCase("close")) {
            // Message type:close 何もしない
        } else if (0 == strType.compareToIgnoreCase("error")) {
            // エラー
            String strMsg = Common.getStringValue(jsonPayload, "msg", "");
            // The payload's msg text, or empty, becomes the SERVER_ERROR message.
            if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < this._options.debug.ordinal()) {
                Log.e(TAG, strMsg);
            }

            // error event for this peer
            if (null != this._callbackError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.SERVER_ERROR;
                error.message = strMsg;
                this._callbackError.onCallback(error);
            }
        } else if (0 == strType.compareToIgnoreCase("id-taken")) {
            // ID重複
            this.isDisconnected = true;
            // isDisconnected was set above, so the stream is not restarted and connect and call
            // refuse until reconnect.
            String strMsg = String.format("ID `%s` is taken.", this.identity);
            if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < this._options.debug.ordinal()) {
                Log.i(TAG, strMsg);
            }

            // error event for this peer
            if (null != this._callbackError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.INVALID_ID;
                error.message = strMsg;
                this._callbackError.onCallback(error);
            }
        } else if (0 == strType.compareToIgnoreCase("invalid-key")) {
            // 無効キー
            this.isDisconnected = true;
            // error event for this peer
            String strMsg = String.format("API KEY `%s` is invalid.", this._options.key);
            // The key appears in the message, e.g. key k1 gives "API KEY `k1` is invalid.".
            if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < this._options.debug.ordinal()) {
                Log.i(TAG, strMsg);
            }

            if (null != this._callbackError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.INVALID_KEY;
                error.message = strMsg;
                this._callbackError.onCallback(error);
            }
        } else if (0 == strType.compareToIgnoreCase("ping")) {
            // Ping受信時にPongを返送
            JSONObject jsonPong = null;

            try {
                String strPong = "{\"type\":\"PONG\"}";
                jsonPong = new JSONObject(strPong);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != jsonPong) {
                // The PONG reply goes through the normal send queue, by WebSocket or HTTP.
                this.queueWSMessage(jsonPong);
            }
        } else if (0 == strType.compareToIgnoreCase("leave")) {
            // Leave is emitted when the other peer disconnects.  We use it to clean up.
            // 他のPeerが切断する際に通知
            if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < this._options.debug.ordinal()) {
                String strMsg = String.format("Received leave message from %s", strPeerId);
                Log.i(TAG, strMsg);
            }
            // Closes every connection with the leaving peer and removes its entry.
            this.cleanupPeer(strPeerId);
        } else if (0 == strType.compareToIgnoreCase("expire")) {
            // エラーとしPeerの接続失敗
            String strMsg = String.format("Could not connect to peer %s.", strPeerId);
            if (Peer.DebugLevelEnum.NO_LOGS.ordinal() < this._options.debug.ordinal()) {
                Log.i(TAG, strMsg);
            }

            // error event for this peer
            if (null != this._callbackError) {
                // The offer expired unanswered: the remote peer is unavailable.
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.PEER_UNAVAILABLE;
                error.message = strMsg;
                this._callbackError.onCallback(error);
            }
        } else if (0 == strType.compareToIgnoreCase("offer")) {
            // connection type check
            BaseConnection conn = this.getConnection(strPeerId, strConnectionId);
            // An offer for an existing connection is passed to it; an unknown one creates a media
            // or data connection by payload type.
            if (null == conn) {
                if (0 == strPayloadType.compareToIgnoreCase("media")) {
                    // New: offer for media connection
                    MediaConnection media = this.createMediaConnection(strPeerId, jsonPayload);
                    media.isOpen = false;     // Delayed utill accepting by callback, or accept immediately on not set callback

                    // The call callback gets the connection before any PeerConnection exists; the
                    // connection is attached only if isOpen is true once the callback returns.
                    if (null != this._callbackCall) {
                        this._callbackCall.onCallback(media);
                    } else {
                        media.isOpen = true;      // Not set callback, accept immediately
                    }

                    // If isOpen is still false, conn stays null: nothing is registered and the
                    // offer is not handled at this point.
                    if (media.isOpen) {
                        // attach PeerConnection
                        this.attachPeerConnection(media);

                        // Set local mediastream
                        MediaStream ms = media.local;
                        if (null != ms && null != ms.stream) {
                            // The local stream, if set during the callback, is added before the
                            // offer is handled.
                            media.peerConnection.addStream(ms.stream);
                        }

                        // Set for call,answer
                        conn = media;
                    }
                } else if (0 == strPayloadType.compareToIgnoreCase("data")) {
                    // New: offer for data connection
                    DataConnection data = this.createDataConnection(strPeerId, jsonPayload);
                    // Data offers are always accepted; the callback is only informed, before the
                    // PeerConnection exists.
                    if (null != this._callbackConnection) {
                        this._callbackConnection.onCallback(data);
                    }

                    // attach PeerConnection
                    this.attachPeerConnection(data);

                    // Set for call,answer
                    conn = data;
                } else {
                    // Unknown payload types leave conn null, so addConnection below ignores it.
                    String strMsg = String.format("Received malformed connection type:%s", strPayloadType);
                    Log.w(TAG, strMsg);
                }
                this.addConnection(strPeerId, conn);
            }

            if (null != conn) {
                // The offer is handled first and the messages stored earlier for this connection
                // id follow, so messages that arrived before the offer keep their original order
                // behind it.
                conn.handleMessage(jsonMsg);

                // Message queueに蓄積されている場合の処理
                ArrayList<JSONObject> msgs = this.getMessages(strConnectionId);
                for (JSONObject msg : msgs) {
                    conn.handleMessage(msg);
                }
                msgs.clear();
            }
        } else {
            // Every other type needs a payload to be routed.
            if (null == jsonPayload) {
                // You received a malformed message from <srcPeerId> of type <type>
                String strMsg = String.format("You received a malformed message from %s of type %s", strPeerId, strType);
                Log.w(TAG, strMsg);
                return;
            }

            // Find Connection
            BaseConnection conn = this.getConnection(strPeerId, strConnectionId);
            // A connection without a PeerConnection is treated as not ready: its messages are
            // stored under the connection id for replay after the offer.
            if (null != conn && null != conn.peerConnection) {
                // Route the message
                conn.handleMessage(jsonMsg);
            } else if (null != strConnectionId) {
                this.storeMessage(strConnectionId, jsonMsg);
            } else {
                // You received an unrecognized message <message>
                String strMsg = String.format("You received an unrecognized message %s", jsonMsg.toString());
                // Messages with neither a ready connection nor a connection id are logged and
                // dropped.
                Log.w(TAG, strMsg);
            }
        }
    }
}
