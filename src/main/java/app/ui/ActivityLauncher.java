/*
 * Starts activities plainly or for a result, from an activity, a context or a fragment.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public interface ActivityLauncher {
    void startForResult(Activity activity, Intent intent, int requestCode);
    void startActivity(Context context, Intent intent);
    void startFragmentForResult(Fragment fragment, Intent intent, int requestCode);
}
