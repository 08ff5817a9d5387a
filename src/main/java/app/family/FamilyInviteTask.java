/*
 * Fetches a family invite link in the background while a progress dialog is shown. It then offers
 * the link through the system share chooser and logs an analytics event, or shows an error toast
 * when no link came back. It uses the constructor without a callback, so results are handled here
 * rather than through TaskCallback. State flows from onPreExecute (the progress id) through
 * doInBackground (the link) to onPostExecute.
 */
package app.family;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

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

import java.lang.ref.WeakReference;

public class FamilyInviteTask extends SapiAsyncTask<Void> {

    private ScreenView controller;
    /**
     * -1 means no progress dialog is open; onPreExecute stores the real id.
     */
    private int progressId = -1;
    private String inviteLink;
    /**
     * Weak reference, so the activity may be gone by the time the task finishes; each use checks
     * for null.
     */
    private WeakReference<Activity> activityRef;

    public FamilyInviteTask(ScreenView c) {
        super(c.getScreenActivity());
        activityRef = new WeakReference<>(c.getScreenActivity());
        controller = c;
    }

    @Override
    protected String getTaskName() {
        return "getinvitelink";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressId = Controller.getInstance().getSyncManager().showProgressDialog(controller, Controller.getInstance().getSourceManager().getString("share_get_link_preparing_link"));
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            inviteLink = FamilyHelper.getInstance().getInviteLink();
        } catch (SapiException e) {
            dismissProgress();
            captureSapiError(e);
        } catch (Exception e) {
            dismissProgress();
            captureGenericError();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        dismissProgress();

        if (inviteLink != null && !inviteLink.isEmpty()) {
            shareInviteLink();
        } else {
            Activity a = activityRef.get();
            if (a != null) {
                Toast.makeText(a,
                        Controller.getInstance().getSourceManager().getString("family_invite_via_third_party_app_generic_error"),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void dismissProgress() {
        // Closing is posted to the UI thread because this also runs from doInBackground on a
        // worker thread.
        if (progressId != -1) {
            if (controller != null) {
                controller.getScreenActivity().runOnUiThread( () -> completeInvite());
            }
        }
    }

    private void completeInvite() {
        Controller.getInstance().getSyncManager().closeProgressDialog(controller, progressId);
    }

    private void shareInviteLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Activity a = activityRef.get();
        if (a != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    a.getString(R.string.family_invite_via_third_party_app_text_and_link)
                            .replace("${LINK}", inviteLink));
            // The analytics event is logged only after the chooser starts, so it is skipped when
            // the activity is gone.
            a.startActivityForResult(createChooser(sendIntent), 0X88);
            logInviteEvent();
        }
    }

    private Intent createChooser(Intent sendIntent) {
        return Intent.createChooser(sendIntent,
                Controller.getInstance()
                        .getSourceManager()
                        .getString("family_invite_via_third_party_app_chooser_title"));
    }

    private void logInviteEvent() {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.ACTION, ExtraValue.FAMILY_INVITE);
        AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extras);
    }
}
