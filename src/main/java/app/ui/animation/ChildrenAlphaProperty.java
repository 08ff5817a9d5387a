/*
 * Animatable property that sets one alpha on every current child of a ViewGroup and remembers the
 * value in a view tag. get reads that tag and reports 1 (opaque) if nothing was set yet.
 */
package app.ui.animation;

import android.util.Property;
import android.view.ViewGroup;

import app.res2.TagIds;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

  public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

  private ChildrenAlphaProperty(String name) {
    super(Float.class, name);
  }

  @Override
  public Float get(ViewGroup group) {
    Float tag = (Float) group.getTag(TagIds.CHILDREN_ALPHA_TAG);
    if (tag != null) {
      return tag;
    }
    return 1F;
  }

  @Override
  public void set(ViewGroup group, Float alpha) {
    float value = alpha;
    group.setTag(TagIds.CHILDREN_ALPHA_TAG, value);
    int childCount = group.getChildCount();
    // Only children present at this moment get the value; children added later keep their own
    // alpha.
    for (int index = 0; index < childCount; index++) {
      group.getChildAt(index).setAlpha(value);
    }
  }
}
