// Stand-in for the IMG.LY SDK's RevertibleValue (outside code): a value that saves and restores itself.
package ly.img.android.pesdk.backend.model.state.manager;

public interface RevertibleValue {
    /**
     * @return a save point that {@link #revert(Object)} can go back to
     */
    Object createSavePoint();

    void revert(Object savePoint);
}
