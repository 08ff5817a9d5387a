// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorShowState.IMAGE_RECT", called at once (Synchrony) or on the main thread (MainThread).
// Binders written under different names implement the handler they use; the others do nothing.
package ly.img.android.events;

public interface $EventCall_EditorShowState_IMAGE_RECT {
    interface MainThread<T> {
        default void g0(T target) {
        }
        default void onImageRectChanged(T target) {
        }
    }
}
