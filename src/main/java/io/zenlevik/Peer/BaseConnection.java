/*
 * Drives the signaling for one WebRTC peer connection. It reacts to PeerConnection, SDP and stats
 * callbacks, and it exchanges offer, answer and candidate messages with the remote peer through
 * the provider's websocket queue. Incoming messages enter through handleMessage, which applies
 * remote descriptions and ICE candidates. For media connections, both local and remote SDP are
 * rewritten by preferCodec before use. A remote offer leads onSetSuccess to create an answer,
 * which onCreateSuccess sends at once. A local offer is held in _jsonOffer until ICE gathering
 * completes or a delayed send fires. close() releases the native connection and asks the provider
 * to drop it.
 */
package io.zenlevik.Peer;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.zenlevik.Peer.Peer.DebugLevelEnum;
import io.zenlevik.Peer.Peer.PeerTypeEnum;
import io.zenlevik.Peer.PeerError.PeerErrorEnum;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Implements all three observer interfaces itself, so the same object is passed as the observer to
 * setRemoteDescription, setLocalDescription and createAnswer, and all its callbacks share the
 * fields below.
 */
class BaseConnection implements PeerConnection.Observer, SdpObserver, StatsObserver
{
    private static final String TAG = BaseConnection.class.getSimpleName();

    /**
     * Values compared case-insensitively against the type field; only TYPE_MEDIA triggers codec
     * reordering of the SDP.
     */
    public static final String TYPE_DATA    = "data";
    public static final String TYPE_MEDIA   = "media";

    /**
     * Wire names for the SerializationEnum values, mapped both ways by getSerialization and
     * getSerializationEnum and sent in the offer/answer payload.
     */
    public static final String SERIALIZATION_BINARY         = "binary";
    public static final String SERIALIZATION_BINARY_UTF8    = "binary-utf8";
    public static final String SERIALIZATION_JSON           = "json";
    public static final String SERIALIZATION_NONE           = "none";

    private static final String VIDEO_CODEC_VP8             = "VP8";
    private static final String VIDEO_CODEC_VP9             = "VP9";
    private static final String VIDEO_CODEC_H264            = "H264";
    private static final String AUDIO_CODEC_OPUS            = "opus";
    private static final String AUDIO_CODEC_ISAC            = "ISAC";
    /**
     * fmtp parameter names appended by setStartBitrate: the video start bitrate is written in
     * kbps, the audio max average bitrate in bps (kbps × 1000).
     */
    private static final String VIDEO_CODEC_PARAM_START_BITRATE     = "x-google-start-bitrate";
    private static final String AUDIO_CODEC_PARAM_BITRATE           = "maxaveragebitrate";

    public enum SerializationEnum {
        BINARY,
        BINARY_UTF8,
        JSON,
        NONE
    }

    /**
     * Set true once a remote offer or answer has been handled in handleMessage, even when no
     * peerConnection was there to apply it.
     */
    public Boolean      isOpen          = false;
    /**
     * Remote peer id, sent as the dst of every outgoing signaling message.
     */
    public String       peer            = null;
    public String       type            = null;
    public String       label           = null;
    /**
     * Native connection. close() disposes it and sets it null; onIceGatheringChange,
     * onCreateSuccess and onSetSuccess use it directly, so they expect it to be non-null.
     */
    public PeerConnection peerConnection = null;
    public String       connectionId    = null;
    public Boolean      reliable        = false;
    public SerializationEnum  serialization = null;
    public String       metadata        = null;
    /**
     * Owner that queues websocket messages and supplies media constraints and the Handler used for
     * delayed sends; close() clears it after asking it to clean up this connection.
     */
    public Peer         provider        = null;
    /**
     * Browser string taken from the remote offer/answer payload; empty when the field is absent.
     */
    public String       browser         = null;
    /**
     * Log threshold: a message is written when this level's ordinal is at least the ordinal of the
     * level it requires, so higher ordinals log more.
     */
    public DebugLevelEnum   debugLevel;
    /**
     * Only ZENLEVIK gets the 500 ms delayed offer send in onSetSuccess.
     */
    public PeerTypeEnum serverType = PeerTypeEnum.ZENLEVIK;
    public Boolean      useZenleVikTURN   = false;

    protected OnCallback _listenerClose;
    protected OnCallback _listenerError;
    /**
     * Receives the comma-joined stats string from onComplete; on() does not set this listener.
     */
    protected OnCallback _listenerGetStat;

    /**
     * Local offer message waiting to be sent. Whichever runs first, the gathering-complete path or
     * the delayed task, sends it and sets it null under this object's monitor.
     */
    private JSONObject _jsonOffer;

    protected enum BaseEventEnum {
        ERROR,
        CLOSE
    }

    public BaseConnection()
    {
    }

    /**
     * After the first call, repeated calls do nothing, because each resource is set to null once
     * it is released.
     */
    protected void close()
    {
        if( null != peerConnection )
        {
            // close() ends the connection before dispose() frees the native object; nulling the
            // reference afterwards makes later calls skip this block.
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }

        if( null != provider )
        {
            // The provider gets peer and connectionId to identify this connection. Nulling
            // provider afterwards makes the delayed offer task and onIceCandidate skip sending.
            provider.cleanupPeerConnection(peer, connectionId);
            provider = null;
        }
    }

    /**
     * Keeps one listener per event, so a new call replaces the previous one; events other than
     * CLOSE and ERROR are ignored.
     */
    protected void on(BaseEventEnum event, OnCallback listener)
    {
        if( BaseEventEnum.CLOSE == event )
        {
            _listenerClose = listener;
        }
        else if( BaseEventEnum.ERROR == event )
        {
            _listenerError = listener;
        }
    }

    /**
     * Handles messages whose type is offer, answer or candidate, compared case-insensitively; any
     * other type is ignored. Missing JSON fields fall back to the defaults given to Common (empty
     * string or 0).
     */
    protected void handleMessage(JSONObject jsonMsg)
    {
        String strType = Common.getStringValue(jsonMsg, "type", "");
        if( 0 == strType.compareToIgnoreCase("offer") ||
                0 == strType.compareToIgnoreCase("answer") )
        {
            JSONObject jsonPayload = Common.getJSONObject(jsonMsg, "payload");
            JSONObject jsonSDP = Common.getJSONObject(jsonPayload, "sdp");

            browser = Common.getStringValue(jsonPayload, "browser", "");
            String strSDPType = Common.getStringValue(jsonSDP, "type", "");
            String strSDP = Common.getStringValue(jsonSDP, "sdp", "");

            // this.type is needed here because a local variable named type is declared below; the
            // field must be non-null.
            if( 0 == this.type.compareToIgnoreCase(TYPE_MEDIA))
            {
                //optimize audio codec.
                strSDP = preferCodec(strSDP, AUDIO_CODEC_ISAC, true);
                //optimize video codec
                strSDP = preferCodec(strSDP, VIDEO_CODEC_VP9, false);
                // Each preferCodec call moves its codec to the front, so the last call wins. With
                // m=video 9 UDP/TLS/RTP/SAVPF 96 98 100, VP9 as 98 and H264 as 100, the list goes
                // 96 98 100 → 98 96 100 → 100 98 96, leaving H264 first and VP9 second.
                strSDP = preferCodec(strSDP, VIDEO_CODEC_H264, false);
            }

            // Any sdp.type other than offer, including an empty one, is applied as an answer.
            SessionDescription.Type type = SessionDescription.Type.ANSWER;
            if (0 == strSDPType.compareToIgnoreCase("offer")) {
                type = SessionDescription.Type.OFFER;
            }

            SessionDescription desc =
                    new SessionDescription(type, strSDP);

            if( null != peerConnection && null != desc) {
                // Completion comes back to onSetSuccess or onSetFailure on this same object.
                peerConnection.setRemoteDescription(this, desc);
            }

            isOpen = true;
        }
        else if( 0 == strType.compareToIgnoreCase("candidate") )
        {
            if( null == peerConnection )
            {
                return;
            }

            // Once ICE has reached COMPLETED, further remote candidates are dropped without being
            // added.
            PeerConnection.IceConnectionState state = peerConnection.iceConnectionState();
            if( PeerConnection.IceConnectionState.COMPLETED == state )
            {
                return;
            }

            JSONObject jsonPayload = Common.getJSONObject(jsonMsg, "payload");
            JSONObject jsonCandidate = Common.getJSONObject(jsonPayload, "candidate");

            String strMid = Common.getStringValue(jsonCandidate, "sdpMid", "");
            // A missing sdpMLineIndex defaults to 0, the first media section.
            Integer iLineIndex = Common.getIntegerValue(jsonCandidate, "sdpMLineIndex", 0);
            String strCandidate = Common.getStringValue(jsonCandidate, "candidate", "");

            IceCandidate ice = new IceCandidate(strMid, iLineIndex, strCandidate);
            if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() )
            {
                Log.d("ZenleVik-Peer", "[AddICECandidate]" + ice);
            }
            // A false result is only logged; the candidate is not retried or reported to the error
            // listener.
            boolean bResult = peerConnection.addIceCandidate(ice);
            if( false == bResult )
            {
                if( DebugLevelEnum.ONLY_ERROR.ordinal() <= debugLevel.ordinal() )
                {
                    Log.e("ZenleVik-Peer", "Add ICE Candidate is failure.");
                }
            }
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("peer:");
        sb.append(peer);
        sb.append(" connectionId:");
        sb.append(connectionId);
        sb.append(" type:");
        sb.append(type);
        sb.append(" serialization:");
        sb.append(serialization);
        sb.append(" reliable:");
        sb.append(reliable);
        sb.append(" label:");
        sb.append(label);
        sb.append(" metadata:");
        sb.append(metadata);
        sb.append(" browser:");
        sb.append(browser);
        return sb.toString();
    }

    /**
     * A null or unmatched enum value maps to binary.
     */
    public static String getSerialization(SerializationEnum type)
    {
        if( SerializationEnum.BINARY == type ) {
            return SERIALIZATION_BINARY;
        }
        else if( SerializationEnum.BINARY_UTF8 == type ) {
            return SERIALIZATION_BINARY_UTF8;
        }
        else if( SerializationEnum.JSON == type ) {
            return SERIALIZATION_JSON;
        }
        else if( SerializationEnum.NONE == type ) {
            return SERIALIZATION_NONE;
        }
        return SERIALIZATION_BINARY;
    }

    /**
     * Matching is case-insensitive, and any unrecognized string yields BINARY. type must be
     * non-null, because compareToIgnoreCase is called on it.
     */
    public static SerializationEnum getSerializationEnum(String type)
    {
        SerializationEnum enumType = SerializationEnum.BINARY;
        if( 0 == type.compareToIgnoreCase(SERIALIZATION_BINARY) ) {
            enumType = SerializationEnum.BINARY;
        }
        else if( 0 == type.compareToIgnoreCase(SERIALIZATION_BINARY_UTF8) ) {
            enumType = SerializationEnum.BINARY_UTF8;
        }
        else if( 0 == type.compareToIgnoreCase(SERIALIZATION_JSON) ) {
            enumType = SerializationEnum.JSON;
        }
        else if( 0 == type.compareToIgnoreCase(SERIALIZATION_NONE) ) {
            enumType = SerializationEnum.NONE;
        }
        return enumType;
    }

    /**
     * Sets the start bitrate for a video codec or the max average bitrate for an audio codec.
     *
     * @param codec codec name.(VIDEO_CODEC_* or AUDIO_CODEC_*)
     * @param isVideoCodec true is this function sets bitrate for video codec.
     * @param sdpDescription the SDP.
     * @param bitrateKbps bitrate value.
     * @return The new SDP string.
     */
    private String setStartBitrate(String codec, boolean isVideoCodec,
                                   String sdpDescription, int bitrateKbps)
    {
        // Lines are split on CRLF, and the rebuilt result ends every line with CRLF.
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        // For codec VP9 this matches a line such as a=rtpmap:98 VP9/90000 and captures 98; only
        // the first matching line is used.
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        // With no rtpmap for the codec, the SDP is returned unchanged.
        if (codecRtpMap == null) {
            if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                Log.w("ZenleVik-Peer", "No rtpmap for " + codec + " codec");
            }
            return sdpDescription;
        }

        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "Found " + codec + " rtpmap " + codecRtpMap
                    + " at " + lines[rtpmapLineIndex]);
        }

        // Check if a=ftmp:<payload type> lines exist for this codec.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        // Matches an existing fmtp line for that payload type whose first parameter has the form
        // key=digits, such as a=fmtp:111 minptime=10; only the first such line is extended.
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                    Log.d("ZenleVik-Peer", "Found " + codec + " " + lines[i]);
                }
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    // Example: audio with bitrateKbps 32 appends "; maxaveragebitrate=32000",
                    // while video with 1000 appends "; x-google-start-bitrate=1000".
                    lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                    Log.d("ZenleVik-Peer", "Update remote SDP line: " + lines[i]);
                }
                sdpFormatUpdated = true;
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        // Rebuilds the SDP. If no fmtp line was extended, a new fmtp line is inserted directly
        // after the codec's rtpmap line.
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exists for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                    Log.d("ZenleVik-Peer", "Add remote SDP line: " + bitrateSet);
                }
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    /** Returns the SDP with the provided codec moved to the front
     * of its media description line. */
    private String preferCodec(String sdpDescription, String codec, boolean isAudio)
    {
        // Scans until both an m= line of the wanted media kind and a codec rtpmap have been seen.
        // Until then, a later match of either kind overwrites an earlier one, so the rtpmap may
        // come from any section passed before the scan stops.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        for (int i = 0; i < lines.length && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }

        // Without a matching m= line or codec rtpmap, the input string is returned as it was,
        // original line endings included.
        if (mLineIndex == -1) {
            if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                Log.w("ZenleVik-Peer", "No " + mediaDescription + " line, so can't prefer " + codec);
            }
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                Log.w("ZenleVik-Peer", "No rtpmap for " + codec);
            }
            return sdpDescription;
        }

        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "Found " + codec + " rtpmap " + codecRtpMap +
                    ", prefer at " + lines[mLineIndex]);
        }
        String[] origMLineParts = lines[mLineIndex].split(" ");
        // The m= line needs at least one payload type after media, port and proto; shorter lines
        // are only logged and left as they are.
        if (origMLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origMLineParts[origPartIndex++]).append(" ");
            newMLine.append(origMLineParts[origPartIndex++]).append(" ");
            newMLine.append(origMLineParts[origPartIndex++]).append(" ");
            // The codec's payload type goes first and its other occurrences are skipped, so it
            // appears once. For example, m=audio 9 RTP/SAVPF 111 103 with ISAC as 103 becomes
            // m=audio 9 RTP/SAVPF 103 111.
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origMLineParts.length; origPartIndex++) {
                if (!origMLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origMLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                Log.d("ZenleVik-Peer", "Change media description: " + lines[mLineIndex]);
            }
        } else {
            if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
                Log.e("ZenleVik-Peer", "Wrong SDP media description format: " + lines[mLineIndex]);
            }
        }

        // Rejoins all lines with CRLF, so the rewritten SDP always ends in CRLF.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }

        return newSdpDescription.toString();
    }

    /**
     * Only CLOSED has an effect, which is to run close(); all other signaling states are just
     * logged.
     */
    public void onSignalingChange(PeerConnection.SignalingState signalingState)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onSignalingChange(" + signalingState + ")");
        }

        if( PeerConnection.SignalingState.STABLE == signalingState )
        {
            //NOP
        }
        else if( PeerConnection.SignalingState.HAVE_LOCAL_OFFER == signalingState )
        {
            //NOP
        }
        else if( PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER == signalingState )
        {
            //NOP
        }
        else if( PeerConnection.SignalingState.HAVE_REMOTE_OFFER == signalingState )
        {
            //NOP
        }
        else if( PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER == signalingState )
        {
            //NOP
        }
        else if( PeerConnection.SignalingState.CLOSED == signalingState )
        {
            close();
        }
    }

    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onIceConnectionChange(" + iceConnectionState + ")");
        }

        if( PeerConnection.IceConnectionState.NEW == iceConnectionState )
        {
            //NOP
        }
        else if( PeerConnection.IceConnectionState.CHECKING == iceConnectionState )
        {
            //NOP
        }
        else if( PeerConnection.IceConnectionState.CONNECTED == iceConnectionState )
        {
            //NOP
        }
        else if( PeerConnection.IceConnectionState.COMPLETED == iceConnectionState )
        {
            //NOP
        }
        else if( PeerConnection.IceConnectionState.FAILED == iceConnectionState )
        {
            // On FAILED, the error listener, if any, receives a NETWORK PeerError before the
            // native connection is closed. Unlike close(), this step neither disposes the
            // connection nor notifies the provider.
            if( null != _listenerError )
            {
                PeerError error = new PeerError();
                error.type = PeerErrorEnum.NETWORK;
                error.message = "Ice connection state is FAILED.";
                _listenerError.onCallback(error);
            }
            if(null != peerConnection)
            {
                peerConnection.close();
            }
        }
        else if( PeerConnection.IceConnectionState.DISCONNECTED == iceConnectionState )
        {
            // DISCONNECTED gets the same full teardown as CLOSED instead of waiting for ICE to
            // recover.
            close();
        }
        else if( PeerConnection.IceConnectionState.CLOSED == iceConnectionState )
        {
            close();
        }
    }

    public void onIceConnectionReceivingChange(boolean receiving)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onIceConnectionReceivingChange(" + receiving + ")");
        }
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onIceGatheringChange(" + iceGatheringState + ")");
        }

        if( PeerConnection.IceGatheringState.NEW == iceGatheringState )
        {
            //NOP
        }
        else if( PeerConnection.IceGatheringState.GATHERING == iceGatheringState )
        {
            //NOP
        }
        else if( PeerConnection.IceGatheringState.COMPLETE == iceGatheringState )
        {
            // Once gathering completes while a local offer is pending, the held offer is sent.
            // Taking _jsonOffer under the lock makes sure it is sent only once, whether this path
            // runs first or the delayed send in onSetSuccess does.
            PeerConnection.SignalingState state = peerConnection.signalingState();
            if( PeerConnection.SignalingState.HAVE_LOCAL_OFFER == state )
            {
                synchronized (this) {
                    if(null != _jsonOffer) {
                        provider.queueWSMessage(_jsonOffer);
                        _jsonOffer = null;
                    }
                }
            }
        }
    }

    /**
     * Forwards each local candidate to the remote peer as a CANDIDATE message that carries this
     * connection's type and connectionId.
     */
    public void onIceCandidate(IceCandidate iceCandidate)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onIceCandidate()");
        }

        JSONObject jsonMessage = new JSONObject();
        try
        {
            JSONObject jsonCandidate = new JSONObject();
            jsonCandidate.put("candidate", iceCandidate.sdp);
            jsonCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            jsonCandidate.put("sdpMid", iceCandidate.sdpMid);

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("candidate", jsonCandidate);
            jsonPayload.put("type", type);
            jsonPayload.put("connectionId", connectionId);

            jsonMessage.put("type",     "CANDIDATE");
            jsonMessage.put("payload",  jsonPayload);
            jsonMessage.put("dst",      peer);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // If building the JSON throws before the top-level fields are put, jsonMessage stays empty
        // and nothing is queued. A null provider, as after close(), also drops the candidate.
        if (0 < jsonMessage.length() && null != provider)
        {
            provider.queueWSMessage(jsonMessage);
        }
    }

    public void onAddStream(MediaStream mediaStream)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onAddStream(" + mediaStream + ")");
        }
    }

    public void onRemoveStream(MediaStream mediaStream)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onRemoveStream(" + mediaStream + ")");
        }
    }

    public void onDataChannel(DataChannel dataChannel)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onDataChannel()");
        }
    }

    public void onRenegotiationNeeded()
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onRenegotiationNeeded()");
        }
    }

    /**
     * Receives the locally created offer or answer. It is rewritten for media connections in the
     * same way as in handleMessage, and the rewritten SDP is both applied and signaled, so both
     * sides see the same codec order.
     */
    public void onCreateSuccess(SessionDescription sessionDescription)
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onCreateSuccess()");
        }

        String strSDP = sessionDescription.description;

        if( 0 == type.compareToIgnoreCase(TYPE_MEDIA))
        {
            //optimize audio codec.
            strSDP = preferCodec(strSDP, AUDIO_CODEC_ISAC, true);
            //optimize video codec
            strSDP = preferCodec(strSDP, VIDEO_CODEC_VP9, false);
            strSDP = preferCodec(strSDP, VIDEO_CODEC_H264, false);
        }

        SessionDescription sdLocal =
                new SessionDescription(sessionDescription.type, strSDP);

        // Completion arrives in onSetSuccess, which may schedule the held offer.
        peerConnection.setLocalDescription(this, sdLocal);

        String strType = "";
        if( SessionDescription.Type.OFFER == sessionDescription.type )
        {
            strType = "offer";
        }
        else if( SessionDescription.Type.PRANSWER == sessionDescription.type )
        {
            strType = "pranswer";
        }
        else if( SessionDescription.Type.ANSWER == sessionDescription.type )
        {
            strType = "answer";
        }

        String strSerialization = getSerialization(serialization);

        JSONObject jsonMessage = new JSONObject();
        try {
            JSONObject jsonSDP = new JSONObject();
            jsonSDP.put("sdp", strSDP);
            jsonSDP.put("type", strType);

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("sdp", jsonSDP);
            jsonPayload.put("type", type);
            jsonPayload.put("label", label);
            jsonPayload.put("connectionId", connectionId);
            // reliable is sent as the string "true" or "false", not as a JSON boolean.
            jsonPayload.put("reliable", reliable.toString());
            jsonPayload.put("serialization", strSerialization);
            jsonPayload.put("metadata", metadata);
            jsonPayload.put("browser", "Supported");

            // The top-level type is upper case (OFFER, PRANSWER, ANSWER), while sdp.type stays
            // lower case.
            jsonMessage.put("type", strType.toUpperCase());
            jsonMessage.put("payload", jsonPayload);
            jsonMessage.put("dst", peer);
        }
        catch (Exception e)
        {
            Log.e("ZenleVik-Peer", e.getLocalizedMessage());
        }

        if (0 < jsonMessage.length())
        {
            // Answers are queued at once. Offers are only stored in _jsonOffer, to be sent later
            // by onIceGatheringChange or by the delayed task in onSetSuccess.
            if( SessionDescription.Type.PRANSWER == sessionDescription.type ||
                    SessionDescription.Type.ANSWER == sessionDescription.type )
            {
                provider.queueWSMessage(jsonMessage);
            }
            else
            {
                _jsonOffer = jsonMessage;
            }
        }
    }

    /**
     * Called after either setLocalDescription or setRemoteDescription succeeds; the signaling
     * state shows which step just completed.
     */
    public void onSetSuccess()
    {
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.d("ZenleVik-Peer", "onSetSuccess()");
        }

        PeerConnection.SignalingState state = peerConnection.signalingState();
        // A remote offer has just been applied, so an answer is created with constraints filled in
        // by the provider; the answer comes back through onCreateSuccess.
        if( PeerConnection.SignalingState.HAVE_REMOTE_OFFER == state )
        {
            MediaConstraints mc = new MediaConstraints();
            provider.setMediaConstraints(mc, true, true);
            peerConnection.createAnswer(this, mc);
        }
        else
        {
            // For other server types, only gathering completion sends the held offer.
            if( Peer.PeerTypeEnum.ZENLEVIK == serverType )
            {
                if(null != _jsonOffer)
                {
                    // For the ZENLEVIK server type, the held offer is sent after 500 ms even if
                    // gathering has not completed. The check inside run() avoids a duplicate send
                    // if gathering completion already sent it, and a send once close() has taken
                    // the provider.
                    provider.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (BaseConnection.this) {
                                if (null != _jsonOffer && null != provider) {
                                    provider.queueWSMessage(_jsonOffer);
                                    _jsonOffer = null;
                                }
                            }
                        }
                    }, 500);
                }
            }
        }
    }

    public void onCreateFailure(String error)
    {
        // Failures are logged at any level above NO_LOGS and are not passed to the error listener.
        if( DebugLevelEnum.NO_LOGS.ordinal() < debugLevel.ordinal() ) {
            Log.e("ZenleVik-Peer", error);
        }
    }

    public void onSetFailure(String error)
    {
        if( DebugLevelEnum.NO_LOGS.ordinal() < debugLevel.ordinal() ) {
            Log.e("ZenleVik-Peer", error);
        }
    }

    /**
     * Joins every report's text with commas (two reports r1 and r2 give "r1,r2") and passes the
     * string to _listenerGetStat; an empty array yields an empty string.
     */
    public void onComplete(StatsReport[] statsReports)
    {
        StringBuilder sb = new StringBuilder();
        for( StatsReport report : statsReports )
        {
            if( 0 < sb.length()){
                sb.append(",");
            }
            sb.append(report.toString());
        }
        String strResult = sb.toString();
        if( DebugLevelEnum.ALL_LOGS.ordinal() <= debugLevel.ordinal() ) {
            Log.i("ZenleVik-Peer", strResult);
        }

        if( null != _listenerGetStat )
        {
            _listenerGetStat.onCallback(strResult);
        }
    }
}
