/*
 * Shared interpolator constants plus helpers that interpolate floats and ints by a progress
 * fraction.
 */
package app.ui.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import t0.a_2;
import t0.b_2;
import t0.c_2;

public class Interpolators {

  public static final TimeInterpolator LINEAR = new LinearInterpolator();
  public static final TimeInterpolator FAST_OUT_SLOW_IN = new b_2();
  public static final TimeInterpolator FAST_OUT_LINEAR_IN = new a_2();
  public static final TimeInterpolator LINEAR_OUT_SLOW_IN = new c_2();
  public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

  /** Clamps the value between start and end */
  public static float lerpClamped(float start, float end, float rangeStart, float rangeEnd, float value) {
    if (value < rangeStart) {
      return start;
    }
    if (value > rangeEnd) {
      return end;
    }
    // Maps value from the range to a 0..1 fraction first. For example, start 0, end 100, range
    // 10..20 and value 15 give a fraction of 0.5 and a result of 50.
    return lerp(start, end, (value - rangeStart) / (rangeEnd - rangeStart));
  }

  public static int lerpInt(int start, int end, float progress) {
    // Only the delta is rounded, so start and end come out exactly at 0 and 1. For example, 10 to
    // 20 at 0.25 gives 10 + round(2.5) = 13.
    return start + Math.round(progress * (end - start));
  }

  public static float lerp(float start, float end, float progress) {
    // Not clamped: progress outside 0..1 extrapolates beyond start or end.
    return start + progress * (end - start);
  }
}
