/*
 * Binds the folder-picker fragment layout: a LinearLayout root with breadcrumbs, an empty-view
 * text, a RecyclerView, a progress bar and a hint label. bind resolves the five children through
 * ViewFinder in order and builds the binding only when none is null. Otherwise it throws
 * NullPointerException with the resource name of the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import moe.feng.common.view.breadcrumbs.BreadcrumbsView;

import views.ViewFinder;

public final class FragFoldersPickerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BreadcrumbsView breadcrumbs;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar progress;

  /**
   * Parameters follow the lookup order in bind; the public fields cover the breadcrumbs, empty
   * view, list and progress bar.
   */
  private FragFoldersPickerBinding(@NonNull LinearLayout rootView,
      @NonNull BreadcrumbsView breadcrumbs, @NonNull TextView emptyView,
      @NonNull RecyclerView recyclerView, @NonNull ProgressBar progress,
      @NonNull TextView selectLabelHint) {
    this.rootView = rootView;
    this.breadcrumbs = breadcrumbs;
    this.emptyView = emptyView;
    this.recyclerView = recyclerView;
    this.progress = progress;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFoldersPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; attaching is done by addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fra_folders_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFoldersPickerBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.breadcrumbs_view;
      BreadcrumbsView breadcrumbs = (BreadcrumbsView) ViewFinder.findRequiredView(rootView, id);
      if (breadcrumbs == null) {
        break missingId;
      }

      id = R.id.folders_picker_empty_view;
      TextView emptyView = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.folders_picker_recyclerview;
      RecyclerView recyclerView = (RecyclerView) ViewFinder.findRequiredView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.folders_picker_spinner;
      ProgressBar progress = (ProgressBar) ViewFinder.findRequiredView(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // select_label_hint must exist in the layout like every other id here, or bind throws even
      // though the other four views were found.
      id = R.id.select_label_hint;
      TextView selectLabelHint = (TextView) ViewFinder.findRequiredView(rootView, id);
      if (selectLabelHint == null) {
        break missingId;
      }

      return new FragFoldersPickerBinding((LinearLayout) rootView, breadcrumbs, emptyView,
          recyclerView, progress, selectLabelHint);
    }
    // Example: if R.id.folders_picker_recyclerview is missing, id holds it when the break fires,
    // so the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
