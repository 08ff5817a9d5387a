// Stand-in for the IMG.LY SDK's event source of an editor session (outside code, minified name):
// the SDK's generated event modules (AdjustmentEvents, FilterEvents, ...) are made on it when the
// app's IMGLYEvents dispatcher starts.
package ly.img.android.pesdk.backend.model.state.manager;

public class g_2 {
    private final StateHandler stateHandler;

    public g_2(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /** The session the events come from; null while a settings list is made (no session yet). */
    public StateHandler getStateHandler() {
        return stateHandler;
    }
}
