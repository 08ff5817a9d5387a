/*
 * Immutable protobuf record of the current and maximum cache size in bytes (tags 1 and 2), created
 * through StorageMetricsBuilder.
 */
package clientmetrics;

import com.google.firebase.encoders.proto.Protobuf;

public final class StorageMetrics {
    private final long currentCacheSizeBytes;
    private final long maxCacheSizeBytes;

    static {
        // Builds a default instance; the result is discarded.
        new StorageMetricsBuilder().build();
    }

    StorageMetrics(long currentCacheSizeBytes, long maxCacheSizeBytes) {
        this.currentCacheSizeBytes = currentCacheSizeBytes;
        this.maxCacheSizeBytes = maxCacheSizeBytes;
    }

    @Protobuf(tag = 1)
    public long getCurrentCacheSizeBytes() {
        return currentCacheSizeBytes;
    }

    @Protobuf(tag = 2)
    public long getMaxCacheSizeBytes() {
        return maxCacheSizeBytes;
    }

    public static StorageMetricsBuilder newBuilder() {
        return new StorageMetricsBuilder();
    }

    public static final class StorageMetricsBuilder {
        /**
         * Both sizes default to 0 and are taken as given. Nothing checks that current stays at or
         * below max, or that either value is non-negative.
         */
        private long currentCacheSizeBytes = 0L;
        private long maxCacheSizeBytes = 0L;

        StorageMetricsBuilder() {}

        public StorageMetricsBuilder setMaxCacheSizeBytes(long value) {
            maxCacheSizeBytes = value;
            return this;
        }

        public StorageMetricsBuilder setCurrentCacheSizeBytes(long value) {
            currentCacheSizeBytes = value;
            return this;
        }

        /**
         * Setter order does not matter; build reads whatever values are set at that moment.
         */
        public StorageMetrics build() {
            return new StorageMetrics(currentCacheSizeBytes, maxCacheSizeBytes);
        }
    }
}
