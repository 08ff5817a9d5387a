// Stand-in for the IMG.LY SDK's StateEvents (outside code): the base of the app's IMGLYEvents
// class, which wires the event classes of the editor to a StateHandler.
package ly.img.android.pesdk.backend.model.state.manager;

public abstract class StateEvents {
    protected final StateHandler stateHandler;

    public StateEvents(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * Called once a settings list is made; a list has no handler yet, so nothing is wired.
     */
    public void init(SettingsList settingsList) {
    }
}
