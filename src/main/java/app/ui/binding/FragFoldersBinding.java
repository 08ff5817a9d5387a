/*
 * Binds the folders fragment layout: a FrameLayout root with breadcrumbs, a RecyclerView, a
 * progress bar, an empty-subfolder LinearLayout, a text view, and views for the empty root and no
 * connection. bind resolves seven views in a fixed order, wraps two of them in
 * SourceViewPlaceholderBinding and CallToActionBinding, and passes them all to the private
 * constructor. The first lookup that returns null aborts with a NullPointerException naming that
 * resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import moe.feng.common.view.breadcrumbs.BreadcrumbsView;

import views.ViewFinder;

public final class FragFoldersBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BreadcrumbsView breadcrumbs;

  @NonNull
  public final SourceViewPlaceholderBinding emptyRootView;

  @NonNull
  public final LinearLayout emptySubfolderView;

  @NonNull
  public final CallToActionBinding noConnectionView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar progress;

  /**
   * Receives bind's results in lookup order. The public fields hold the breadcrumbs, the two
   * nested bindings, the subfolder view, the list and the spinner.
   */
  private FragFoldersBinding(@NonNull FrameLayout rootView,
      @NonNull BreadcrumbsView breadcrumbs, @NonNull SourceViewPlaceholderBinding emptyRootView,
      @NonNull LinearLayout emptySubfolderView, @NonNull CallToActionBinding noConnectionView,
      @NonNull RecyclerView recyclerView, @NonNull ProgressBar progress,
      @NonNull TextView folderPicker) {
    this.rootView = rootView;
    this.breadcrumbs = breadcrumbs;
    this.emptyRootView = emptyRootView;
    this.emptySubfolderView = emptySubfolderView;
    this.noConnectionView = noConnectionView;
    this.recyclerView = recyclerView;
    this.progress = progress;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFoldersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives suitable layout params. attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fra_folders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFoldersBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.breadcrumbs_view;
      // BreadcrumbsView comes from an external library; the cast succeeds only if the layout
      // declares that class or a subclass.
      BreadcrumbsView breadcrumbs = (BreadcrumbsView) ViewFinder.findRequiredView(rootView, id);
      if (breadcrumbs == null) {
        break missingId;
      }

      id = R.id.folders_empty_root_view;
      View emptyRootView = ViewFinder.findRequiredView(rootView, id);
      if (emptyRootView == null) {
        break missingId;
      }
      SourceViewPlaceholderBinding binding_emptyRootView = SourceViewPlaceholderBinding.bind(emptyRootView);

      id = R.id.folders_empty_subfolder_view;
      LinearLayout emptySubfolderView = (LinearLayout) ViewFinder.findRequiredView(rootView, id);
      if (emptySubfolderView == null) {
        break missingId;
      }

      id = R.id.folders_no_connection_view;
      View noConnectionView = ViewFinder.findRequiredView(rootView, id);
      if (noConnectionView == null) {
        break missingId;
      }
      CallToActionBinding binding_noConnectionView = CallToActionBinding.bind(noConnectionView);

      id = R.id.folders_recyclerview;
      RecyclerView recyclerView = (RecyclerView) ViewFinder.findRequiredView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.folders_spinner;
      ProgressBar progress = (ProgressBar) ViewFinder.findRequiredView(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The text view is looked up under the id R.id.textView, so renaming that id in the layout
      // must be mirrored here.
      id = R.id.textView;
      TextView folderPicker = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (folderPicker == null) {
        break missingId;
      }

      return new FragFoldersBinding((FrameLayout) rootView, breadcrumbs, binding_emptyRootView,
          emptySubfolderView, binding_noConnectionView, recyclerView, progress, folderPicker);
    }
    // Example: with every view present except folders_spinner, id holds R.id.folders_spinner when
    // the block is left, and that is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
