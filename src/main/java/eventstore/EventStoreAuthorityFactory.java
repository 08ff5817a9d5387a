/*
 * Factory supplying the fixed authority string from EventStoreModule. provideAuthority null-checks
 * it, and get delegates there, so a null value fails at the first request.
 */
package eventstore;

public final class EventStoreAuthorityFactory
    implements com.google.android.datatransport.runtime.dagger.internal.Factory<String> {
  @Override
  public String get() {
    return provideAuthority();
  }

  public static EventStoreAuthorityFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provideAuthority() {
    return com.google.android.datatransport.runtime.dagger.internal.Preconditions.checkNotNull(
        EventStoreModule.getAuthority(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Shared lazily created instance: create never allocates, it only returns this one.
   */
  private static final class InstanceHolder {
    private static final EventStoreAuthorityFactory INSTANCE = new EventStoreAuthorityFactory();
  }
}
