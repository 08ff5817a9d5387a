// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "LoadState.SOURCE_IS_UNSUPPORTED", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_LoadState_SOURCE_IS_UNSUPPORTED {
    interface MainThread<T> {
        void I(T target);
    }
}
