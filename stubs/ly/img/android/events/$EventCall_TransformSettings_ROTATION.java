// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "TransformSettings.ROTATION", called on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_TransformSettings_ROTATION {
    interface MainThread<T> {
        void onTransformChanged(T target);
    }
}
