/*
 * Stand-in for libjingle's org.webrtc for Android, which is a native engine that cannot run on
 * the JVM. Written from the calls this library makes.
 *
 * Instead of ICE, DTLS and SCTP, two PeerConnections (in one process or in two) talk over one
 * loopback TCP link: the offerer listens and reports its port as a host candidate, the answerer
 * connects to it once its answer is set. The SDP carries the codecs and the local streams; the
 * link carries the data channels and their messages, and its end is how each side hears that the
 * other has closed. Every observer callback comes asynchronously on one signaling thread, and
 * none after dispose().
 */
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    // Frames on the link: kind, channel id, binary flag, length, bytes.
    private static final int FRAME_OPEN = 0;
    private static final int FRAME_ACK = 1;
    private static final int FRAME_MESSAGE = 2;

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Public in this stub so tests can read the ICE servers a connection was built with;
     * libjingle's PeerConnection exposes no such field.
     */
    public final RTCConfiguration configuration;
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile SessionDescription localDescription;
    private volatile int remotePort = -1;
    private volatile boolean linking;
    private volatile boolean closed;
    private volatile boolean disposed;
    private ServerSocket listener;
    private volatile Socket socket;
    private DataOutputStream out;
    private long bytesSent, bytesReceived, messagesSent, messagesReceived;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    private void post(Runnable task) {
        SIGNALING.execute(() -> {
            if (!disposed) {
                task.run();
            }
        });
    }

    /**
     * Both createOffer and createAnswer ignore the constraints and never call onCreateFailure
     * here. libjingle fails createAnswer through onCreateFailure when no remote offer has been
     * set.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp())));
    }

    /**
     * Accepts any description in any signaling state and never calls onSetFailure. libjingle
     * rejects, through onSetFailure, descriptions that do not parse or do not fit the current
     * signaling state.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            boolean offer = SessionDescription.Type.OFFER == sdp.type;
            changeSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (offer) {
                gather();
            } else {
                connectIfReady();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = SessionDescription.Type.OFFER == sdp.type;
            changeSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (MediaStream stream : remoteStreams(sdp.description)) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
        });
    }

    /** Takes "candidate:1 1 tcp <priority> <address> <port> typ host" at any time. */
    public boolean addIceCandidate(IceCandidate candidate) {
        String[] parts = candidate.sdp.split(" ");
        if (8 > parts.length || !"candidate".equals(parts[0].split(":")[0])) {
            return false;
        }
        try {
            remotePort = Integer.parseInt(parts[5]);
        } catch (NumberFormatException e) {
            return false;
        }
        post(this::connectIfReady);
        return true;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // Keeps init.id as given, so the default -1 becomes the channel's id. libjingle picks a
        // stream id when it is -1.
        DataChannel channel = new DataChannel(this, label, init.id, init.protocol);
        channels.add(channel);
        return channel;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /** One report of the link, and of the track when one is asked about. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> {
            Map<String, String> values = new LinkedHashMap<>();
            synchronized (this) {
                values.put("bytesSent", Long.toString(bytesSent));
                values.put("bytesReceived", Long.toString(bytesReceived));
                values.put("messagesSent", Long.toString(messagesSent));
                values.put("messagesReceived", Long.toString(messagesReceived));
            }
            values.put("iceConnectionState", iceConnectionState.toString());
            if (null != track) {
                values.put("trackId", track.id());
                values.put("kind", track instanceof VideoTrack ? "video" : "audio");
            }
            statsObserver.onComplete(new StatsReport[] {
                    new StatsReport("link", "transport", System.currentTimeMillis(), values)});
        });
        return true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (DataChannel channel : channels) {
            channel.close();
        }
        closeQuietly();
        post(() -> {
            changeSignalingState(SignalingState.CLOSED);
            changeIceConnectionState(IceConnectionState.CLOSED);
        });
    }

    /**
     * Only stops further callbacks and closes. libjingle's dispose also frees the native
     * connection and disposes the local streams that were added.
     */
    public void dispose() {
        disposed = true;
        close();
    }

    private void changeSignalingState(SignalingState state) {
        if (state != signalingState) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void changeIceConnectionState(IceConnectionState state) {
        if (state != iceConnectionState) {
            iceConnectionState = state;
            observer.onIceConnectionChange(state);
        }
    }

    /**
     * This SDP has a fixed codec list and no ICE credentials, fingerprint or candidates, unlike
     * the SDP libjingle generates.
     */
    private String sdp() {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\no=- ").append(System.identityHashCode(this)).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\n");
        sb.append("a=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\na=rtpmap:9 G722/8000\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sb.append("a=msid:").append(stream.label).append(" ").append(track.id()).append("\r\n");
            }
        }
        sb.append("m=video 9 UDP/TLS/RTP/SAVPF 100 101 107\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\n");
        sb.append("a=rtpmap:100 VP8/90000\r\na=rtpmap:101 VP9/90000\r\na=rtpmap:107 H264/90000\r\n");
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                sb.append("a=msid:").append(stream.label).append(" ").append(track.id()).append("\r\n");
            }
        }
        sb.append("m=application 9 DTLS/SCTP 5000\r\nc=IN IP4 0.0.0.0\r\na=mid:data\r\n");
        return sb.toString();
    }

    /** The streams an SDP names, each with a track per a=msid line of its audio or video section. */
    private static List<MediaStream> remoteStreams(String sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String media = "";
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                media = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                MediaStream stream = streams.computeIfAbsent(parts[0], MediaStream::new);
                if ("video".equals(media)) {
                    stream.addTrack(new VideoTrack(parts[1]));
                } else {
                    stream.addTrack(new AudioTrack(parts[1]));
                }
            }
        }
        return new ArrayList<>(streams.values());
    }

    private void gather() {
        if (null != listener || closed) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            changeIceConnectionState(IceConnectionState.FAILED);
            return;
        }
        observer.onIceCandidate(new IceCandidate("data", 2,
                "candidate:1 1 tcp 2122260223 127.0.0.1 " + listener.getLocalPort() + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        ServerSocket server = listener;
        startThread(() -> {
            try {
                Socket accepted = server.accept();
                server.close();
                link(accepted, true);
            } catch (IOException e) {
                // closed before the remote connected
            }
        });
    }

    private void connectIfReady() {
        SessionDescription local = localDescription;
        if (linking || closed || 0 >= remotePort || null == local || SessionDescription.Type.OFFER == local.type) {
            return;
        }
        linking = true;
        int port = remotePort;
        startThread(() -> {
            try {
                link(new Socket(InetAddress.getLoopbackAddress(), port), false);
            } catch (IOException e) {
                post(() -> changeIceConnectionState(IceConnectionState.FAILED));
            }
        });
    }

    private static void startThread(Runnable task) {
        Thread thread = new Thread(task, "webrtc-link");
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs on the link's own thread: reports the connection, then reads frames until the link ends. */
    private void link(Socket linked, boolean offerer) throws IOException {
        synchronized (this) {
            socket = linked;
            out = new DataOutputStream(new BufferedOutputStream(linked.getOutputStream()));
        }
        if (closed) {
            closeQuietly();
            return;
        }
        post(() -> {
            changeIceConnectionState(IceConnectionState.CHECKING);
            changeIceConnectionState(IceConnectionState.CONNECTED);
            if (offerer) {
                for (DataChannel channel : channels) {
                    writeFrame(FRAME_OPEN, channel.id, false,
                            (channel.label + "\n" + channel.protocol).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(linked.getInputStream()))) {
            while (true) {
                int kind = in.readByte();
                int id = in.readInt();
                boolean binary = in.readBoolean();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                post(() -> receive(kind, id, binary, payload));
            }
        } catch (IOException e) {
            // the link has ended
        }
        post(() -> {
            if (closed) {
                return;
            }
            for (DataChannel channel : channels) {
                channel.changeState(DataChannel.State.CLOSED);
            }
            changeIceConnectionState(IceConnectionState.DISCONNECTED);
        });
    }

    private void receive(int kind, int id, boolean binary, byte[] payload) {
        if (FRAME_OPEN == kind) {
            String[] names = new String(payload, StandardCharsets.UTF_8).split("\n", 2);
            DataChannel channel = new DataChannel(this, names[0], id, names[1]);
            channels.add(channel);
            observer.onDataChannel(channel);
            writeFrame(FRAME_ACK, id, false, new byte[0]);
            channel.changeState(DataChannel.State.OPEN);
        } else {
            for (DataChannel channel : channels) {
                if (channel.id != id) {
                    continue;
                }
                if (FRAME_ACK == kind) {
                    channel.changeState(DataChannel.State.OPEN);
                } else if (FRAME_MESSAGE == kind) {
                    synchronized (this) {
                        bytesReceived += payload.length;
                        messagesReceived++;
                    }
                    channel.receive(new DataChannel.Buffer(ByteBuffer.wrap(payload), binary));
                }
            }
        }
    }

    boolean send(DataChannel channel, DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        if (!writeFrame(FRAME_MESSAGE, channel.id, buffer.binary, bytes)) {
            return false;
        }
        synchronized (this) {
            bytesSent += bytes.length;
            messagesSent++;
        }
        return true;
    }

    private synchronized boolean writeFrame(int kind, int id, boolean binary, byte[] payload) {
        if (null == out || closed) {
            return false;
        }
        try {
            out.writeByte(kind);
            out.writeInt(id);
            out.writeBoolean(binary);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void closeQuietly() {
        try {
            if (null != listener) {
                listener.close();
            }
            if (null != socket) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
