// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "UiStateMenu.TOOL_STACK_CHANGED", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_UiStateMenu_TOOL_STACK_CHANGED {
    interface MainThread<T> {
        void onToolStackChanged(T target);
    }
}
