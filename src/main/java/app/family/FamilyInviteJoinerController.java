/*
 * Drives the family-invite join widget. The constructor fills the inherited username, password and
 * token fields with the question, accept and decline captions, and adds an OK button. createAction
 * returns a Runnable that checks connectivity and then starts an AsyncTask. That task accepts the
 * invite in the background, then on the UI thread leaves a single OK button, shows a success or
 * error message and, on success, a toast. The OK button and createFallbackAction both remove the
 * stored PENDING_FAMILY_INVITE_TOKEN and call setReady(false).
 */
package app.family;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.AnalyticsHolder;
import app.screen.ScreenView;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;
import com.gallavio.zefiro.R;

/**
 * Executes the family join
 */
public class FamilyInviteJoinerController extends JoinerWidgetPresenter {

  /**
   * Screen on which the success toast is shown after a join.
   */
  protected ScreenView screen;
  private final View container;

  private FamilyInviteJoinerController(View container, ScreenView screen) {
    super(container);
    this.screen = screen;
    this.container = container;
    // The captions are bound before the OK button is added, and the button container is not
    // cleared here, so the constructor leaves exactly one OK button.
    bindTexts();
    attachOkButton();
  }

  /**
   * Appends without clearing, so callers that replace the buttons call clearButtons first, as
   * showInviteError and onPostExecute do.
   */
  private void attachOkButton() {
    ViewGroup parent = container.findViewById(
        R.id.familyjoinerwidget_button_container);

    addButton(parent, Controller.getInstance().getSourceManager().getString("dialog_ok"))
        .setOnClickListener(this::onOkClicked);
  }

  public static FamilyInviteJoinerController newInstance(View container, ScreenView screen) {
    return new FamilyInviteJoinerController(container, screen);
  }

  /**
   * Hides the widget, then drops the stored invite token so the invite is not offered again.
   */
  private void onOkClicked(View view) {
    setReady(false);
    Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
  }

  private void dismissInvite() {
    Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
    setReady(false);
  }

  private void bindTexts() {
    setUsername(
        Controller.getInstance().getSourceManager().getString("family_invite_pending_join_question")
    );
    setPassword(
        Controller.getInstance().getSourceManager().getString("family_invite_accept_invite")
    );
    setToken(Controller.getInstance().getSourceManager()
        .getString("family_invite_decline_invite")
    );
  }

  /**
   * Shows the join error for the pending invite with only the OK button, which dismisses it.
   */
  public void showInviteError(String token) {
    // Clearing first ensures only the OK button remains, not the accept and decline pair.
    clearButtons();
    attachOkButton();
    setMessageType(MessageType.ERROR);
    setUsername(Controller.getInstance().getSourceManager()
        .getString("user_message_for_error__generic__joiningfamily"));
    setReady(true);
  }

  public ScreenView getScreen() {
    return screen;
  }

  @Override
  protected Runnable createAction(String token) {
    // A new task is built on each createAction call, and an AsyncTask may execute only once, so
    // each returned Runnable can start the join only once.
    AsyncTask joinTask =
        new AsyncTask() {
          @Override
          protected Object doInBackground(Object[] params) {
            try {
              // params[0] is the token passed to execute in run. The stored token is removed only
              // when acceptInvite returns without throwing, so a failed join keeps it.
              FamilyHelper.getInstance().acceptInvite((String) params[0]);

              // Done. Delete the token
              Controller.getGlobalProperties()
                  .remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
            }
            catch (SapiException ex) {
              // A SapiException gets a specific message from FamilyHelper. Any other exception
              // gets the generic joining-family message.
              return new Result(false, FamilyHelper.getInstance().getJoinErrorMessage(ex));
            }
            catch (Exception ex) {
              return new Result(false, Controller.getInstance().getSourceManager()
                  .getString(
                      "user_message_for_error__generic__joiningfamily"));
            }

            return new Result(true,
                Controller.getInstance().getSourceManager().getString(
                    "family_joined_family_message"));
          }

          @Override
          protected void onPostExecute(Object rawResult) {
            // Runs on the UI thread and clears the pending state set in onPreExecute before the
            // result is shown.
            setPending(false);

            Result result = (Result) rawResult;
            clearButtons();
            attachOkButton();

            if (result.success) {
              setMessageType(MessageType.SUCCESS);
            } else {
              setMessageType(MessageType.ERROR);
            }

            // The outcome text goes into the header field that the presenter shows in its text
            // view.
            setUsername(result.message);

            if (result.success) {
              Controller.getInstance().getSyncManager()
                  .showToast(getScreen(),
                      Controller.getInstance().getSourceManager()
                          .getString("family_wall_importing_toast"));
            }
          }

          @Override
          protected void onPreExecute() {
            setPending(true);
          }

          // Carries the outcome and its message from doInBackground to onPostExecute.
          class Result {
            public final boolean success;
            public final String message;

            public Result(boolean success, String message) {
              this.success = success;
              this.message = message;
            }
          }
        };
    return new Runnable() {
      private void trackEvent() {
        final AnalyticsExtras _track = new AnalyticsExtras();
        _track.putValue(ExtraKey.ACTION,
            ExtraValue.FAMILY_ACCEPT);
        AnalyticsHolder.monitor.trackEvent(
            Event.FAMILYHUB, _track);
      }

      @Override
      public void run() {
        // The connectivity check runs only when the container's context is an Activity. That
        // Activity must also implement ScreenView, or the cast below throws. Any other context
        // starts the task unchecked.
        if (container.getContext() instanceof Activity) {
          final String _connectionError =
              Controller.getInstance().getSourceManager()
                  .getString("no_connection_toast");

          if (!Controller.getInstance().getSyncManager()
              .isConnectedOrShowMessage((ScreenView) container.getContext(), _connectionError)) {
            // Not connected: neither the task nor the analytics event is started.
            return;
          }
        }
        joinTask.execute(token);
        // The accept event is tracked only after the join task has been started.
        trackEvent();
      }
    };
  }

  /**
   * Returns an action that deletes the pending family invite and hides the widget.
   */
  @Override
  protected Runnable createFallbackAction() {
    // Wired to the decline button, which removes the token and hides the widget without contacting
    // the server.
    return () -> dismissInvite();
  }
}
