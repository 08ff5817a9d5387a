// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorShowState.LAYER_TOUCH_END", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_EditorShowState_LAYER_TOUCH_END {
    interface Synchrony<T> {
        void onLayerTouchEnd(T target);
    }
}
