// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "LayerListSettings.LAYER_LIST", called at once (Synchrony) or on the main thread (MainThread).
// Binders written under different names implement the handler they use; the others do nothing.
package ly.img.android.events;

public interface $EventCall_LayerListSettings_LAYER_LIST {
    interface MainThread<T> {
        default void onLayerList(T target) {
        }
        default void onLayerListChanged(T target) {
        }
    }
}
