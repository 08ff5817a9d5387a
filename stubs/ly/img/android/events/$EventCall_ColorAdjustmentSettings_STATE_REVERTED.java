// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "ColorAdjustmentSettings.STATE_REVERTED", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_ColorAdjustmentSettings_STATE_REVERTED {
    interface MainThread<T> {
        void onStateReverted(T target);
    }
}
