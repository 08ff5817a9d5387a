/*
 * Binds a LinearLayout with a checkbox, a button, an image and a text view. bind looks them up in
 * that order and stops at the first null result with a NullPointerException naming its ID.
 * Otherwise it exposes the checkbox, button and text plus the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class ClearLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox alertCheckbox;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final TextView clearText;

  /**
   * clearImage must be present for bind to succeed, but it is not stored, so callers have no field
   * for it.
   */
  private ClearLayoutBinding(@NonNull LinearLayout rootView, @NonNull CheckBox alertCheckbox,
      @NonNull Button clearButton, @NonNull ImageView clearImage, @NonNull TextView clearText) {
    this.rootView = rootView;
    this.alertCheckbox = alertCheckbox;
    this.clearButton = clearButton;
    this.clearText = clearText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClearLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id first so the throw below reports the view that failed. With all four
    // present, control reaches the return and skips the throw.
    missingId: {
      id = R.id.expandphone_alert_checkbox;
      CheckBox alertCheckbox = (CheckBox) ViewFinder.findViewById(rootView,
          R.id.expandphone_alert_checkbox);
      if (alertCheckbox == null) {
        break missingId;
      }

      id = R.id.expandphone_clear_button;
      Button clearButton = (Button) ViewFinder.findViewById(rootView,
          R.id.expandphone_clear_button);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.expandphone_clear_img;
      ImageView clearImage = (ImageView) ViewFinder.findViewById(rootView,
          R.id.expandphone_clear_img);
      if (clearImage == null) {
        break missingId;
      }

      id = R.id.expandphone_clear_txt;
      TextView clearText = (TextView) ViewFinder.findViewById(rootView,
          R.id.expandphone_clear_txt);
      if (clearText == null) {
        break missingId;
      }

      return new ClearLayoutBinding((LinearLayout) rootView, alertCheckbox, clearButton, clearImage,
          clearText);
    }
    // This runs only after a break; getResourceName renders the failing ID in package:type/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
