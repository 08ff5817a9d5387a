// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "UiStateMenu.ENTER_TOOL", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_UiStateMenu_ENTER_TOOL {
    interface Synchrony<T> {
        void a(T target);
    }
}
