// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorSaveSettings.EXPORT_START", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_EditorSaveSettings_EXPORT_START {
    interface Synchrony<T> {
        void onExportStart(T target);
    }
}
