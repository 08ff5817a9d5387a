/*
 * Dagger factory that asks the module for the API key on each get and turns a null result into a
 * NullPointerException with a fixed message.
 */
package firebase.module;

public final class ApiKeyFactory implements com.google.firebase.inappmessaging.dagger.internal.Factory<String> {
   private final ApiKeyModule module;

   public ApiKeyFactory(ApiKeyModule module) {
      this.module = module;
   }

   public static ApiKeyFactory create(ApiKeyModule module) {
      return new ApiKeyFactory(module);
   }

   public static String provideApiKey(ApiKeyModule module) {
      return com.google.firebase.inappmessaging.dagger.internal.Preconditions.checkNotNull(module.providesApiKey(), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public String get() {
      return provideApiKey(this.module);
   }
}
