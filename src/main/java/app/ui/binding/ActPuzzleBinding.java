/*
 * Binds the puzzle activity layout: a RelativeLayout root with a top Toolbar, a bottom
 * ActionMenuView, a RecyclerView grid, a progress spinner, a container and a KonfettiView. bind
 * resolves the six children through ViewFinder in a fixed order and casts each to its widget type.
 * It returns a binding holding all of them; the first null result aborts with a
 * NullPointerException that names that view's resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import views.ViewFinder;

/**
 * Instances are immutable holders: every field is final and set once by the private constructor,
 * so each new inflation of the layout needs a new binding.
 */
public final class ActPuzzleBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ActionMenuView bottomToolbar;

  @NonNull
  public final KonfettiView puzzleCelebrating;

  @NonNull
  public final RelativeLayout puzzleContainer;

  @NonNull
  public final RecyclerView puzzleGridView;

  @NonNull
  public final ProgressBar puzzleSpinner;

  @NonNull
  public final Toolbar toolbar;

  private ActPuzzleBinding(@NonNull RelativeLayout rootView,
      @NonNull ActionMenuView bottomToolbar, @NonNull KonfettiView puzzleCelebrating,
      @NonNull RelativeLayout puzzleContainer, @NonNull RecyclerView puzzleGridView,
      @NonNull ProgressBar puzzleSpinner, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bottomToolbar = bottomToolbar;
    this.puzzleCelebrating = puzzleCelebrating;
    this.puzzleContainer = puzzleContainer;
    this.puzzleGridView = puzzleGridView;
    this.puzzleSpinner = puzzleSpinner;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActPuzzleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActPuzzleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params suited to that parent.
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.act_puzzle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActPuzzleBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    // The labelled block is the single exit for failures: every break skips the constructor call
    // and falls through to the throw after the block.
    missingId: {
      id = R.id.bottomtoolbar;
      ActionMenuView bottomToolbar = (ActionMenuView) ViewFinder.findRequiredView(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.puzzle_celebrating;
      KonfettiView puzzleCelebrating = (KonfettiView) ViewFinder.findRequiredView(rootView, id);
      if (puzzleCelebrating == null) {
        break missingId;
      }

      id = R.id.puzzle_container;
      RelativeLayout puzzleContainer = (RelativeLayout) ViewFinder.findRequiredView(rootView, id);
      if (puzzleContainer == null) {
        break missingId;
      }

      id = R.id.puzzle_gridview;
      RecyclerView puzzleGridView = (RecyclerView) ViewFinder.findRequiredView(rootView, id);
      if (puzzleGridView == null) {
        break missingId;
      }

      id = R.id.puzzle_spinner;
      ProgressBar puzzleSpinner = (ProgressBar) ViewFinder.findRequiredView(rootView, id);
      if (puzzleSpinner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewFinder.findRequiredView(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActPuzzleBinding((RelativeLayout) rootView, bottomToolbar, puzzleCelebrating,
          puzzleContainer, puzzleGridView, puzzleSpinner, toolbar);
    }
    // Example: if R.id.puzzle_spinner is absent, the first four lookups succeed and id is then set
    // to R.id.puzzle_spinner. The null check breaks out, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
