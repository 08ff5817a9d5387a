// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorShowState.IS_READY", called at once (Synchrony) or on the main thread (MainThread).
package ly.img.android.events;

public interface $EventCall_EditorShowState_IS_READY {
    interface Synchrony<T> {
        void onEditorReady(T target);
    }
}
