/*
 * Binds the folder links fragment layout, a FrameLayout root holding an empty placeholder, a
 * no-connection view, a progress bar and the RecyclerView of links. bind finds each child in order
 * and wraps the two placeholder roots in SourceViewPlaceholderBinding and CallToActionBinding. The
 * first null lookup ends binding with a NullPointerException naming that id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class FragFolderLinksBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SourceViewPlaceholderBinding folderLinksEmpty;

  @NonNull
  public final CallToActionBinding folderLinksNoConnection;

  @NonNull
  public final ProgressBar folderLinksProgress;

  @NonNull
  public final RecyclerView folderLinksRecyclerview;

  /**
   * Constructor parameter names differ from the public field names; each folderLinks field gets
   * the parameter in the same position.
   */
  private FragFolderLinksBinding(@NonNull FrameLayout rootView,
      @NonNull SourceViewPlaceholderBinding emptyView,
      @NonNull CallToActionBinding noConnectionView, @NonNull ProgressBar progress,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.folderLinksEmpty = emptyView;
    this.folderLinksNoConnection = noConnectionView;
    this.folderLinksProgress = progress;
    this.folderLinksRecyclerview = recyclerView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFolderLinksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Attaching happens through addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fra_folder_links, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFolderLinksBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.folder_links_empty;
      View emptyView = ViewFinder.findRequiredView(rootView, id);
      if (emptyView == null) {
        break missingId;
      }
      // Any exception thrown by SourceViewPlaceholderBinding.bind propagates at once, before the
      // remaining ids are checked.
      SourceViewPlaceholderBinding binding_emptyView = SourceViewPlaceholderBinding.bind(emptyView);

      id = R.id.folder_links_no_connection;
      View noConnectionView = ViewFinder.findRequiredView(rootView, id);
      if (noConnectionView == null) {
        break missingId;
      }
      CallToActionBinding binding_noConnectionView = CallToActionBinding.bind(noConnectionView);

      id = R.id.folder_links_progress;
      ProgressBar progress = (ProgressBar) ViewFinder.findRequiredView(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.folder_links_recyclerview;
      RecyclerView recyclerView = (RecyclerView) ViewFinder.findRequiredView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragFolderLinksBinding((FrameLayout) rootView, binding_emptyView,
          binding_noConnectionView, progress, recyclerView);
    }
    // Example: if folder_links_progress is missing, both nested bindings are already built but
    // dropped, and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
