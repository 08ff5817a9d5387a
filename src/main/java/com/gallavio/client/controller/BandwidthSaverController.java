package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

import messages.MessageLookup;
import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import app.screen.ScreenView;

/**
 * Implements the full logic of the bandwidth saver.
 */
public class BandwidthSaverController {

    public static interface BandwidthTask {
        /**
         * Called with the file size limit to apply, zero when the transfer is not restricted.
         */
        boolean isBandwidthAvailable(long maxFileSize);

        /**
         * Called with true if the user accepted the transfer from the prompt, false when no prompt
         * was needed and the transfer can go ahead.
         */
        void complete(boolean confirmedAfterWarning);
    }

    /**
     * Defines the network state in terms of transfer policy
     */
    public enum NetworkTransferPolicy {
        TRANSFER_POLICY_WIFI,
        TRANSFER_POLICY_3G;

        public static NetworkTransferPolicy getCurrentNetworkPolicy() {
            if (ServiceLocator.getFeatureFlags().isMobileConnected()) {
                return TRANSFER_POLICY_3G;
            }
            return TRANSFER_POLICY_WIFI;
        }
    }

    /**
     * A task that also receives the user's refresh choice.
     */
    public static interface BandwidthTaskWithChoice extends BandwidthTask {
        void answer(boolean accepted, boolean refresh);
    }

    public interface DeclineAction extends Runnable {
    }

    private final Customization customization;
    private final Configuration configuration;
    private final MessageLookup strings;

    /**
     * Set to true only for policy 2. checkTransfer then passes the customized file size limit instead of
     * 0.
     */
    private boolean restricted = false;
    /**
     * Outcome of the last check; true only after the user accepts the prompt.
     */
    private boolean accepted = false;
    /**
     * Used by requestTransfer, so a decline there is only logged.
     */
    private DeclineAction declineAction = () -> logDecline();

    public BandwidthSaverController(Configuration configuration, Customization customization, MessageLookup strings) {
        this.configuration = configuration;
        this.customization = customization;
        this.strings = strings;
    }

    /**
     * Return the current transfer policy. By default, this is read from the
     * configuration.
     */
    public int getTransferPolicy() {
        return configuration.getBandwidthSaverStatus();
    }

    /**
     * Determines whether the Bandwidth restriction is needed, by consulting the
     * network state and the configuration.
     */
    public boolean isBandwidthSaverNeeded() {
        FeatureFlags features = ServiceLocator.getFeatureFlags();

        boolean isUnmetered = features.isWifiConnected();
        boolean isRoaming = features.isRoamingOnMobile();

        // These early returns leave restricted untouched. checkTransfer does not read it when the
        // result is false.
        if (isUnmetered) {
            // No restriction applies on this network
            return false;
        }

        int roamingStatus = configuration.getRoamingSaverStatus();
        if (isRoaming && roamingStatus == 2) {
            return false;
        }

        restricted = false;
        // Policy 2 always restricts, policy 1 restricts only on a metered network, and any other
        // value never does.
        switch (getTransferPolicy()) {
            case 2: {
                // Restricted policy: the task gets the customized file size limit
                restricted = true;
                return true;
            }
            case 1: {
                return features.isMobileConnected();
            }
        }
        return false;
    }

    /**
     * Give the result of the prompt to a bandwidth task
     *
     * @param screen in which screen to show the prompt
     * @param task   the task
     * @param action an action to be performed when the transfer get declined by the user
     */
    public void checkTransfer(ScreenView screen, BandwidthTask task, DeclineAction action, final boolean isDownload, final boolean isUploadEnabled, final boolean isRefreshEnabled) {
        if (!isBandwidthSaverNeeded()) {
            // No restriction applies
            accepted = false;
            task.complete(false);
            return;
        }

        Log.infoLazy("BandwidthSaverController", () -> getNeededMessage());
        // A task that reports false is completed with false, with no prompt shown.
        if (!task.isBandwidthAvailable(restricted ? customization.getBandwidthSaverMaxFileSize() : 0L)) {
            Log.infoLazy("BandwidthSaverController", () -> getAcceptedMessage());
            accepted = false;
            task.complete(false);
            return;
        }

        // With no screen there is no prompt, so the decline action runs at once.
        if (screen == null) {
            // The transfer is immediately declined
            accepted = false;
            action.run();
            return;
        }

        String message;
        // Download-only and upload-only transfers get their own wording, with a large-items
        // variant under policy 2. Both directions, or neither, use the generic question.
        if (isDownload && !isUploadEnabled) {
            // Download only message
            if (getTransferPolicy() == 2) {
                message = strings.getString("dialog_network_usage_for_large_items_warning_question_download");
            } else {
                message = strings.getString("dialog_network_usage_warning_question_download");
            }
        } else if (isUploadEnabled && !isDownload) {
            // Upload only message
            if (getTransferPolicy() == 2) {
                message = strings.getString("dialog_network_usage_for_large_items_warning_question_upload");
            } else {
                message = strings.getString("dialog_network_usage_warning_question_upload");
            }
        } else {
            // Upload & download message
            message = strings.getString("dialog_network_usage_warning_question");
        }

        final String yesLabel = strings.getString("dialog_network_usage_warning_answer_continue");
        final String noLabel;
        // With refresh enabled under policy 2, the refresh question replaces whichever direction
        // wording was chosen above.
        if (isRefreshEnabled) {
            if (getTransferPolicy() == 2) {
                message = strings.getString("dialog_network_usage_for_large_items_warning_question_refresh");
                noLabel = strings.getString("dialog_network_usage_warning_answer_refresh_without_large_items");
            } else {
                noLabel = strings.getString("dialog_network_usage_warning_answer_refresh_without_uploading");
            }
        } else {
            noLabel = strings.getString("dialog_network_usage_warning_answer_cancel");
        }

        Runnable acceptAction = () -> acceptTransfer(task);
        Runnable declineAction = () -> declineTransfer(action);
        // The title is empty. The result arrives later, through acceptTransfer or declineTransfer.
        ServiceLocator.getDialogManager().showTwoButtonDialog(screen, "", message, yesLabel, acceptAction, noLabel, declineAction);
    }

    private static void logDecline() {
        Log.infoLazy("BandwidthSaverController", () -> getDeclineMessage());
    }

    private static String getDeclineMessage() {
        return "User decline the task";
    }

    private static String getNeededMessage() {
        return "BWS is needed.";
    }

    private static String getAcceptedMessage() {
        return "Task accepted";
    }

    private void acceptTransfer(BandwidthTask task) {
        accepted = true;
        task.complete(true);
    }

    private void declineTransfer(DeclineAction declineAction) {
        accepted = false;
        declineAction.run();
    }

    /**
     * Asks the user whether he wants to use the network to make this transfer. Will call
     * the appropriate task methods depending on the user's choice or on the bandwidth saver
     * configuration. A declined transfer is only logged.
     */
    public void requestTransfer(ScreenView screen, BandwidthTask task, boolean isDownload, boolean isUploadEnabled, boolean isRefreshEnabled) {
        // Reset before the check so an earlier acceptance does not carry over.
        accepted = false;
        this.checkTransfer(screen, task, declineAction, isDownload, isUploadEnabled, isRefreshEnabled);
    }

}
