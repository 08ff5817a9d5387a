/*
 * Wraps an app bar layout and exposes its toolbar. bind checks, in a fixed order, that the search
 * view, tab layout, toolbar and progress spinner all exist under the root, then builds the
 * binding. The first absent one aborts with a NullPointerException naming that view's resource
 * entry.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.gallavio.android.activities.view.CustomFontTabLayout;
import com.gallavio.zefiro.R;
import com.google.android.material.appbar.AppBarLayout;

import views.ViewFinder;

public final class AppBarBinding {
  @NonNull
  public final Toolbar toolbar;

  /**
   * Receives every view that bind found but keeps only the toolbar, so callers reach nothing else
   * through this object. The rootView and appbar arguments are the same AppBarLayout object.
   */
  private AppBarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull SearchView searchView, @NonNull CustomFontTabLayout tabLayout,
      @NonNull Toolbar toolbar, @NonNull ProgressBar toolbarProgressSpinner) {
    this.toolbar = toolbar;
  }

  @NonNull
  public static AppBarBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so when a break leaves this block it still holds the ID
    // that came back null. Example: if searchView is found and tablayout is null, the message
    // names tablayout.
    missingId: {
      // The root itself is the app bar, so a root of another type fails here with
      // ClassCastException before any lookup runs.
      AppBarLayout appbar = (AppBarLayout) rootView;

      id = R.id.searchView;
      SearchView searchView = (SearchView) ViewFinder.findViewById(rootView, R.id.searchView);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.tablayout;
      CustomFontTabLayout tabLayout = (CustomFontTabLayout) ViewFinder.findViewById(rootView,
          R.id.tablayout);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewFinder.findViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_progress_spinner;
      ProgressBar toolbarProgressSpinner = (ProgressBar) ViewFinder.findViewById(rootView,
          R.id.toolbar_progress_spinner);
      if (toolbarProgressSpinner == null) {
        break missingId;
      }

      return new AppBarBinding((AppBarLayout) rootView, appbar, searchView, tabLayout, toolbar,
          toolbarProgressSpinner);
    }
    // getResourceName turns the numeric ID into package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
