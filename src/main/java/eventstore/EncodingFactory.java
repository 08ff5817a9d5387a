/*
 * Factory handing out the Encoding from EventStoreModule. Both get and provideEncoding go through
 * checkNotNull, so a null module value fails at once with that message.
 */
package eventstore;

import com.google.android.datatransport.Encoding;

public final class EncodingFactory
    implements com.google.android.datatransport.runtime.dagger.internal.Factory<Encoding> {
  @Override
  public Encoding get() {
    return provideEncoding();
  }

  public static EncodingFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Encoding provideEncoding() {
    return com.google.android.datatransport.runtime.dagger.internal.Preconditions.checkNotNull(
        EventStoreModule.getEncoding(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Holder idiom: the one instance is built when create first touches this class, and every create
   * call returns that instance.
   */
  private static final class InstanceHolder {
    private static final EncodingFactory INSTANCE = new EncodingFactory();
  }
}
