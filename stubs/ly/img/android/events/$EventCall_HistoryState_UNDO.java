// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "HistoryState.UNDO", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_HistoryState_UNDO {
    interface MainThread<T> {
        void onHistoryUndo(T target);
    }
}
