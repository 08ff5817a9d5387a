// Stand-in for the IMG.LY SDK's EventRunner (outside code): the SDK's DelayedExecutor under the
// name the tool state managers use (callback call(), dispatch(ms, parameter)).
package ly.img.android.pesdk.utils;

public class EventRunner<T> extends DelayedExecutor<T> {

    public EventRunner<T> setCallback(final Callback<T> callback) {
        setCallback((DelayedExecutor.Callback<T>) callback::call);
        return this;
    }

    public void dispatch(long delayMillis, T parameter) {
        schedule(delayMillis, parameter);
    }

    public interface Callback<T> {
        void call(T parameter);
    }
}
