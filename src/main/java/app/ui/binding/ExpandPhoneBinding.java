/*
 * Inflates or binds a screen made of four included sub-layouts and wraps each in its own binding:
 * cleanup failed, cleanup performed, clear and progress. bind finds each container by ID, hands it
 * to that sub-binding's bind, and builds the outer binding only after all four succeed. getRoot
 * returns the LinearLayout root. A missing view, whether outer or inner, ends in a
 * NullPointerException naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class ExpandPhoneBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CleanupFailedBinding cleanupFailedLayout;

  @NonNull
  public final CleanupPerformedBinding cleanupPerformedLayout;

  @NonNull
  public final ClearLayoutBinding clearLayout;

  @NonNull
  public final ProgressLayoutBinding progressLayout;

  private ExpandPhoneBinding(@NonNull LinearLayout rootView,
      @NonNull CleanupFailedBinding cleanupFailedLayout,
      @NonNull CleanupPerformedBinding cleanupPerformedLayout,
      @NonNull ClearLayoutBinding clearLayout, @NonNull ProgressLayoutBinding progressLayout) {
    this.rootView = rootView;
    this.cleanupFailedLayout = cleanupFailedLayout;
    this.cleanupPerformedLayout = cleanupPerformedLayout;
    this.clearLayout = clearLayout;
    this.progressLayout = progressLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout params without adding the
    // view. The add is done separately below so that bind always receives the inflated root rather
    // than the parent. If attachToParent is true and parent is null, the call fails at addView.
    View root = inflater.inflate(R.layout.fraexpandphone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandPhoneBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each sub-binding is built as soon as its container is found. So a view missing inside the
      // cleanup-failed layout throws from CleanupFailedBinding.bind before the later containers
      // are even looked up.
      id = R.id.expandphone_cleanup_failed_layout;
      View cleanupFailedLayout = ViewFinder.findViewById(rootView,
          R.id.expandphone_cleanup_failed_layout);
      if (cleanupFailedLayout == null) {
        break missingId;
      }
      CleanupFailedBinding binding_cleanupFailedLayout = CleanupFailedBinding.bind(cleanupFailedLayout);

      id = R.id.expandphone_cleanup_performed_layout;
      View cleanupPerformedLayout = ViewFinder.findViewById(rootView,
          R.id.expandphone_cleanup_performed_layout);
      if (cleanupPerformedLayout == null) {
        break missingId;
      }
      CleanupPerformedBinding binding_cleanupPerformedLayout = CleanupPerformedBinding.bind(cleanupPerformedLayout);

      id = R.id.expandphone_clear_layout;
      View clearLayout = ViewFinder.findViewById(rootView, R.id.expandphone_clear_layout);
      if (clearLayout == null) {
        break missingId;
      }
      ClearLayoutBinding binding_clearLayout = ClearLayoutBinding.bind(clearLayout);

      id = R.id.expandphone_progress_layout;
      View progressLayout = ViewFinder.findViewById(rootView, R.id.expandphone_progress_layout);
      if (progressLayout == null) {
        break missingId;
      }
      ProgressLayoutBinding binding_progressLayout = ProgressLayoutBinding.bind(progressLayout);

      // The root cast comes last, so a non-LinearLayout root is detected only after every
      // sub-binding has succeeded.
      return new ExpandPhoneBinding((LinearLayout) rootView, binding_cleanupFailedLayout,
          binding_cleanupPerformedLayout, binding_clearLayout, binding_progressLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
