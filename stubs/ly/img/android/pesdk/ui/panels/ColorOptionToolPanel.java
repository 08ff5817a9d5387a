// Stand-in for the IMG.LY SDK's ColorOptionToolPanel (outside code, part of its editor UI): the colour chooser of a layer option (with the colour pipette).
// The SDK's panel UI is not rebuilt: it has no layout and no animation; each update shows the
// panel's current values again.
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class ColorOptionToolPanel extends AbstractToolPanel {

    public ColorOptionToolPanel(StateHandler stateHandler) {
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

    public void setPipetteColor() {
        refresh();
    }
}
