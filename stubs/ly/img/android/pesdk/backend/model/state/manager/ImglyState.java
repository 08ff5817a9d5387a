// Stand-in for the IMG.LY SDK's ImglyState (outside code): the base of states that live only in a
// StateHandler and are not parcelled with the settings.
package ly.img.android.pesdk.backend.model.state.manager;

public abstract class ImglyState extends StateObservable<Enum<?>> {

    public ImglyState() {
        super();
    }

    /**
     * Called when the editor session starts over.
     */
    protected void onReset() {
    }
}
