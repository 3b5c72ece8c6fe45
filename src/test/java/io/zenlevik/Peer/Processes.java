/*
 * Runs the signaling servers and the example app as child processes, with standard error merged
 * into standard output. A daemon thread copies every output line into a synchronized list. The
 * server factories block until a "Started" line appears. The example app is returned at once, and
 * callers wait for its lines with await, which keeps the main looper running. close kills the
 * process and waits for it to exit.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertTrue;

import io.zenlevik.example.AndroidHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The signaling servers and the example app (the other phone), each a process of its own. */
final class Processes implements AutoCloseable {
    private final Process process;
    /**
     * Written by the reader thread and read by has. Streaming over the list needs the explicit
     * lock that has takes.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    private Processes(String... command) throws IOException {
        // Merging both streams lets one reader drain all output, and any error text appears in the
        // failure messages.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); null != line; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the process has ended
            }
        });
        // Daemon, so a reader still blocked on a live process does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket is closed on return, so nothing
        // listens there until a server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Processes peerjs(int port, String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("node", "node_modules/peer/bin/peerjs", "--port", "" + port));
        command.addAll(Arrays.asList(options));
        return new Processes(command.toArray(new String[0])).started();
    }

    static Processes zenlevik(int port, String key) throws IOException {
        return new Processes("node", "stubs/zenlevik-server.js", "--port", "" + port, "--key", key).started();
    }

    /** Waits, outside any test's Android host, for a server's start line. */
    private Processes started() throws IOException {
        // Polls every 50 ms, at most 200 times, which is about ten seconds.
        for (int i = 0; 200 > i && !has("Started"); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!has("Started")) {
            // The message carries every line read so far, for example the server's own error
            // output.
            throw new IOException("server did not start: " + lines);
        }
        return this;
    }

    /** The example app; TYPE HOST PORT KEY [ID [REMOTE TEXT]]. */
    static Processes example(String... args) throws IOException {
        // Reuses the test JVM's class path, so the app runs the same library code. Arguments
        // follow the main class in the order given above.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"), "io.zenlevik.example.Launcher"));
        command.addAll(Arrays.asList(args));
        return new Processes(command.toArray(new String[0]));
    }

    /** Waits, running the main looper, for a line that starts with the prefix. */
    Processes await(String prefix) {
        // On failure the message lists every line seen, with the 60000 passed to loop as its
        // limit.
        assertTrue("no line " + prefix + " in " + lines, AndroidHost.loop(() -> has(prefix), 60000));
        return this;
    }

    boolean has(String prefix) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.startsWith(prefix));
        }
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor blocks until the process has exited.
        process.destroy();
        process.waitFor();
    }
}
