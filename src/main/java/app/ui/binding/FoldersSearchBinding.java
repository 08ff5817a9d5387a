/*
 * Inflates or binds a folder search screen: a toolbar and search view, a RecyclerView, an
 * empty-query layout, a nested block bound through FullSourceFilterBinding, and a searching layout
 * with its image. bind checks seven IDs in order and throws a NullPointerException naming the
 * first one that is absent. It then exposes every view except the searching image as a public
 * field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class FoldersSearchBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emptySearchQuery;

  @NonNull
  public final FullSourceFilterBinding emptySearchView;

  @NonNull
  public final RecyclerView searchRecyclerView;

  @NonNull
  public final Toolbar searchToolbar;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final RelativeLayout searchingLayout;

  /**
   * bind requires searchingImage, but it is not kept; every other argument besides the root maps
   * to a public field.
   */
  private FoldersSearchBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout emptySearchQuery, @NonNull FullSourceFilterBinding emptySearchView,
      @NonNull RecyclerView searchRecyclerView, @NonNull Toolbar searchToolbar,
      @NonNull SearchView searchView, @NonNull RelativeLayout searchingLayout,
      @NonNull ImageView searchingImage) {
    this.rootView = rootView;
    this.emptySearchQuery = emptySearchQuery;
    this.emptySearchView = emptySearchView;
    this.searchRecyclerView = searchRecyclerView;
    this.searchToolbar = searchToolbar;
    this.searchView = searchView;
    this.searchingLayout = searchingLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FoldersSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params, then adds the view
    // when asked. If attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fra_folders_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FoldersSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.folders_empty_search_query;
      LinearLayout emptySearchQuery = (LinearLayout) ViewFinder.findViewById(rootView,
          R.id.folders_empty_search_query);
      if (emptySearchQuery == null) {
        break missingId;
      }

      // This container is typed only as View because it is handed whole to
      // FullSourceFilterBinding.bind. Anything that call throws propagates before the recycler
      // view and later IDs are checked.
      id = R.id.folders_empty_search_view;
      View emptySearchView = ViewFinder.findViewById(rootView, R.id.folders_empty_search_view);
      if (emptySearchView == null) {
        break missingId;
      }
      FullSourceFilterBinding binding_emptySearchView = FullSourceFilterBinding.bind(emptySearchView);

      id = R.id.folders_search_recyclerview;
      RecyclerView searchRecyclerView = (RecyclerView) ViewFinder.findViewById(rootView,
          R.id.folders_search_recyclerview);
      if (searchRecyclerView == null) {
        break missingId;
      }

      id = R.id.folders_search_toolbar;
      Toolbar searchToolbar = (Toolbar) ViewFinder.findViewById(rootView,
          R.id.folders_search_toolbar);
      if (searchToolbar == null) {
        break missingId;
      }

      id = R.id.folders_search_view;
      SearchView searchView = (SearchView) ViewFinder.findViewById(rootView,
          R.id.folders_search_view);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.folders_searching;
      RelativeLayout searchingLayout = (RelativeLayout) ViewFinder.findViewById(rootView,
          R.id.folders_searching);
      if (searchingLayout == null) {
        break missingId;
      }

      // This is the last check. If it fails, id holds folders_searching_image even though all six
      // earlier views were found.
      id = R.id.folders_searching_image;
      ImageView searchingImage = (ImageView) ViewFinder.findViewById(rootView,
          R.id.folders_searching_image);
      if (searchingImage == null) {
        break missingId;
      }

      // The root cast is deferred until after all lookups.
      return new FoldersSearchBinding((LinearLayout) rootView, emptySearchQuery,
          binding_emptySearchView, searchRecyclerView, searchToolbar, searchView, searchingLayout,
          searchingImage);
    }
    // For example, a missing search toolbar produces the fixed text followed by that ID's
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
