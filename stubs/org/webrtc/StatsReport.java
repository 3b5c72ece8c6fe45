/*
 * Stand-in for libjingle's org.webrtc for Android, which is a native engine that cannot run on
 * the JVM. Written from the calls this library makes; see stubs/org/webrtc/PeerConnection.java.
 */
package org.webrtc;

import java.util.Map;

/** One set of statistics, printed as "[id: type, timestamp, values: name: value, ...]". */
public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    /**
     * A map in this stub, unlike the real report, which holds an array of name-value pairs.
     */
    public final Map<String, String> values;

    StatsReport(String id, String type, double timestamp, Map<String, String> values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(id).append(": ").append(type).append(", ").append(timestamp).append(", values: ");
        String sep = "";
        for (Map.Entry<String, String> value : values.entrySet()) {
            sb.append(sep).append(value.getKey()).append(": ").append(value.getValue());
            sep = ", ";
        }
        return sb.append("]").toString();
    }
}
