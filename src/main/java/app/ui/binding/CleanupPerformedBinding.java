/*
 * Binds a LinearLayout holding an image and a text view. bind requires both and checks the image
 * first, and the binding exposes only the text and the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class CleanupPerformedBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView performedText;

  /**
   * bind requires performedImage to exist, but it is not retained.
   */
  private CleanupPerformedBinding(@NonNull LinearLayout rootView, @NonNull ImageView performedImage,
      @NonNull TextView performedText) {
    this.rootView = rootView;
    this.performedText = performedText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CleanupPerformedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.expandphone_cleanup_performed_img;
      ImageView performedImage = (ImageView) ViewFinder.findViewById(rootView,
          R.id.expandphone_cleanup_performed_img);
      if (performedImage == null) {
        break missingId;
      }

      // This lookup runs only after the image was found. If it returns null, id now holds the text
      // view's ID, so the error names the text rather than the image.
      id = R.id.expandphone_cleanup_performed_txt;
      TextView performedText = (TextView) ViewFinder.findViewById(rootView,
          R.id.expandphone_cleanup_performed_txt);
      if (performedText == null) {
        break missingId;
      }

      return new CleanupPerformedBinding((LinearLayout) rootView, performedImage, performedText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
