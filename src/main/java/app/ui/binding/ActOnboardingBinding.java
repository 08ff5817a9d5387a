/*
 * Binds the onboarding activity layout, a RelativeLayout root holding a ViewPager carousel, a dots
 * indicator and two action buttons. bind looks up six views in a fixed order and wraps one of them
 * in DotsIndicatorBinding. It builds the binding only when every lookup returns non-null;
 * otherwise it throws NullPointerException naming the first missing id. The two inflate overloads
 * differ only in whether a parent is supplied.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.zefiro.R;
import com.google.android.material.button.MaterialButton;

import views.ViewFinder;

public final class ActOnboardingBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final DotsIndicatorBinding dotsIndicator;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  /**
   * Takes every view that bind resolved, in the same order as the lookups. Only the pager, the
   * dots indicator binding and the two buttons are exposed as fields.
   */
  private ActOnboardingBinding(@NonNull RelativeLayout rootView, @NonNull ViewPager pager,
      @NonNull RelativeLayout dotsIndicatorLayout, @NonNull DotsIndicatorBinding dotsIndicator,
      @NonNull LinearLayout signinFragmentContainer, @NonNull MaterialButton primaryButton,
      @NonNull MaterialButton secondaryButton) {
    this.rootView = rootView;
    this.pager = pager;
    this.dotsIndicator = dotsIndicator;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here; attaching is done by addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActOnboardingBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.onboarding_carousel_view;
      // The cast runs before the null check, which is harmless for null because casting null never
      // throws. A view of another type throws ClassCastException here.
      ViewPager pager = (ViewPager) ViewFinder.findRequiredView(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.onboarding_dots_indicator;
      RelativeLayout dotsIndicatorLayout = (RelativeLayout) ViewFinder.findRequiredView(rootView, id);
      if (dotsIndicatorLayout == null) {
        break missingId;
      }

      id = R.id.onboarding_dots_indicator_layout;
      View dotsIndicator = ViewFinder.findRequiredView(rootView, id);
      if (dotsIndicator == null) {
        break missingId;
      }
      DotsIndicatorBinding binding_dotsIndicator = DotsIndicatorBinding.bind(dotsIndicator);

      id = R.id.onboarding_signin_dialog_container;
      LinearLayout signinFragmentContainer = (LinearLayout) ViewFinder.findRequiredView(rootView, id);
      if (signinFragmentContainer == null) {
        break missingId;
      }

      id = R.id.onboarding_signin_primary_action_button;
      MaterialButton primaryButton = (MaterialButton) ViewFinder.findRequiredView(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.onboarding_signin_secondary_action_button;
      MaterialButton secondaryButton = (MaterialButton) ViewFinder.findRequiredView(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      // Reaching this line means all six lookups succeeded. The root cast assumes the inflated
      // layout's root is a RelativeLayout.
      return new ActOnboardingBinding((RelativeLayout) rootView, pager, dotsIndicatorLayout,
          binding_dotsIndicator, signinFragmentContainer, primaryButton, secondaryButton);
    }
    // Only the first missing view is reported, because each break leaves the block before later
    // ids are assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
