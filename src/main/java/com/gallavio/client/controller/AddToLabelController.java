/*
 * Wraps a set of item ids, a target label and a source plugin into a pending commit and hands it
 * to the inherited commit along with the isOn flag. When the commit completes, the items are
 * passed to the label work scheduler with the label and the container's id. When onFinish runs, a
 * permanent error notification is shown whose detail text depends on isOn.
 */
package com.gallavio.client.controller;

import app.platform.ServiceLocator;

import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.Label;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import app.sync.refresh.RefreshablePlugin;

import java.util.Vector;

public class AddToLabelController extends UploadTrigger {

    public final void addItemsToLabel(Vector<Long> items, Label toLabel, boolean isOn, RefreshablePlugin source) {
        commit(new AddToLabelAction(items, toLabel, source), isOn);
    }

    public AddToLabelController(Controller controller) {
        super(controller);
    }

    private class AddToLabelAction extends PendingCommit {

        private Label label;

        public AddToLabelAction(Vector<Long> items, Label label, RefreshablePlugin container) {
            super(container, items);
            this.label = label;
        }
        
        /**
         * Puts the upload-failed text into the ${ERROR_DETAIL} slot of the container-specific
         * details when isOn is true, and the upload-pending text otherwise.
         */
        private void notifyFailure(boolean isOn) {
            // Prepare the failure message
            String details = StringUtils.replace(strings.getMessageWithFallback("add_to_label_failed_notification_details", container.getName()), "${ERROR_DETAIL}",
                    strings.getString(isOn ? "add_to_label_failed_notification_detail_upload_failed" : "add_to_label_failed_notification_detail_upload_pending"));

            // Report the error to the user
            ErrorNotification.create(
                    strings.getMessageWithFallback("notification_action_add_to_label", container.getName()),
                    details,
                    ErrorNotification.PersistenceType.PERMANENT)
            .show();
        }        

        @Override
        protected void onComplete() {
            Log.trace("AddToLabelAction", () -> commitLabel());
            // itemIds and container are inherited from PendingCommit and were set by the super
            // constructor call.
            ServiceLocator.getLabelWorkScheduler()
                    .addItemsToLabel(itemIds, label, container.getId());
        }

        @Override
        protected void onFinish(boolean isOn, boolean isAborted) {
            super.onFinish(isOn, isAborted);
            Log.debug("AddToLabelAction", () -> abortedMessage());

            // Runs on every call to onFinish, whether isAborted is true or false.
            notifyFailure(isOn);
        }

        private static String commitLabel() {
            return "commit";
        }

        private static String abortedMessage() {
            return "Commit aborted";
        }
    }
}
