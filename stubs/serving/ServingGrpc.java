package serving;

import io.grpc.Channel;

/**
 * Stand-in for the gRPC service class generated for Firebase In-App Messaging's serving API (the
 * SDK is not served): newStub gives a stub bound to the channel it calls through.
 */
public final class ServingGrpc {

    private ServingGrpc() {
    }

    public static Stub newStub(Channel channel) {
        return new Stub(channel);
    }

    public static final class Stub {
        private final Channel channel;

        private Stub(Channel channel) {
            this.channel = channel;
        }
    }
}
