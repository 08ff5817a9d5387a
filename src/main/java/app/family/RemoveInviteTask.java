/*
 * Background task that removes invitations for the given e-mail addresses through FamilyHelper and
 * stores the invite vector it returns as the pending invites.
 */
package app.family;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

import java.util.Arrays;
import java.util.Vector;

public class RemoveInviteTask extends SapiAsyncTask<String> {
    public RemoveInviteTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(String... inviteEmail) {
        FamilyHelper familyHubSync = FamilyHelper.getInstance();
        Vector<String> emails = new Vector<>(Arrays.asList(inviteEmail));

        try {
            Vector<app.family.storage.FamilyModel.Invite> result = familyHubSync.removeInvites(emails);
            // Pending invites change only when removal succeeds. On an exception they keep their
            // previous value and the error is captured instead.
            familyHubSync.setPendingInvites(result);
        } catch (SapiException e) {
            captureSapiError(e);
        } catch (Exception e) {
            captureGenericError();
        }

        return null;
    }

    @Override
    protected String getTaskName() {
        return "removeinvite";
    }
}
