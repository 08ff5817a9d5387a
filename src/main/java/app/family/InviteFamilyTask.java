/*
 * Background task that sends family invitations for the given e-mail addresses and stores the
 * invite vector the helper returns as the pending invites. Failures go to the base class's error
 * capture. The context-only constructor installs a callback that posts a FamilyInvitesMessage on
 * the EventBus: code 0 on success, or code 1 with the error text and the invited addresses on
 * failure.
 */
package app.family;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.sapisync.SapiException;

import java.util.Arrays;
import java.util.Vector;

import eventbus.EventBus;

public class InviteFamilyTask extends SapiAsyncTask<String> {

    // copy of arguments passed to doInbackground, to use in callbacks
    private String[] inviteEmails = new String[0];

    public InviteFamilyTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Void doInBackground(String... inviteEmail) {
        FamilyHelper familyHubSync = FamilyHelper.getInstance();
        // Until this assignment runs, onError posts an empty address array.
        inviteEmails = inviteEmail;
        Vector<String> invites = new Vector<>(Arrays.asList(inviteEmail));

        try {
            Vector<app.family.storage.FamilyModel.Invite> result = familyHubSync.sendInvites(invites);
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
        return "invitefamily";
    }

    public InviteFamilyTask(Context context) {
        super(context);
        callback = new TaskCallback() {
            @Override
            public void onError(String message) {
                FamilyInvitesMessage mess = new FamilyInvitesMessage(1, message);
                mess.setInvites(inviteEmails);
                EventBus.getInstance().post(mess);
            }

            @Override
            public void onSuccess() {
                FamilyInvitesMessage mess = new FamilyInvitesMessage(0);
                EventBus.getInstance().post(mess);
            }
        };
    }
}
