package view;

import android.view.View;

import motion.CycleCurve;

public abstract class ViewProgressAnimator extends CycleCurve {
  public abstract void applyProgress(final View target, final float progress);

  public static class DefaultProgressAnimator extends ViewProgressAnimator {
    @Override
    public void applyProgress(final View target, final float progress) {
    }

    // Rotates the view along the path direction (x, y) plus the animated offset
    public void applyAngle(final View target, final float progress,
                           final double x, final double y) {
      // Adds the curve value at progress to the heading of (x, y); atan2 takes y first, so x=0,
      // y=1 gives 90 degrees.
      target.setRotation(get(progress) + (float)Math.toDegrees(Math.atan2(y, x)));
    }
  }
}
