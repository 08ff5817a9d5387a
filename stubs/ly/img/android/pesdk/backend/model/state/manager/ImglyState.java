// Stand-in for the IMG.LY SDK's ImglyState (outside code): the base of states that live only in a
// StateHandler and are not parcelled with the settings.
package ly.img.android.pesdk.backend.model.state.manager;

public abstract class ImglyState extends StateObservable<Enum<?>> {

    public ImglyState() {
        super();
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        StateHandler stateHandler = getStateHandler();
        if (stateHandler != null) {
            onAttach(stateHandler);
        }
    }

    /**
     * Called once this state is attached to the handler of an editor session.
     */
    protected void onAttach(StateHandler stateHandler) {
    }

    /**
     * Called when the editor session starts over.
     */
    protected void onReset() {
    }
}
