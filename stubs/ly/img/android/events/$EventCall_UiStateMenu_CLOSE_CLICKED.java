// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "UiStateMenu.CLOSE_CLICKED", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_UiStateMenu_CLOSE_CLICKED {
    interface MainThread<T> {
        void z0(T target);
    }
}
