/*
 * Extends the shared user-data reset with Android-side cleanup. After the superclass reset it
 * clears contact data, pending uploads and the cloud delete queue, then resets the sync helper.
 * The steps run in a fixed order, and an IOException in the contact step does not stop the later
 * ones.
 */
package app.family;

import android.content.Context;

import app.download.CloudDeleteQueue;
import app.permissions.Permissions;
import app.sync.config.AccountSettings;
import app.sync.config.SyncRegistry;
import app.sync.config.SyncSettings;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.contacts.sync.PimDataResetter;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Log;

import java.io.IOException;

public class AndroidUserDataDeleter extends UserDataDeleter {
    public AndroidUserDataDeleter(Controller controller, Context context) {
        super(controller);
        this.context = context;
    }

    private Context context;

    @Override
    public void resetUserData() {
        super.resetUserData();
        try {
            // Contact data is reset only when contacts permission is granted; without it this step
            // is skipped and nothing is logged.
            if (Permissions.PermissionChecker.of(context).hasContactsPermission()) {
                AccountSettings account = SyncRegistry.getInstance().getAccountSettings();
                SyncSettings settings = SyncRegistry.getInstance().getSyncSettings();
                PimDataResetter adapter = new PimDataResetter(context, account, settings);
                adapter.reset();
            }
        } catch (IOException e) {
            // The IOException is only logged, so uploads, the delete queue and app state are still
            // cleared.
            Log.error("AndroidUserDataDeleter", "Failed to reset PIM data", e);
        }

        PendingUploadRepository.getInstance(context).clearAll();
        CloudDeleteQueue.getInstance(context).clearAll();
        resetAppState();
    }

    /**
     * Overridable hook that resetUserData runs last; the default resets the sync helper.
     */
    protected void resetAppState() {
        AppInitializer.getInstanceCompat(context).getSyncHelper().reset();
    }
}
