/*
 * Binds a LinearLayout and exposes its one required TextView, failedText, alongside the root. bind
 * throws a NullPointerException carrying the resource name if that text view is absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class CleanupFailedBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView failedText;

  private CleanupFailedBinding(@NonNull LinearLayout rootView, @NonNull TextView failedText) {
    this.rootView = rootView;
    this.failedText = failedText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CleanupFailedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.expandphone_cleanup_failed_txt;
      TextView failedText = (TextView) ViewFinder.findViewById(rootView,
          R.id.expandphone_cleanup_failed_txt);
      if (failedText == null) {
        break missingId;
      }

      // The root cast happens only after the lookup succeeds, so a missing text view is reported
      // before a root of the wrong type raises ClassCastException.
      return new CleanupFailedBinding((LinearLayout) rootView, failedText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
