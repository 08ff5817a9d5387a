/*
 * Renders JoinerController's state into the family joiner widget. The header text comes from
 * username, the icon from messageType, overall visibility from ready, and the progress swap from
 * pending. connect rebuilds the button row as decline then OK, wiring decline to actionSync and OK
 * to actionAsync, then marks the widget ready. Buttons are created at runtime, so clearButtons
 * must run before any rebuild or the captions would repeat.
 */
package app.family;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.gallavio.client.controller.JoinerController;
import com.gallavio.zefiro.R;

public abstract class JoinerWidgetPresenter extends JoinerController {

  private View rootView;

  /**
   * Package-private, so only subclasses in app.family can construct it.
   */
  JoinerWidgetPresenter(View container) {
    this.rootView = container;
  }

  /**
   * Declines without the prompt: runs the fallback action, as the decline button does.
   */
  public void declineJoin(String token) {
    createFallbackAction().run();
  }

  /**
   * Both click helpers ignore the clicked view and only run the action given.
   */
  private static void runSecondaryAction(Runnable action, View ignored) {
    action.run();
  }

  private static void runPrimaryAction(Runnable action, View ignored) {
    action.run();
  }

  @Override
  protected void connect(String token, String actionOk, String actionDecline, Runnable actionAsync,
      Runnable actionSync) {
    ViewGroup parent = rootView.findViewById(
        R.id.familyjoinerwidget_button_container);
    clearButtons();
    // The token argument is shown as the header text through username.
    setUsername(token);

    setMessageType(MessageType.GENERIC);
    // Decline is added before OK, so it comes first in the container's child order.
    addButton(parent, actionDecline)
        .setOnClickListener(view -> runSecondaryAction(actionSync, view));

    addButton(parent, actionOk)
        .setOnClickListener(view -> runPrimaryAction(actionAsync, view));

    setReady(true);
  }

  @Override
  protected void updateProgress() {
    ProgressBar progressView = rootView.findViewById(R.id.familyjoinerwidget_progress);
    // While pending, the progress bar replaces the buttons and text. INVISIBLE keeps their layout
    // space, so the widget does not change size.
    if (pending) {
      progressView.setVisibility(View.VISIBLE);
      this.rootView.findViewById(R.id.familyjoinerwidget_button_container)
          .setVisibility(View.INVISIBLE);

      rootView.findViewById(R.id.familyjoinerwidget_imageandtextlayout)
          .setVisibility(View.INVISIBLE);

    } else {
      progressView.setVisibility(View.INVISIBLE);
      this.rootView.findViewById(R.id.familyjoinerwidget_button_container)
          .setVisibility(View.VISIBLE);

      rootView.findViewById(R.id.familyjoinerwidget_imageandtextlayout)
          .setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void updateButtons() {
    ImageView icon = rootView.findViewById(
        R.id.familyjoinerwidget_icon);

    // SUCCESS and ERROR each show their own drawable. GENERIC, and any other type, removes the
    // icon with GONE.
    switch (messageType) {
      case SUCCESS:
        icon.setImageResource(2131231648);
        icon.setVisibility(View.VISIBLE);
        break;
      case ERROR:
        icon.setImageResource(2131231440);
        icon.setVisibility(View.VISIBLE);
        break;
      default:
        icon.setVisibility(View.GONE);
        break;
    }
  }

  @Override
  protected void updateHeader() {
    TextView familyPin = rootView.findViewById(R.id.txt_familyjoiner);
    // Layouts without this text view are left as they are, with no error.
    if (familyPin == null) {
      return;
    }

    familyPin.setText(username);
  }

  @Override
  protected void updateMessage() {
    View messageContainer = rootView.findViewById(R.id.familyjoinerwidget);

    if (messageContainer == null) {
      return;
    }

    // GONE also removes the widget's space from its parent layout.
    if (ready) {
      messageContainer.setVisibility(View.VISIBLE);
    } else {
      messageContainer.setVisibility(View.GONE);
    }
  }

  protected Button addButton(ViewGroup container, String caption) {
    Button b = new AppCompatButton(container.getContext());
    b.setText(caption);
    container.addView(b);
    return b;
  }

  protected void clearButtons() {
    ViewGroup parent = rootView.findViewById(R.id.familyjoinerwidget_button_container);
    // Removes every child of the container, not only the buttons added here.
    parent.removeAllViews();
  }
}
