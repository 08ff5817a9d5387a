package view;

import android.view.View;

import motion.SplineCurve;

public abstract class ViewAngleAnimator extends SplineCurve {
  public abstract void applyProgress(final View target, final float progress);

  public static class DefaultAngleAnimator extends ViewAngleAnimator {
    @Override
    public void applyProgress(final View target, final float progress) {
    }

    // Rotates the view along the path direction (x, y) plus the animated offset
    public void applyAngle(final View target, final float progress,
                           final double x, final double y) {
      // atan2(y, x) yields radians in (-pi, pi], so the heading adds between -180 and 180 degrees
      // to the curve value.
      target.setRotation(get(progress) + (float)Math.toDegrees(Math.atan2(y, x)));
    }
  }
}
