/*
 * Turns client metrics objects into protocol buffer bytes through one shared encoder built when
 * the class loads. The encoder starts from the transport library's generated configuration and
 * adds one hand-written encoder per metrics class. Each of these writes the message's getters
 * under field descriptors whose tags are fixed here, and nested values are handed back to the same
 * encoder.
 */
package protobuf;

import clientmetrics.ClientMetrics;
import clientmetrics.GlobalMetrics;
import clientmetrics.LogSourceMetrics;
import clientmetrics.StorageMetrics;
import clientmetrics.TimeWindow;

import com.google.android.datatransport.runtime.AutoProtoEncoderDoNotUseEncoder;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.ProtobufEncoder;

/**
 * Protocol buffer encoding of the client metrics messages, each field under the tag its getter's
 * @Protobuf gives (the annotation is not kept at run time, so the tags are listed here). The
 * transport library's own messages (LogEventDropped) use its encoders.
 */
public final class ProtoEncoders {

    /**
     * Tags only have to be unique within one message, so several classes reuse tags 1 and 2. A
     * wire key is (tag << 3) | wire type, so a length-delimited field at tag 3 starts with byte
     * 0x1A.
     */
    private static final ProtobufEncoder ENCODER = ProtobufEncoder.builder()
            .configureWith(AutoProtoEncoderDoNotUseEncoder.CONFIG)
            .registerEncoder(ClientMetrics.class, (ObjectEncoder<ClientMetrics>) (m, ctx) -> ctx
                    .add(field("window", 1), m.getWindow())
                    .add(field("logSourceMetrics", 2), m.getLogSourceMetrics())
                    .add(field("globalMetrics", 3), m.getGlobalMetrics())
                    .add(field("appNamespace", 4), m.getClientId()))
            .registerEncoder(TimeWindow.class, (ObjectEncoder<TimeWindow>) (m, ctx) -> ctx
                    .add(field("startMs", 1), m.getStartMs())
                    .add(field("endMs", 2), m.getEndMs()))
            .registerEncoder(LogSourceMetrics.class, (ObjectEncoder<LogSourceMetrics>) (m, ctx) -> ctx
                    .add(field("logSource", 1), m.getLogSource())
                    .add(field("logEventDropped", 2), m.getLogEventsDropped()))
            .registerEncoder(GlobalMetrics.class, (ObjectEncoder<GlobalMetrics>) (m, ctx) -> ctx
                    .add(field("storageMetrics", 1), m.getStorageMetrics()))
            .registerEncoder(StorageMetrics.class, (ObjectEncoder<StorageMetrics>) (m, ctx) -> ctx
                    .add(field("currentCacheSizeBytes", 1), m.getCurrentCacheSizeBytes())
                    .add(field("maxCacheSizeBytes", 2), m.getMaxCacheSizeBytes()))
            .build();

    private ProtoEncoders() {
    }

    public static byte[] encode(Object message) {
        // Returns a new byte array for one message, reusing the single static encoder on every
        // call.
        return ENCODER.encode(message);
    }

    private static FieldDescriptor field(String name, int tag) {
        // Only the AtProtobuf tag reaches the output, so renaming a field keeps the bytes the
        // same, while changing a tag changes them.
        return FieldDescriptor.builder(name).withProperty(AtProtobuf.builder().tag(tag).build()).build();
    }
}
