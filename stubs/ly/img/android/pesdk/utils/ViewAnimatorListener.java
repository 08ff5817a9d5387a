// Stand-in for the IMG.LY SDK's ViewAnimatorListener (outside code): shows a view when its animation
// starts and hides it when it ends fully faded out.
package ly.img.android.pesdk.utils;

import android.animation.Animator;
import android.view.View;

public class ViewAnimatorListener implements Animator.AnimatorListener {

    private final View view;

    public ViewAnimatorListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (view.getAlpha() == 0F) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
