// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "FrameSettings.FRAME_CONFIG", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_FrameSettings_FRAME_CONFIG {
    interface Synchrony<T> {
        void onFrameConfig(T target);
    }
}
