/*
 * Base for background tasks that report to a TaskCallback. Subclasses do the work in
 * doInBackground and call captureSapiError or captureGenericError on failure, which stores a
 * message looked up by task name. onPostExecute then calls onError with that message, or onSuccess
 * when none was stored. It calls neither when no callback was given.
 */
package app.family;

import android.content.Context;
import android.os.AsyncTask;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.sapisync.SapiException;

public abstract class SapiAsyncTask<T> extends AsyncTask<T, Void, Void> {

    TaskCallback callback;
    private String errorMessage = null;


    public SapiAsyncTask(Context context, TaskCallback callback) {
        this.callback = callback;
    }

    public SapiAsyncTask(Context context) {
        this(context, null);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (callback == null) {
            return;
        }

        if (errorMessage != null) {
            callback.onError(errorMessage);
        } else {
            callback.onSuccess();
        }
    }

    protected abstract String getTaskName();

    protected void captureGenericError() {
        errorMessage = FamilyHelper.getInstance().getMessage(getTaskName());
    }

    protected void captureSapiError(SapiException e) {
        errorMessage = FamilyHelper.getInstance().getErrorMessage(e, getTaskName());
    }
}
