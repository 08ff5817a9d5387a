// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "ImageStickerLayerSettings.CONFIG", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_ImageStickerLayerSettings_CONFIG {
    interface Synchrony<T> {
        void onStickerConfigChanged(T target);
    }
}
