// Stand-in for the IMG.LY SDK's RoxOperator (outside code, its OpenGL render chain): it takes the
// operation classes of the chain; the renderer is not rebuilt, so a render draws nothing.
package ly.img.android.pesdk.backend.operator.rox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class RoxOperator {

    public interface Listener {
        void onRoxUpdate();
    }

    private final StateHandler stateHandler;
    private final boolean exportMode;
    private final List<Class<? extends RoxOperation>> operationClasses = new ArrayList<>();
    private Listener listener;

    public RoxOperator(StateHandler stateHandler) {
        this(stateHandler, false);
    }

    public RoxOperator(StateHandler stateHandler, boolean exportMode) {
        this.stateHandler = stateHandler;
        this.exportMode = exportMode;
    }

    @SafeVarargs
    public final void setOperationClasses(Class<? extends RoxOperation>... classes) {
        operationClasses.clear();
        operationClasses.addAll(Arrays.asList(classes));
    }

    /**
     * Operations that run after the chain set with setOperationClasses.
     */
    @SafeVarargs
    public final void setOperatorClasses(Class<? extends RoxOperation>... classes) {
        operationClasses.addAll(Arrays.asList(classes));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void render(boolean withUpdate) {
    }
}
