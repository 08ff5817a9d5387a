// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "HistoryState.HISTORY_CREATED", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_HistoryState_HISTORY_CREATED {
    interface MainThread<T> {
        void onHistoryCreated(T target);
    }
}
