// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "TextDesignLayerSettings.CONFIG", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_TextDesignLayerSettings_CONFIG {
    interface Synchrony<T> {
        void onTextDesignConfigChanged(T target);
    }
}
