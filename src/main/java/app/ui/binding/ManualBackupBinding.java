/*
 * Binds a LinearLayout containing a hint TextView, a RecyclerView and a ProgressBar, and exposes
 * the three children as fields. Unlike the other bindings here, it offers no inflate and no
 * getRoot, so callers must keep their own reference to the root view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class ManualBackupBinding {
  @NonNull
  public final TextView hintText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar spinner;

  /**
   * rootView is accepted but not stored. The cast in bind still requires it to be a LinearLayout.
   */
  private ManualBackupBinding(@NonNull LinearLayout rootView, @NonNull TextView hintText,
      @NonNull RecyclerView recyclerView, @NonNull ProgressBar spinner) {
    this.hintText = hintText;
    this.recyclerView = recyclerView;
    this.spinner = spinner;
  }

  @NonNull
  public static ManualBackupBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order hint, recycler view, spinner. A null at any step leaves id on that
    // view's ID, so the message names it.
    missingId: {
      id = R.id.fragment_manual_backup_hint;
      TextView hintText = (TextView) ViewFinder.findViewById(rootView,
          R.id.fragment_manual_backup_hint);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.fragment_manual_backup_recyclerview;
      RecyclerView recyclerView = (RecyclerView) ViewFinder.findViewById(rootView,
          R.id.fragment_manual_backup_recyclerview);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.fragment_manual_backup_spinner;
      ProgressBar spinner = (ProgressBar) ViewFinder.findViewById(rootView,
          R.id.fragment_manual_backup_spinner);
      if (spinner == null) {
        break missingId;
      }

      return new ManualBackupBinding((LinearLayout) rootView, hintText, recyclerView, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
