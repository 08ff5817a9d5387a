/*
 * Background task that leaves the family and refreshes it through FamilyHelper. A SapiException
 * yields a message built from that error, and any other exception yields a generic one for the
 * 'exitfamily' key. SapiAsyncTask later passes either outcome on to the callback.
 */
package app.family;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public class ExitFamilyTask extends SapiAsyncTask<Void> {

    public ExitFamilyTask(Context context, TaskCallback callback) {
        super(context, callback);
    }


    @Override
    protected String getTaskName() {
        return "exitfamily";
    }

    @Override
    protected Void doInBackground(Void... params) {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        try {
            familyHelper.exitFamilyAndRefresh();
        } catch (SapiException e) {
            captureSapiError(e);
        } catch (Exception e) {
            captureGenericError();
        }

        return null;
    }
}
