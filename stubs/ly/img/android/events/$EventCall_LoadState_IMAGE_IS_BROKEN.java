// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "LoadState.IMAGE_IS_BROKEN", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_LoadState_IMAGE_IS_BROKEN {
    interface MainThread<T> {
        void s0(T target);
    }
}
