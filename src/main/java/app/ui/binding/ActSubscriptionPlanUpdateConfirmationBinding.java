/*
 * Binds the subscription plan update confirmation screen, a ScrollView showing a card title,
 * description and price with a primary and a secondary MaterialButton. inflate builds
 * R.layout.activity_subscription_plan_update_confirmation and hands its root to bind. bind finds
 * the five views in order and either returns a binding holding all of them or throws
 * NullPointerException naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallavio.zefiro.R;
import com.google.android.material.button.MaterialButton;

import views.ViewFinder;

public final class ActSubscriptionPlanUpdateConfirmationBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView price;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  private ActSubscriptionPlanUpdateConfirmationBinding(@NonNull ScrollView rootView,
      @NonNull TextView description, @NonNull TextView price, @NonNull TextView title,
      @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton) {
    this.rootView = rootView;
    this.description = description;
    this.price = price;
    this.title = title;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSubscriptionPlanUpdateConfirmationBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-specific layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSubscriptionPlanUpdateConfirmationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attachToParent true with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.activity_subscription_plan_update_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSubscriptionPlanUpdateConfirmationBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.activity_confirmation_card_description;
      // A view with this id but another type throws ClassCastException rather than the
      // missing-view exception.
      TextView description = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_card_price;
      TextView price = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_card_title;
      TextView title = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_primary_button;
      MaterialButton primaryButton = (MaterialButton) ViewFinder.findRequiredView(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_secondary_button;
      MaterialButton secondaryButton = (MaterialButton) ViewFinder.findRequiredView(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      // The root cast assumes the layout's root is a ScrollView; the five children are passed in
      // lookup order.
      return new ActSubscriptionPlanUpdateConfirmationBinding((ScrollView) rootView, description, price, title,
          primaryButton, secondaryButton);
    }
    // getResourceName throws Resources.NotFoundException if id names no resource, so the message
    // relies on id coming from R.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
