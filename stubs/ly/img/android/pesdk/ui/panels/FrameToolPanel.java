// Stand-in for the IMG.LY SDK's FrameToolPanel (outside code, part of its editor UI): the frame chooser.
// The SDK's panel UI is not rebuilt: it has no layout and no animation; each update shows the
// panel's current values again.
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class FrameToolPanel extends AbstractToolPanel {

    public FrameToolPanel(StateHandler stateHandler) {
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

    public void onAspectChanged(TransformSettings transformSettings) {
        refresh();
    }
}
