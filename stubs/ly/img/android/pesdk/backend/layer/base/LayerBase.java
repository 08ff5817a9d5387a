// Stand-in for the IMG.LY SDK's LayerBase (outside code, part of its renderer): a layer drawn over
// the editor preview for one LayerSettings, bound to the session's StateHandler. The renderer is
// not rebuilt: a layer keeps its size and attach state, and takes no touches.
package ly.img.android.pesdk.backend.layer.base;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TouchEvent;

public abstract class LayerBase {

    protected final StateHandler stateHandler;
    private boolean attached = false;
    protected int width;
    protected int height;

    protected LayerBase(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * @return true once the layer is attached
     */
    public boolean attach() {
        attached = true;
        return true;
    }

    public void detach() {
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return true if the touch is on the layer's content
     */
    public boolean hitTest(TouchEvent event) {
        return false;
    }

    public void onTouch(TouchEvent event) {
    }
}
