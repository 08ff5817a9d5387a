// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "LoadState.SOURCE_INFO", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_LoadState_SOURCE_INFO {
    interface MainThread<T> {
        void onSourceInfoChanged(T target);
    }
    interface Synchrony<T> {
        void onLoadSourceInfo(T target);
    }
}
