/*
 * Factory returning the schema version from EventStoreModule. It skips the null check the other
 * factories use because the value is a primitive int, which get boxes.
 */
package eventstore;

public final class VersionFactory
    implements com.google.android.datatransport.runtime.dagger.internal.Factory<Integer> {
  @Override
  public Integer get() {
    return provideVersion();
  }

  public static VersionFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static int provideVersion() {
    return EventStoreModule.getVersion();
  }

  private static final class InstanceHolder {
    private static final VersionFactory INSTANCE = new VersionFactory();
  }
}
