// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "BrushSettings.COLOR", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_BrushSettings_COLOR {
    interface MainThread<T> {
        void onBrushColor(T target);
    }
}
