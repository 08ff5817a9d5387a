/*
 * Animatable alpha property for Drawables that also works before KitKat. From KitKat on, it reads
 * and writes the drawable's own alpha. Below KitKat, Drawable.getAlpha is not available, so each
 * set value is also recorded in a map, and get reads from it with a default of 255.
 */
package app.ui.animation;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Property;

import java.util.WeakHashMap;

public class DrawableAlphaProperty extends Property<Drawable, Integer> {

  public static final Property<Drawable, Integer> DRAWABLE_ALPHA_COMPAT = new DrawableAlphaProperty();
  /**
   * Weak keys let drawables be garbage collected without being removed here.
   */
  private final WeakHashMap<Drawable, Integer> alphaMap = new WeakHashMap<>();

  private DrawableAlphaProperty() {
    super(Integer.class, "drawableAlphaCompat");
  }

  @Override
  public Integer get(Drawable drawable) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return drawable.getAlpha();
    }
    return alphaMap.containsKey(drawable) ? alphaMap.get(drawable) : 255;
  }

  @Override
  public void set(Drawable drawable, Integer alpha) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      alphaMap.put(drawable, alpha);
    }
    drawable.setAlpha(alpha);
  }
}
