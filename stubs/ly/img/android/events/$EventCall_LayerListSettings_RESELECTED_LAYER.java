// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "LayerListSettings.RESELECTED_LAYER", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_LayerListSettings_RESELECTED_LAYER {
    interface Synchrony<T> {
        void onLayerReselected(T target);
    }
}
