/*
 * Marks a collaborative label refresh as pending in the controller's configuration and persists
 * the settings. It returns false after logging if either step throws.
 */
package app.maintenance;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.LogUtils;

/**
 * Triggers a refresh of the configuration so that the labels are fetched
 * again from the server
 */
public class TriggerCollaborativeLabelFromServerUpgrader implements FeatureUpgrader{

    private static String upgradeErrorMessage() { return "Error during upgrade"; }

    @Override
    public boolean upgrade() {

        try {
            // The flag is set before persistSettings so that the saved settings include it.
            Controller.getInstance().getConfiguration().setCollaborativeLabelRefreshPending(true);
            Controller.getInstance().getConfiguration().persistSettings();

            return true;
        } catch (Exception e) {
            LogUtils.error("TriggerCollaborativeLabelFromServerUpgrader",
                    TriggerCollaborativeLabelFromServerUpgrader::upgradeErrorMessage, e);
            return false;
        }
    }
}
