/*
 * Builds pools that wrap a bounded j0.g_2 in ResettingPool. When the wrapped store yields null,
 * ResettingPool creates an object through an ObjectFactory, and it runs a Resetter on each object
 * handed back. A Poolable object is marked recycled when returned and not recycled when handed
 * out. List pools clear each list on return, and the default list pool has a bound of 20.
 */
package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class PoolFactories {
  /**
   * One shared instance serves every type. The unchecked cast in noOpResetter cannot fail at
   * runtime, because reset never touches its argument.
   */
  private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
    @Override
    public void reset(Object object) {
      // Do nothing.
    }
  };

  private static <T extends Poolable> j0.e_2<T> createPool(j0.e_2<T> pool,
      ObjectFactory<T> factory) {
    return createPoolWithResetter(pool, factory, PoolFactories.<T>noOpResetter());
  }

  private static <T> j0.e_2<T> createPoolWithResetter(j0.e_2<T> pool,
      ObjectFactory<T> factory, Resetter<T> resetter) {
    return new ResettingPool<>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> noOpResetter() {
    return (Resetter<T>) NO_OP_RESETTER;
  }

  public static <T extends Poolable> j0.e_2<T> createBoundedPool(int bound, ObjectFactory<T> factory) {
    return createPool(new j0.g_2<T>(bound), factory);
  }

  public static <T> j0.e_2<List<T>> createDefaultListPool() {
    return createBoundedListPool(20);
  }

  public static <T> j0.e_2<List<T>> createBoundedListPool(int bound) {
    return createPoolWithResetter(new j0.g_2<List<T>>(bound),
        new ObjectFactory<List<T>>() {
          @Override
          public List<T> create() {
            return new ArrayList<>();
          }
        },
        new Resetter<List<T>>() {
          @Override
          public void reset(List<T> object) {
            object.clear();
          }
        });
  }

  public interface Poolable {

    StateVerifier getStateVerifier();
  }

  public interface ObjectFactory<T> {

    T create();
  }

  public interface Resetter<T> {

    void reset(T object);
  }

  private static final class ResettingPool<T> implements j0.e_2<T> {
    private final j0.e_2<T> delegate;
    private final ObjectFactory<T> factory;
    private final Resetter<T> resetter;

    ResettingPool(j0.e_2<T> pool, ObjectFactory<T> factory,
        Resetter<T> resetter) {
      this.delegate = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T a() {
      // Takes whatever the delegate returns and falls back to the factory only on null. The
      // verbose log records each new allocation.
      T result = delegate.a();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // The instanceof check lets non-Poolable types, such as the list pools' ArrayLists, pass
      // through without a state verifier.
      if (result instanceof Poolable) {
        ((Poolable) result).getStateVerifier().setRecycled(false /*isRecycled*/);
      }
      return result;
    }

    @Override
    public boolean b(T instance) {
      // The recycled mark and the reset happen before delegate.b, whatever that call returns.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getStateVerifier().setRecycled(true /*isRecycled*/);
      }
      resetter.reset(instance);
      return delegate.b(instance);
    }
  }

}
