package resource;

import com.google.common.base.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * A simple {@link Resource} implementation that directly wraps a value.
 *
 * @param <T> The type of resource wrapped by this class.
 */
public class SimpleResource<T> implements Resource<T> {
  protected final T value;

  /**
   * Returns a new resource wrapping the give <code>value</code>
   *
   * @param value The resource to wrap.
   */
  public SimpleResource(T value) {
    this.value = Preconditions.checkNotNull(value);
  }

  @Override
  public Class<T> getResourceClass() {
    // The runtime class of the wrapped value, which may be a subclass of T.
    return (Class<T>) value.getClass();
  }

  @Override
  public final T get() {
    return value;
  }

  @Override
  public final int getSize() {
    // Always 1 whatever the value is, so cache size accounting counts each such resource as one
    // unit.
    return 1;
  }

  @Override
  public void recycle() {}
}
