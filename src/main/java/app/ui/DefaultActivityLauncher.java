/*
 * Forwards each launch straight to the matching Android call, adding no flags or checks.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class DefaultActivityLauncher implements ActivityLauncher {
    @Override
    public void startForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Context context, Intent intent) {
        // Callers pass an activity context, or an intent carrying FLAG_ACTIVITY_NEW_TASK, which
        // Android requires when starting from outside an activity.
        context.startActivity(intent);
    }

    @Override
    public void startFragmentForResult(Fragment fragment, Intent intent, int requestCode) {
        // The result is delivered to the fragment's onActivityResult.
        fragment.startActivityForResult(intent, requestCode);
    }
}
