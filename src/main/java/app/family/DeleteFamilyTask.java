/*
 * Background task that deletes the family and refreshes it through FamilyHelper. A SapiException
 * yields a message built from that error, and any other exception yields a generic message for the
 * 'deletefamily' key. SapiAsyncTask then reports success or that message.
 */
package app.family;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class DeleteFamilyTask extends SapiAsyncTask<Void> {

    public DeleteFamilyTask(Context context, TaskCallback callback) {
        super(context, callback);
    }


    @Override
    protected String getTaskName() {
        return "deletefamily";
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            FamilyHelper.getInstance().deleteFamilyAndRefresh();
        } catch (SapiException e) {
            captureSapiError(e);
        } catch (Exception e) {
            captureGenericError();
        }

        return null;
    }
}
