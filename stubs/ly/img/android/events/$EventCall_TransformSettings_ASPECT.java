// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "TransformSettings.ASPECT", called at once (Synchrony) or on the main thread (MainThread).
// Binders written under different names implement the handler they use; the others do nothing.
package ly.img.android.events;

public interface $EventCall_TransformSettings_ASPECT {
    interface Synchrony<T> {
        default void onAspect(T target) {
        }
        default void onAspectChanged(T target) {
        }
    }
    interface MainThread<T> {
        void onAspectChanged(T target);
    }
}
