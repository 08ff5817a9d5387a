/*
 * Wraps a DotsIndicator that is itself the layout root and needs no child lookups.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public final class DotsIndicatorBinding {
  @NonNull
  private final DotsIndicator rootView;

  private DotsIndicatorBinding(@NonNull DotsIndicator rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public DotsIndicator getRoot() {
    return rootView;
  }

  @NonNull
  public static DotsIndicatorBinding bind(@NonNull View rootView) {
    // This explicit check is the only guard against a null root. A root that is not a
    // DotsIndicator fails the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new DotsIndicatorBinding((DotsIndicator) rootView);
  }
}
