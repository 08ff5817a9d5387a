/*
 * Immutable protobuf record of a time range as start and end milliseconds (tags 1 and 2), created
 * through TimeWindowBuilder.
 */
package clientmetrics;

import com.google.firebase.encoders.proto.Protobuf;

public final class TimeWindow {
    private final long startMs;
    private final long endMs;

    static {
        // Builds a default instance; the result is discarded.
        new TimeWindowBuilder().build();
    }

    TimeWindow(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Protobuf(tag = 1)
    public long getStartMs() {
        return startMs;
    }

    @Protobuf(tag = 2)
    public long getEndMs() {
        return endMs;
    }

    public static TimeWindow.TimeWindowBuilder newBuilder() {
        return new TimeWindowBuilder();
    }

    public static final class TimeWindowBuilder {
        /**
         * Unset bounds stay 0, and the builder does not check that end is at or after start. A
         * window with start 5000 and end 1000 builds exactly as given.
         */
        private long startMs = 0L;
        private long endMs = 0L;

        TimeWindowBuilder() {}

        public TimeWindowBuilder setStartMs(long value) {
            startMs = value;
            return this;
        }

        public TimeWindowBuilder setEndMs(long value) {
            endMs = value;
            return this;
        }

        public TimeWindow build() {
            return new TimeWindow(startMs, endMs);
        }
    }
}
