// Stand-in for the IMG.LY SDK's MenuToolPanel (outside code): the editor's main menu panel, the root
// of the tool stack. The SDK's menu UI is not rebuilt: it has no layout and no animation.
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public class MenuToolPanel extends AbstractToolPanel {

    public MenuToolPanel(StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    protected int getLayoutResource() {
        return 0;
    }

    @Override
    protected void onDetached() {
    }

    @Override
    protected Animator createExitAnimator(View v) {
        return new AnimatorSet();
    }

    @Override
    protected Animator createShowAnimator(View v) {
        return new AnimatorSet();
    }

    /**
     * The main menu can't be left by cancelling.
     */
    @Override
    public boolean isCancelable() {
        return false;
    }

    /** Shows the menu again for the new tool stack. */
    public void onMenuStateChanged(UiStateMenu menuState) {
        refresh();
    }

    /** Shows the undo/redo state again. */
    public void onHistoryChanged(HistoryState historyState) {
        refresh();
    }
}
