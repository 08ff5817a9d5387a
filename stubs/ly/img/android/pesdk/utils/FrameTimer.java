// Stand-in for the IMG.LY SDK's FrameTimer (outside code): tells its listener, on the main thread,
// a given time after the last schedule() call; a new schedule() replaces the pending one.
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

public class FrameTimer<T> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final T data;
    private FrameListener<T> listener;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onStateChanged(data);
            }
        }
    };

    /**
     * @param data what the listener is handed each time
     */
    public FrameTimer(T data) {
        this.data = data;
    }

    public FrameTimer<T> setListener(FrameListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public void schedule(long delayMillis) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delayMillis);
    }

    public interface FrameListener<T> {
        void onStateChanged(T data);
    }
}
