// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorShowState.LAYER_DOUBLE_TAPPED", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_EditorShowState_LAYER_DOUBLE_TAPPED {
    interface MainThread<T> {
        void onLayerDoubleTapped(T target);
    }
}
