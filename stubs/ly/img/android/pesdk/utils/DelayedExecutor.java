// Stand-in for the IMG.LY SDK's DelayedExecutor (outside code): runs its callback once, on the main
// thread, a given time after the last schedule() call; a new schedule() replaces the pending one.
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

public class DelayedExecutor<T> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback<T> callback;
    private Runnable pending;

    public DelayedExecutor<T> setCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    public synchronized void schedule(long delayMillis, final T parameter) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override
            public void run() {
                callback.execute(parameter);
            }
        };
        handler.postDelayed(pending, delayMillis);
    }

    public interface Callback<T> {
        void execute(T parameter);
    }
}
