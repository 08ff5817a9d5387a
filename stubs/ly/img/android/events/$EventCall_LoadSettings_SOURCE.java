// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "LoadSettings.SOURCE", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_LoadSettings_SOURCE {
    interface Synchrony<T> {
        void onLoadSettingsSource(T target);
    }
}
