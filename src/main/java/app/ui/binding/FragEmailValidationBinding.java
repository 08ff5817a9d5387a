/*
 * Binds the email validation fragment layout: a LinearLayout root with a card, an icon, two text
 * views, a progress bar, and buttons to send the email or change the address. Only the
 * three-argument inflate is offered, so callers must give a parent (or null) and say whether to
 * attach. bind looks up seven children in order and stops at the first null result, throwing a
 * NullPointerException that names its resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class FragEmailValidationBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button changeEmailButton;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView mainEmailText;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final Button sendEmailButton;

  @NonNull
  public final TextView text;

  private FragEmailValidationBinding(@NonNull LinearLayout rootView,
      @NonNull Button changeEmailButton, @NonNull CardView card, @NonNull ImageView icon,
      @NonNull LinearLayout rootLayout, @NonNull TextView mainEmailText,
      @NonNull ContentLoadingProgressBar progress, @NonNull Button sendEmailButton,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.changeEmailButton = changeEmailButton;
    this.card = card;
    this.icon = icon;
    this.mainEmailText = mainEmailText;
    this.progress = progress;
    this.sendEmailButton = sendEmailButton;
    this.text = text;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragEmailValidationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attachToRoot false yields layout params suited to that parent.
    // A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fra_email_validation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragEmailValidationBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.btn_change_email_address;
      Button changeEmailButton = (Button) ViewFinder.findRequiredView(rootView, id);
      if (changeEmailButton == null) {
        break missingId;
      }

      id = R.id.email_validation_card;
      CardView card = (CardView) ViewFinder.findRequiredView(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.email_validation_icon;
      ImageView icon = (ImageView) ViewFinder.findRequiredView(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The root needs no lookup and is cast directly. This cast runs before the later lookups, so
      // a root that is not a LinearLayout fails here with ClassCastException.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.email_validation_main_email_text;
      TextView mainEmailText = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (mainEmailText == null) {
        break missingId;
      }

      id = R.id.email_validation_progress;
      // ContentLoadingProgressBar is the androidx bar that delays showing and hiding; the cast
      // requires the layout to declare that class.
      ContentLoadingProgressBar progress =
          (ContentLoadingProgressBar) ViewFinder.findRequiredView(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.email_validation_send_email_button;
      Button sendEmailButton = (Button) ViewFinder.findRequiredView(rootView, id);
      if (sendEmailButton == null) {
        break missingId;
      }

      id = R.id.email_validation_text;
      TextView text = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (text == null) {
        break missingId;
      }

      // rootView is cast again here; both casts yield the same LinearLayout object.
      return new FragEmailValidationBinding((LinearLayout) rootView, changeEmailButton, card, icon,
          rootLayout, mainEmailText, progress, sendEmailButton, text);
    }
    // Example: if R.id.email_validation_text is missing, six lookups pass and id holds that last
    // id, so the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
