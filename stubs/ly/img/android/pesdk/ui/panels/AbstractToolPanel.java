// Stand-in for the IMG.LY SDK's AbstractToolPanel (outside code, part of its editor UI): the base of
// a tool panel that opens in the editor's tool stack. It keeps no undo snapshot of its settings.
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.content.Context;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public abstract class AbstractToolPanel {

    protected final StateHandler stateHandler;
    private View view;

    public AbstractToolPanel(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    protected abstract int getLayoutResource();

    /**
     * @return true if leaving this panel can revert its changes
     */
    public boolean isCancelable() {
        return true;
    }

    /**
     * @return the settings whose changes go into the undo history while this panel is open
     */
    @SuppressWarnings("unchecked")
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[0];
    }

    protected void onAttached(Context context, View view) {
        this.view = view;
    }

    /**
     * Plays the exit animation unless the transition is hidden.
     *
     * @return how long the panel still needs, in ms, before it can be removed
     */
    protected int onBeforeDetach(View view, boolean hideTransition) {
        if (hideTransition) {
            return 0;
        }
        Animator animator = createExitAnimator(view);
        animator.start();
        return (int) animator.getDuration();
    }

    /**
     * Tells the editor where the panel starts to cover its stage (the picture is fitted above it).
     *
     * @param y the panel's top on the screen, in px
     */
    protected void updateStageOverlapping(int y) {
        stateHandler.getStateModel(EditorShowState.class).setStageOverlap(y);
    }

    protected abstract void onDetached();

    protected abstract Animator createExitAnimator(View v);

    protected abstract Animator createShowAnimator(View v);

    /**
     * Closes the panel; the view, if shown, leaves with its exit animation.
     */
    public void detach(boolean revert) {
        if (view != null) {
            onBeforeDetach(view, false);
        }
        onDetached();
    }

    /**
     * No snapshot is kept by this stand-in, so there is nothing to go back to.
     */
    public void revertChanges() {
    }

    public void onDetach() {
        view = null;
    }

    /**
     * Shows the current values again.
     */
    public void refresh() {
        if (view != null) {
            view.invalidate();
        }
    }
}
