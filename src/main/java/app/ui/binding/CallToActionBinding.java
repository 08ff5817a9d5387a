/*
 * Binds a call-to-action LinearLayout whose only required child is the primary image. bind throws
 * a NullPointerException naming that image's ID when it is absent, and getRoot returns the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class CallToActionBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind only succeeds if the primary image exists, but the image is not kept; only the root is
   * stored.
   */
  private CallToActionBinding(@NonNull LinearLayout rootView, @NonNull ImageView primaryImage) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallToActionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.laycalltoaction_primary_image;
      ImageView primaryImage = (ImageView) ViewFinder.findViewById(rootView,
          R.id.laycalltoaction_primary_image);
      if (primaryImage == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds, so a missing image is reported before a
      // wrong root type could raise ClassCastException.
      return new CallToActionBinding((LinearLayout) rootView, primaryImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
