/*
 * Background task that removes one family member by user id and refreshes the family in a single
 * FamilyHelper call.
 */
package app.family;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class RemoveUserTask extends SapiAsyncTask<String> {
    public RemoveUserTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(String... userId) {
        FamilyHelper familyHubSync = FamilyHelper.getInstance();
        try {
            // Only the first argument is used. If the task is called with no arguments, the
            // resulting index error is caught by the generic handler.
            familyHubSync.removeMemberAndRefresh(userId[0]);
        } catch(SapiException e) {
            captureSapiError(e);
        } catch (Exception e) {
            captureGenericError();
        }

        return null;
    }

    @Override
    protected String getTaskName() {
        return "removeuser";
    }
}
