// Stand-in for the IMG.LY SDK's FrameOptionToolPanel (outside code, part of its editor UI): the options of the chosen frame.
// The SDK's panel UI is not rebuilt: it has no layout and no animation; each update shows the
// panel's current values again.
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class FrameOptionToolPanel extends AbstractToolPanel {

    public FrameOptionToolPanel(StateHandler stateHandler) {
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

    public void onMenuStateChanged(UiStateMenu menuState) {
        refresh();
    }

    public void onHistoryChanged(HistoryState historyState) {
        refresh();
    }

    public void onUndoRedo() {
        refresh();
    }

    public void onLayerChanged() {
        refresh();
    }
}
