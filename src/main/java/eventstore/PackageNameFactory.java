/*
 * Factory for the application package name. Unlike the other factories here, it holds a Context
 * provider, so create builds a new factory on each call rather than sharing one instance.
 */
package eventstore;

import android.content.Context;

import javax.inject.Provider;

public final class PackageNameFactory
    implements com.google.android.datatransport.runtime.dagger.internal.Factory<String> {
  private final Provider<Context> contextProvider;

  public PackageNameFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    // The Context is requested from the provider on every get, and the name taken from it is
    // null-checked before it is returned.
    return providePackageName(contextProvider.get());
  }

  public static PackageNameFactory create(Provider<Context> contextProvider) {
    return new PackageNameFactory(contextProvider);
  }

  public static String providePackageName(Context context) {
    return com.google.android.datatransport.runtime.dagger.internal.Preconditions.checkNotNull(
        EventStoreModule.getPackageName(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
