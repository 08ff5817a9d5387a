/*
 * Shows the face labels screen with a menu item for turning the face feature off. The item's
 * visibility follows a stream of feature statuses: it is shown only when the status says the user
 * may deactivate the feature. Picking the item opens a confirmation. Confirming runs the disable
 * call on an I/O thread, closes the host activity on success and shows a toast on failure.
 * Subscriptions go into lifecycleDisposable(), and both dependencies are fetched in onCreate
 * before any menu callback uses them.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.wiring.AppFactory;

import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.features.model.Feature;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import schedulers.MainThreadScheduler;

import io.reactivex.schedulers.Schedulers;

public class FaceLabelsFragment extends LabelsFragment {
    private static String LOG_TAG = "FaceLabelsFragment";

    private DialogManager dialogs;
    private FaceFeatureCompat featureRepository;

    /**
     * Both dependencies are read from AppFactory here. The menu and click handlers dereference
     * them, so they rely on onCreate having run first.
     */
    private void initDependencies() {
        dialogs = AppFactory.getDialogManager();
        featureRepository = AppFactory.createSyncStatusStore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDependencies();
    }

    /**
     * The item is visible exactly when the status reports that the user may deactivate the
     * feature.
     */
    private static void updateMenuVisibility(MenuItem item, Feature featureStatus) throws Exception {
        item.setVisible(featureStatus.isDeactivatableByUser());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.menu_labels_face, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The method returns true for every item after calling super, whether or not it is the
        // disable item.
        if (item.getItemId() == R.id.menuid_face_disable) {
            showDisableConfirmation();
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem disableFaceFeatureMenuItem = menu.findItem(R.id.menuid_face_disable);

        // If the menu lacks the disable item, nothing is subscribed.
        if (disableFaceFeatureMenuItem == null) {
            return;
        }

        // Each call adds a subscription to lifecycleDisposable(). The filter passes only statuses that
        // would change visibility, so setVisible runs only on a real change.
        lifecycleDisposable().add(featureRepository.getFeatureStatus()
                .filter(featureStatus -> isVisibilityChanged(disableFaceFeatureMenuItem, featureStatus))
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(featureStatus -> updateMenuVisibility(disableFaceFeatureMenuItem, featureStatus), RxUtils.LOG_ERROR));
    }

    /**
     * Example: a status that is deactivatable with the item hidden gives true != false, so it
     * passes and the item is shown. The same status with the item already visible gives false and
     * is dropped.
     */
    private static boolean isVisibilityChanged(MenuItem item, Feature featureStatusUpdate) throws Exception {
        return featureStatusUpdate.isDeactivatableByUser() != item.isVisible();
    }

    private void showDisableConfirmation() {
        String title = getResources().getString(R.string.dialog_disable_face_recognition_title);
        String message = getResources().getString(R.string.dialog_disable_face_recognition_message);
        String cancelButtonText = getResources().getString(R.string.dialog_disable_face_recognition_cancel_button);
        String disableButtonText = getResources().getString(R.string.dialog_disable_face_recognition_disable_button);

        // The confirm button runs startDisable. The cancel button runs an empty action, so
        // cancelling only closes the dialog.
        dialogs.createDialog(
                getActivity(),
                title,
                message,
                disableButtonText,
                this::startDisable,
                cancelButtonText,
                () -> {});
    }

    private void startDisable() {
        // The toast is shown before the disable work is subscribed, so the user sees feedback
        // right away.
        Toast.makeText(getActivity(), R.string.toast_disable_face_in_progress, Toast.LENGTH_SHORT).show();

        // The disable call runs on the I/O scheduler and its result is handled on the main thread.
        // Adding it to lifecycleDisposable() ties the subscription to the fragment's lifecycle.
        lifecycleDisposable().add(featureRepository.disableFaceFeatureCompletable()
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onDisableSuccess, this::onDisableError));
    }

    private static String disableSuccessMessage() {
        return "Face feature disabled";
    }

    private void onDisableSuccess() {
        // The message is passed as a supplier, so the string is produced only when the log call
        // uses it.
        Log.infoLazy(LOG_TAG, FaceLabelsFragment::disableSuccessMessage);

        // On success, the host activity is finished, leaving the face labels screen.
        getActivity().finish();
    }

    private static String disableErrorMessage() {
        return "Error disabling face feature";
    }

    private void onDisableError(Throwable e) {
        Log.errorLazy(LOG_TAG, FaceLabelsFragment::disableErrorMessage, e);
        // On error the screen stays open, so the user can pick the disable item again.
        Toast.makeText(getActivity(), R.string.toast_disable_face_recognition_error, Toast.LENGTH_SHORT).show();
    }
}
