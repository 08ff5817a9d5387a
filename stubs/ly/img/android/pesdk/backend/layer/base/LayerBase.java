// Stand-in for the IMG.LY SDK's LayerBase (outside code, part of its renderer): a layer drawn over
// the editor preview for one LayerSettings, bound to the session's StateHandler. The renderer is
// not rebuilt: a layer keeps its size and attach state; nothing draws it or hands it touches.
package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TouchEvent;

public abstract class LayerBase implements Layer {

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
        onEvent(event);
    }

    /** A touch of the editor view that reached this layer. */
    public void onEvent(TouchEvent event) {
    }

    /**
     * @return true if the layer consumes the touch
     */
    public boolean onTouchEvent(TouchEvent event) {
        return false;
    }

    public boolean isInteractive() {
        return false;
    }

    /** Draws the layer's UI on the editor view's canvas. */
    public void onDraw(Canvas canvas) {
    }

    /** The editor view's bounds changed. */
    public void onBoundsChanged(Rect bounds) {
    }

    /** The picture's place on the editor view changed. */
    public void onUpdate() {
    }

    /** Asks the editor view to draw again; there is no view here. */
    public void invalidate() {
    }

    /**
     * @return the display density of the editor's screen
     */
    protected float getDensity() {
        return stateHandler.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * @return a new transformation of the picture onto the editor view
     */
    protected Transformation getTransformation() {
        return stateHandler.getStateModel(EditorShowState.class).getDisplayTransformation();
    }

    /**
     * @return what maps the picture's crop onto the editor view with a transformation
     */
    protected LayerTransform getLayerTransform() {
        return (transformation, rect) -> stateHandler.getStateModel(EditorShowState.class).transformRectBy(transformation, rect);
    }

    public interface LayerTransform {
        MultiRect transform(Transformation transformation, MultiRect rect);
    }
}
