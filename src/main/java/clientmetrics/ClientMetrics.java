/*
 * Immutable protobuf message holding a time window, per-log-source metrics, global metrics and a
 * client id; it is built through ClientMetricsBuilder and serialized by encode. The @Protobuf tags
 * on the getters, not their declaration order, give the field numbers: window 1, log sources 2,
 * global 3, client id 4.
 */
package clientmetrics;

import com.google.firebase.encoders.proto.Protobuf;

import protobuf.ProtoEncoders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClientMetrics {
    private final TimeWindow window;
    private final List<LogSourceMetrics> logSourceMetrics;
    private final GlobalMetrics globalMetrics;
    private final String clientId;

    static {
        // Builds a default instance; the result is discarded.
        new ClientMetricsBuilder().build();
    }

    /**
     * Package-private, so instances come from the builder. Fields are stored as passed, nulls
     * included.
     */
    ClientMetrics(TimeWindow window, List<LogSourceMetrics> logSourceMetrics, GlobalMetrics globalMetrics, String clientId) {
        this.window = window;
        this.logSourceMetrics = logSourceMetrics;
        this.globalMetrics = globalMetrics;
        this.clientId = clientId;
    }

    /**
     * Delegates to ProtoEncoders, which writes the values of the tagged getters below.
     */
    public byte[] encode() {
        return ProtoEncoders.encode(this);
    }

    /**
     * Tag 3 holds the GlobalMetrics. Changing any tag breaks decoding of data already encoded.
     */
    @Protobuf(tag = 3)
    public GlobalMetrics getGlobalMetrics() {
        return globalMetrics;
    }

    @Protobuf(tag = 1)
    public TimeWindow getWindow() {
        return window;
    }

    @Protobuf(tag = 2)
    public List<LogSourceMetrics> getLogSourceMetrics() {
        return logSourceMetrics;
    }

    @Protobuf(tag = 4)
    public String getClientId() {
        return clientId;
    }

    public static ClientMetricsBuilder newBuilder() {
        return new ClientMetricsBuilder();
    }

    public static final class ClientMetricsBuilder {
        private TimeWindow window = null;
        private List<LogSourceMetrics> logSourceMetrics = new ArrayList<>();
        private GlobalMetrics globalMetrics = null;
        private String clientId = "";

        ClientMetricsBuilder() {}

        public ClientMetricsBuilder setWindow(TimeWindow value) {
            window = value;
            return this;
        }

        /**
         * Appends, so repeated calls accumulate entries in call order.
         */
        public ClientMetricsBuilder addLogSourceMetrics(LogSourceMetrics value) {
            logSourceMetrics.add(value);
            return this;
        }

        /**
         * Sets the GlobalMetrics field written under tag 3.
         */
        public ClientMetricsBuilder setStorageMetrics(GlobalMetrics value) {
            globalMetrics = value;
            return this;
        }

        public ClientMetricsBuilder setClientId(String value) {
            clientId = value;
            return this;
        }

        /**
         * Wraps the builder's list in a read-only view instead of copying it. Entries added later
         * through this builder therefore also show in instances already built.
         */
        public ClientMetrics build() {
            return new ClientMetrics(window, Collections.unmodifiableList(logSourceMetrics), globalMetrics, clientId);
        }
    }
}
