// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "TransformSettings.HORIZONTAL_FLIP", called at once (Synchrony) or on the main thread (MainThread).
// Binders written under different names implement the handler they use; the others do nothing.
package ly.img.android.events;

public interface $EventCall_TransformSettings_HORIZONTAL_FLIP {
    interface MainThread<T> {
        default void onHorizontalFlipChanged(T target) {
        }
        default void onTransformFlipped(T target) {
        }
    }
}
