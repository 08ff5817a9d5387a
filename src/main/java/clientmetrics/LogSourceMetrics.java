/*
 * Immutable protobuf record pairing a log source name (tag 1) with its list of LogEventDropped
 * entries (tag 2), created through LogSourceMetricsBuilder.
 */
package clientmetrics;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LogSourceMetrics {
    private final String logSource;
    private final List<LogEventDropped> logEventsDropped;

    static {
        // Builds a default instance; the result is discarded.
        new LogSourceMetricsBuilder().build();
    }

    LogSourceMetrics(String logSource, List<LogEventDropped> logEventsDropped) {
        this.logSource = logSource;
        this.logEventsDropped = logEventsDropped;
    }

    @Protobuf(tag = 1)
    public String getLogSource() {
        return logSource;
    }

    @Protobuf(tag = 2)
    public List<LogEventDropped> getLogEventsDropped() {
        return logEventsDropped;
    }

    public static LogSourceMetrics.LogSourceMetricsBuilder newBuilder() {
        return new LogSourceMetricsBuilder();
    }

    public static final class LogSourceMetricsBuilder {
        private String logSource = "";
        private List<LogEventDropped> logEventsDropped = new ArrayList<>();

        LogSourceMetricsBuilder() {}

        public LogSourceMetricsBuilder setLogSource(String value) {
            logSource = value;
            return this;
        }

        /**
         * Replaces the list with the caller's own list. Earlier entries are discarded, and later
         * changes the caller makes to that list are visible through built instances.
         */
        public LogSourceMetricsBuilder setLogEventsDropped(List<LogEventDropped> value) {
            logEventsDropped = value;
            return this;
        }

        /**
         * unmodifiableList throws NullPointerException if setLogEventsDropped was given null.
         * Otherwise the result is a read-only view of whatever list the builder holds.
         */
        public LogSourceMetrics build() {
            return new LogSourceMetrics(logSource, Collections.unmodifiableList(logEventsDropped));
        }
    }

}
