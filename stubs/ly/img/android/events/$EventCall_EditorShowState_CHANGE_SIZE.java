// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "EditorShowState.CHANGE_SIZE", called at once (Synchrony).
package ly.img.android.events;

public interface $EventCall_EditorShowState_CHANGE_SIZE {
    interface Synchrony<T> {
        void onLoadSourceChanged(T target);
    }
}
