// Stand-in for the IMG.LY SDK's DelayedHandler (outside code): the SDK's DelayedExecutor under the
// name the older event binders use (callback call(), postDelayed(ms, parameter)).
package ly.img.android.pesdk.utils;

public class DelayedHandler<T> extends DelayedExecutor<T> {

    public DelayedHandler<T> setCallback(final Callback<T> callback) {
        setCallback((DelayedExecutor.Callback<T>) callback::call);
        return this;
    }

    public void postDelayed(long delayMillis, T parameter) {
        schedule(delayMillis, parameter);
    }

    public interface Callback<T> {
        void call(T parameter);
    }
}
