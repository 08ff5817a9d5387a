/*
 * Dagger factory that calls ChannelModule.provideHeaders on every get, so each call rebuilds the
 * headers and reads the signature again. It rejects a null result with a NullPointerException.
 */
package firebase.module;

public final class HeadersFactory implements com.google.firebase.inappmessaging.dagger.internal.Factory<io.grpc.Metadata> {
   private final ChannelModule module;

   public HeadersFactory(ChannelModule module) {
      this.module = module;
   }

   public static HeadersFactory create(ChannelModule module) {
      return new HeadersFactory(module);
   }

   public static io.grpc.Metadata provideHeaders(ChannelModule module) {
      return com.google.firebase.inappmessaging.dagger.internal.Preconditions.checkNotNull(module.provideHeaders(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public io.grpc.Metadata get() {
      return provideHeaders(this.module);
   }
}
