/*
 * Binds a LinearLayout with a progress image and a progress text view, both required by bind, and
 * keeps the text and the root. A missing view raises a NullPointerException with its resource
 * name.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class ProgressLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView progressText;

  /**
   * bind checks that progressImage is present, but it is not kept.
   */
  private ProgressLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView progressImage,
      @NonNull TextView progressText) {
    this.rootView = rootView;
    this.progressText = progressText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.expandphone_progress_img;
      ImageView progressImage = (ImageView) ViewFinder.findViewById(rootView,
          R.id.expandphone_progress_img);
      if (progressImage == null) {
        break missingId;
      }

      // If both views are absent, the image is the one reported, since its check runs first.
      id = R.id.expandphone_progress_txt;
      TextView progressText = (TextView) ViewFinder.findViewById(rootView,
          R.id.expandphone_progress_txt);
      if (progressText == null) {
        break missingId;
      }

      // The cast happens last, so a wrong root type surfaces as ClassCastException only after both
      // children were found.
      return new ProgressLayoutBinding((LinearLayout) rootView, progressImage, progressText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
