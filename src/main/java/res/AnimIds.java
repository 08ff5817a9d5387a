package res;

import com.gallavio.zefiro.R;

/**
 * Slides of the navigation controller's child controllers (forward: the new one comes in from the
 * right; backward: from the left).
 */
public final class AnimIds {
    public static final int forwardEnter = R.anim.stvc6_forward_enter;
    public static final int forwardExit = R.anim.stvc6_forward_exit;
    public static final int backwardEnter = R.anim.stvc6_backward_enter;
    public static final int backwardExit = R.anim.stvc6_backward_exit;
}
