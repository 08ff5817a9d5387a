/*
 * Binds the folder-picker activity layout: a LinearLayout root with an app bar, an add button and
 * a FragmentContainerView. bind resolves the three views in order through ViewFinder and wraps the
 * app bar in its own AppBarBinding. The first lookup that returns null ends the labelled block,
 * and the id still held in id becomes the error message.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;

import com.gallavio.zefiro.R;

import views.ViewFinder;

public final class ActFoldersPickerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarBinding appBar;

  @NonNull
  public final Button addButton;

  @NonNull
  public final FragmentContainerView foldersPickerFragment;

  private ActFoldersPickerBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding appBar,
      @NonNull Button addButton, @NonNull FragmentContainerView foldersPickerFragment) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.addButton = addButton;
    this.foldersPickerFragment = foldersPickerFragment;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActFoldersPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActFoldersPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params from that parent.
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.act_folders_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActFoldersPickerBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    missingId: {
      id = R.id.appbar;
      View appbar = ViewFinder.findRequiredView(rootView, id);
      if (appbar == null) {
        break missingId;
      }
      AppBarBinding binding_appbar = AppBarBinding.bind(appbar);

      id = R.id.folders_picker_add_button;
      Button addButton = (Button) ViewFinder.findRequiredView(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.folders_picker_fragment;
      FragmentContainerView foldersPickerFragment =
          (FragmentContainerView) ViewFinder.findRequiredView(rootView, id);
      if (foldersPickerFragment == null) {
        break missingId;
      }

      return new ActFoldersPickerBinding((LinearLayout) rootView, binding_appbar, addButton,
          foldersPickerFragment);
    }
    // Example: if the add button lookup returns null, id still holds
    // R.id.folders_picker_add_button, so the exception names that resource. getResourceName
    // returns the full package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
