/*
 * Dagger factory for the serving stub. On each get it pulls a channel and headers from their
 * providers and passes them to ChannelModule.provideStub, throwing a NullPointerException if the
 * module returns null. Nothing is cached here, so whether channel and headers are shared depends
 * on the providers it was given.
 */
package firebase.module;

import javax.inject.Provider;
import serving.ServingGrpc;

public final class StubFactory implements com.google.firebase.inappmessaging.dagger.internal.Factory<ServingGrpc.Stub> {
   private final Provider<io.grpc.Channel> channelProvider;
   private final ChannelModule module;
   private final Provider<io.grpc.Metadata> headersProvider;

   public StubFactory(ChannelModule module, Provider<io.grpc.Channel> channelProvider, Provider<io.grpc.Metadata> headersProvider) {
      this.module = module;
      this.channelProvider = channelProvider;
      this.headersProvider = headersProvider;
   }

   public static StubFactory create(ChannelModule module, Provider<io.grpc.Channel> channelProvider, Provider<io.grpc.Metadata> headersProvider) {
      return new StubFactory(module, channelProvider, headersProvider);
   }

   public static ServingGrpc.Stub provideStub(ChannelModule module, io.grpc.Channel channel, io.grpc.Metadata headers) {
      return com.google.firebase.inappmessaging.dagger.internal.Preconditions.checkNotNull(module.provideStub(channel, headers), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public ServingGrpc.Stub get() {
      return provideStub(this.module, this.channelProvider.get(), this.headersProvider.get());
   }
}
