package firebase.module;

import inject.InstanceProvider;
import serving.ServingGrpc;

/**
 * Provider for the serving stub. Each get() pulls a channel and headers from their providers, so
 * every stub is built anew from the current inputs.
 */
public final class StubFactory implements com.google.firebase.inappmessaging.dagger.internal.b_2<ServingGrpc.Stub> {
   private final InstanceProvider<io.grpc.d_2> channelProvider;
   private final ChannelModule module;
   private final InstanceProvider<io.grpc.l0_2> headersProvider;

   public StubFactory(ChannelModule module, InstanceProvider<io.grpc.d_2> channelProvider, InstanceProvider<io.grpc.l0_2> headersProvider) {
      this.module = module;
      this.channelProvider = channelProvider;
      this.headersProvider = headersProvider;
   }

   public static StubFactory create(ChannelModule module, InstanceProvider<io.grpc.d_2> channelProvider, InstanceProvider<io.grpc.l0_2> headersProvider) {
      return new StubFactory(module, channelProvider, headersProvider);
   }

   /**
    * Static form for callers that already hold a channel and headers and have no providers.
    */
   public static ServingGrpc.Stub provideStub(ChannelModule module, io.grpc.d_2 channel, io.grpc.l0_2 headers) {
      return com.google.firebase.inappmessaging.dagger.internal.d_2.c(module.provideStub(channel, headers), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public ServingGrpc.Stub get() {
      return provideStub(this.module, this.channelProvider.get(), this.headersProvider.get());
   }
}
