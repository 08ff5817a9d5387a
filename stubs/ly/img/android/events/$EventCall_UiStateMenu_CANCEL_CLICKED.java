// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "UiStateMenu.CANCEL_CLICKED", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_UiStateMenu_CANCEL_CLICKED {
    interface MainThread<T> {
        void w(T target);
    }
}
