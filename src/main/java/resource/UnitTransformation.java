package resource;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

import option.Transformation;

import java.security.MessageDigest;

/**
 * A resource transformation that returns the given resource with no change.
 *
 * @param <T> The type of {@link Resource} under transformation.
 */
public final class UnitTransformation<T> implements Transformation<T> {

  /**
   * One shared instance serves every T. It holds no state and hands back its input as is, so the
   * unchecked cast never fails when used.
   */
  private static final Transformation<?> instance = new UnitTransformation<>();

  /**
   * Returns the shared instance, cast to the requested type.
   */
  @SuppressWarnings("unchecked")
  public static <T> UnitTransformation<T> getInstance() {
    return (UnitTransformation<T>) instance;
  }

  private UnitTransformation() {}

  @Override
  public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
    return resource;
  }

  /**
   * Writes nothing, so applying this transformation leaves the disk cache key unchanged.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {}
}
