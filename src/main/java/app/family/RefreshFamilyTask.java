/*
 * Background task that saves the family through FamilyHelper and then refreshes it, reporting a
 * SapiException separately from any other failure.
 */
package app.family;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class RefreshFamilyTask extends SapiAsyncTask<Void> {
    public RefreshFamilyTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(Void... inviteEmail) {
        try {
            // Both calls share one try block, so if saving throws, the refresh is skipped.
            FamilyHelper.getInstance().saveFamily();
            FamilyHelper.getInstance().refreshFamily();
        } catch (SapiException e) {
            captureSapiError(e);
        } catch (Exception e) {
            captureGenericError();
        }

        return null;
    }

    @Override
    protected String getTaskName() {
        throw new AbstractMethodError();
    }
}
