/*
 * A command-line peer that logs each event it sees as one line of text, so another process can
 * follow it by reading its output. The constructor builds the peer from the arguments and
 * registers every handler. A later OPEN event then starts one of two modes. As caller, talk()
 * chains the steps from event to event: connect, send the text, call on the echo, close on the
 * remote stream, destroy on close. As listener, the handlers registered for CONNECTION and CALL
 * echo data and answer calls. finished is shared with whoever runs the looper.
 */
package io.zenlevik.example;

import android.content.Context;

import java.io.PrintStream;
import java.util.Arrays;

import io.zenlevik.Peer.CallOption;
import io.zenlevik.Peer.DataConnection;
import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerError;
import io.zenlevik.Peer.PeerOption;
import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;
import io.zenlevik.Peer.Browser.Navigator;

/**
 * An app that uses the library. Arguments: TYPE HOST PORT KEY [ID [REMOTE TEXT]].
 * It opens a peer and prints its id. Given a remote id and a text, it connects, sends the text,
 * prints what comes back, calls the remote with its local stream, prints the remote stream's
 * tracks and ends. Given none, it waits: it sends each connection's data back and answers each
 * call with its local stream.
 */
public class PeerExample {
    /**
     * Each event line goes here, and every line is flushed at once.
     */
    private final PrintStream out;
    private final Peer peer;
    /**
     * Id to connect to. It is null in listening mode.
     */
    private final String remote;
    private final String text;
    /**
     * Volatile because a library callback writes it, while the thread that runs the main loop
     * reads it.
     */
    public volatile boolean finished = false;

    public PeerExample(Context context, String[] args, PrintStream out) {
        this.out = out;
        PeerOption options = new PeerOption();
        options.type = Peer.PeerTypeEnum.valueOf(args[0]);
        options.host = args[1];
        options.port = Integer.parseInt(args[2]);
        options.key = args[3];
        // Connections to the signaling server never use the secure option.
        options.secure = false;
        // remote and text are taken only when there are seven or more arguments, so a sixth
        // argument given without a seventh leaves the app listening.
        remote = 7 <= args.length ? args[5] : null;
        text = 7 <= args.length ? args[6] : null;

        // With a fifth argument the peer asks for that id; without one, the id comes from the
        // library and is only known when OPEN prints it.
        peer = 5 <= args.length ? new Peer(context, args[4], options) : new Peer(context, options);
        // Navigator is tied to this peer before any getUserMedia call in the handlers below.
        Navigator.initialize(peer);
        peer.on(Peer.PeerEventEnum.OPEN, id -> {
            print("open " + id);
            if (null != remote) {
                talk();
            }
        });
        // Errors are printed and nothing else, so the app keeps running after them.
        peer.on(Peer.PeerEventEnum.ERROR, error -> print("error " + ((PeerError) error).type + " " + ((PeerError) error).message));
        peer.on(Peer.PeerEventEnum.CLOSE, nothing -> finished = true);
        peer.on(Peer.PeerEventEnum.CONNECTION, object -> {
            DataConnection connection = (DataConnection) object;
            print("connection " + connection.peer + " " + connection.serialization + " " + connection.metadata);
            connection.on(DataConnection.DataEventEnum.DATA, data -> {
                print("data " + show(data));
                // In listening mode each message goes back unchanged, which is the echo the tests
                // rely on.
                connection.send(data);
            });
            connection.on(DataConnection.DataEventEnum.CLOSE, nothing -> print("close " + connection.peer));
        });
        peer.on(Peer.PeerEventEnum.CALL, object -> {
            MediaConnection call = (MediaConnection) object;
            print("call " + call.peer + " " + call.metadata);
            call.on(MediaConnection.MediaEventEnum.STREAM, stream -> printTracks((MediaStream) stream));
            call.on(MediaConnection.MediaEventEnum.REMOVE_STREAM, stream -> print("remove stream"));
            call.on(MediaConnection.MediaEventEnum.CLOSE, nothing -> print("call closed"));
            // Every incoming call is answered with a local stream made from the default
            // constraints.
            call.answer(Navigator.getUserMedia(new MediaConstraints()));
        });
    }

    /**
     * The text is sent only after the connection opens. Each message that comes back starts a call
     * whose metadata is that text, so the remote prints it in its "call" line.
     */
    private void talk() {
        DataConnection connection = peer.connect(remote);
        connection.on(DataConnection.DataEventEnum.OPEN, nothing -> connection.send(text));
        connection.on(DataConnection.DataEventEnum.DATA, data -> {
            print("data " + show(data));
            CallOption option = new CallOption();
            option.metadata = text;
            MediaConnection call = peer.call(remote, Navigator.getUserMedia(new MediaConstraints()), option);
            call.on(MediaConnection.MediaEventEnum.REMOVE_STREAM, stream -> print("remove stream"));
            call.on(MediaConnection.MediaEventEnum.STREAM, stream -> {
                printTracks((MediaStream) stream);
                // The call ends as soon as the remote stream arrives.
                call.close();
            });
            call.on(MediaConnection.MediaEventEnum.CLOSE, nothing -> {
                print("call closed");
                // Destroying the peer is the last step; finished is set only when the peer's CLOSE
                // event follows.
                peer.destroy();
            });
        });
    }

    /**
     * Prints the track counts, for example "stream video 1 audio 1".
     */
    private void printTracks(MediaStream stream) {
        print("stream video " + stream.getVideoTracks() + " audio " + stream.getAudioTracks());
    }

    private static String show(Object data) {
        // A byte array is printed as its values, so {1, 2, 3} gives "[1, 2, 3]". Anything else
        // goes through String.valueOf, so a list prints as "[a, null, b]" and null prints as
        // "null".
        return data instanceof byte[] ? Arrays.toString((byte[]) data) : String.valueOf(data);
    }

    private void print(String line) {
        out.println(line);
        // The flush makes every line visible at once to a process reading this output.
        out.flush();
    }
}
