// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "LayerListSettings.SELECTED_LAYER", called at once (Synchrony) or on the main thread (MainThread).
// Binders written under different names implement the handler they use; the others do nothing.
package ly.img.android.events;

public interface $EventCall_LayerListSettings_SELECTED_LAYER {
    interface MainThread<T> {
        default void onSelectedLayer(T target) {
        }
        default void onSelectedLayerChanged(T target) {
        }
    }
}
