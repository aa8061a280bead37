// Stand-in for org.webrtc.StatsReport of the WebRTC Android library: one statistics report (for
// example the packet counters of an RTP stream) as named values.
package org.webrtc;

public class StatsReport {

    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final Value[] values;

    /**
     * No timestamp, which the library's report has.
     */
    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
