// Stand-in for the IMG.LY SDK's DrawableState (outside code): the state a drawable is shown in.
package ly.img.android.pesdk.backend.model.constant;

public enum DrawableState {
    NORMAL,
    SELECTED,
    DISABLED
}
