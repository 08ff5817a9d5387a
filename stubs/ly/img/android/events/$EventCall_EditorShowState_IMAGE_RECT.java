// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorShowState.IMAGE_RECT", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_EditorShowState_IMAGE_RECT {
    interface MainThread<T> {
        void g0(T target);
    }
}
