// Stand-in for the IMG.LY SDK's StateHistory (outside code): handles the queued state list items.
package ly.img.android.pesdk.backend.model;

public interface StateHistory {
    void handle(StateListItem item);

    void handleOnMainThread(StateListItem item);
}
