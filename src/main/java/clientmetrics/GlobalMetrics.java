/*
 * Immutable wrapper holding one StorageMetrics under protobuf tag 1, with a builder whose field
 * stays null until set.
 */
package clientmetrics;

import com.google.firebase.encoders.proto.Protobuf;

public final class GlobalMetrics {
    private final StorageMetrics storageMetrics;

    static {
        // Builds a default instance; the result is discarded.
        new GlobalMetricsBuilder().build();
    }

    GlobalMetrics(StorageMetrics storageMetrics) {
        this.storageMetrics = storageMetrics;
    }

    @Protobuf(tag = 1)
    public StorageMetrics getStorageMetrics() {
        return storageMetrics;
    }

    public static GlobalMetrics.GlobalMetricsBuilder newBuilder() {
        return new GlobalMetricsBuilder();
    }

    public static final class GlobalMetricsBuilder {
        private StorageMetrics storageMetrics = null;

        GlobalMetricsBuilder() {}

        public GlobalMetricsBuilder setStorageMetrics(StorageMetrics value) {
            storageMetrics = value;
            return this;
        }

        /**
         * Can be called repeatedly; every instance built shares the same StorageMetrics reference.
         */
        public GlobalMetrics build() {
            return new GlobalMetrics(storageMetrics);
        }
    }

}
