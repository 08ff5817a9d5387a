package com.gallavio.android.activities;

import android.os.AsyncTask;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import org.json.JSONObject;

/**
 * Joins a shared label with the token of its link, off the main thread, and tells the observer the
 * outcome on the main thread: OK with the joined label, LabelOwner when the label is the user's
 * own, Failed otherwise.
 */
public class JoinLabelAsyncTask extends AsyncTask<Void, Void, JoinLabelAsyncTask.LabelJoinObserver.JoinResult> {

    /**
     * Told once how the join ended.
     */
    public interface LabelJoinObserver {

        enum JoinResult {
            OK,
            LabelOwner,
            Failed
        }

        void onJoinResult(JoinResult result, Label label);
    }

    private final String token;
    private final LabelJoinObserver observer;
    private Label label;

    private JoinLabelAsyncTask(String token, LabelJoinObserver observer) {
        this.token = token;
        this.observer = observer;
    }

    public static JoinLabelAsyncTask create(String token, LabelJoinObserver observer) {
        return new JoinLabelAsyncTask(token, observer);
    }

    @Override
    protected LabelJoinObserver.JoinResult doInBackground(Void... params) {
        try {
            Configuration configuration = Controller.getInstance().getConfiguration();
            LabelSapiManager sapi = new LabelSapiManager(
                    new SapiHandler(configuration, configuration.createCredentialsHandler()),
                    new SapiSyncClient(configuration));
            JSONObject json = sapi.joinLabel(token);
            if (json == null) {
                return LabelJoinObserver.JoinResult.Failed;
            }
            // The joined label is stored as a labels sync stores it, so the screen it opens finds it.
            label = Controller.getInstance().getSourceHolder().syncSingleLabel(json);
            String owner = json.optString("owner", null);
            if (owner != null && owner.equals(configuration.getProfileModel().getUserId())) {
                return LabelJoinObserver.JoinResult.LabelOwner;
            }
            return LabelJoinObserver.JoinResult.OK;
        } catch (Exception e) {
            Log.error("JoinLabelAsyncTask", "Cannot join label", e);
            return LabelJoinObserver.JoinResult.Failed;
        }
    }

    @Override
    protected void onPostExecute(LabelJoinObserver.JoinResult result) {
        observer.onJoinResult(result, label);
    }
}
