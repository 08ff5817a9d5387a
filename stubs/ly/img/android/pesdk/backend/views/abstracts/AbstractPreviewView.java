// Stand-in for the IMG.LY SDK's AbstractPreviewView (outside code, its OpenGL preview surface): a
// plain View for the StateHandler of an editor session. The GL renderer is not rebuilt.
package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public abstract class AbstractPreviewView extends View {

    private StateHandler stateHandler;

    public AbstractPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    protected void onStateAttached(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    protected void onStateDetached(StateHandler stateHandler) {
        this.stateHandler = null;
    }

    /**
     * @return true once the render chain could be built
     */
    protected abstract boolean initRoxOperator();

    protected void setupGl() {
    }

    /**
     * @return true if frames may be rendered while the view is not shown
     */
    public boolean getAllowBackgroundRender() {
        return false;
    }

    /**
     * @return true if some of the view is on the screen
     */
    public boolean isVisibleOnScreen() {
        return isShown() && getGlobalVisibleRect(new Rect());
    }

    public void invalidateIfVisible(boolean delayed) {
        if (delayed) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    public void renderNow() {
        invalidate();
    }

    public void resumeRendering() {
        invalidate();
    }
}
