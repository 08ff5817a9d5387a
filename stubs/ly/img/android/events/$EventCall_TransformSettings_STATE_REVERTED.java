// Stand-in for the IMG.LY SDK's generated event call interface (outside code): the handler a binder
// implements for the event "TransformSettings.STATE_REVERTED", called at once (Synchrony).
package ly.img.android.events;

public interface $EventCall_TransformSettings_STATE_REVERTED {
    interface Synchrony<T> {
        void onTransformReverted(T target);
    }
}
