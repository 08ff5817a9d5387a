/*
 * Refreshes family data in the background through FamilyHelper under the task name
 * "updatingfamily". Any exception goes to captureGenericError, and the result is always null.
 */
package app.family;

import android.content.Context;

import com.gallavio.client.controller.FamilyHelper;

public class FamilyUpdateTask extends SapiAsyncTask<String> {

  public FamilyUpdateTask(Context context, TaskCallback taskCallback) {
    super(context, taskCallback);
  }

  @Override
  protected Void doInBackground(String[] params) {
    final FamilyHelper instance = FamilyHelper.getInstance();
    try {
      instance.refreshFamily();
      return null;
    }
    catch (Exception ex) {
      captureGenericError();
      return null;
    }
  }

  @Override
  protected String getTaskName() {
    return "updatingfamily";
  }
}
