/*
 * Extends a time-based cycle curve to rotate a view. advance asks the curve for its state at a
 * velocity, writing it into the shared cache array, and stops the animation when cache[1] is zero.
 * The default subclass adds that value to the direction angle of (x, y), sets it as the view's
 * rotation and reports whether the animation is still running.
 */
package view;

import android.view.View;

import motion.TimeCycleCurve;
import motion.ValueCache;

public abstract class ViewValueAnimator extends TimeCycleCurve {
  public float advance(final float velocity, final long timestamp, final View view, final ValueCache spring) {
    curve.getPosition(velocity, cache);
    float period = cache[1];
    // A zero cache[1] clears running and returns cache[2] unchanged.
    if (period == 0.0f) {
      running = false;
      return cache[2];
    }

    if (Float.isNaN(lastCycle)) {
      throw null;
    }

    long elapsed = timestamp - lastTime;
    // Elapsed nanoseconds times 1e-9 gives seconds, which are scaled by cache[1] and wrapped with
    // % 1.0. For example, lastCycle 0.9 with 0.5 s elapsed and cache[1] of 0.4 gives 1.1, which
    // wraps to 0.1.
    lastCycle = (float) ((lastCycle + elapsed * 1e-9 * period) % 1.0);
    throw null;
  }

  public abstract boolean isRunning(final View view, final float velocity, final long timestamp, final ValueCache spring);

  public static class DefaultValueAnimator extends ViewValueAnimator {
    @Override
    public boolean isRunning(final View view, final float velocity, final long timestamp, final ValueCache spring) {
      return running;
    }

    public boolean applyRotation(final View target, final ValueCache spring, final float velocity, final long timestamp,
                                 double x, double y) {
      // atan2(y, x) converted to degrees gives the path direction; for example, x 0 and y 1 adds
      // 90 degrees.
      target.setRotation(advance(velocity, timestamp, target, spring) + (float)Math.toDegrees(Math.atan2(y, x)));
      return running;
    }
  }
}
