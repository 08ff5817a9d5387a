// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorSaveSettings.EXPORT_START_IN_BACKGROUND", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_EditorSaveSettings_EXPORT_START_IN_BACKGROUND {
    interface MainThread<T> {
        void w0(T target);
    }
}
