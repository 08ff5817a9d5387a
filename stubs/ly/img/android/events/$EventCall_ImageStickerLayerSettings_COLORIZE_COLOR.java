// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "ImageStickerLayerSettings.COLORIZE_COLOR", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_ImageStickerLayerSettings_COLORIZE_COLOR {
    interface Synchrony<T> {
        void onColorizeColorChanged(T target);
    }
}
