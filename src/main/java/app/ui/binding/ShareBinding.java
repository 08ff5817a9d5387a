/*
 * Inflates or binds a FrameLayout whose single required child is a RecyclerView, exposed as
 * shareRecyclerView. A missing RecyclerView ends in a NullPointerException naming its ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class ShareBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView shareRecyclerView;

  private ShareBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView shareRecyclerView) {
    this.rootView = rootView;
    this.shareRecyclerView = shareRecyclerView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached so the parent only supplies layout params, then adds the view itself
    // when asked. This keeps the value passed to bind as the inflated root rather than the parent.
    // If attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.fra_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.share_recyclerview;
      RecyclerView shareRecyclerView = (RecyclerView) ViewFinder.findViewById(rootView,
          R.id.share_recyclerview);
      if (shareRecyclerView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException.
      return new ShareBinding((FrameLayout) rootView, shareRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
