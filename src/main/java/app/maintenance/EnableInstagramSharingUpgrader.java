/*
 * Follows the same steps as the legacy variant, but for the plugin with id 2048. When that plugin
 * is found, its config gets status 159 and a one-element pending origins list, is saved, and the
 * method returns true; a missing plugin gives false.
 */
package app.maintenance;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;

import java.util.Arrays;
import java.util.List;

public class EnableInstagramSharingUpgrader implements FeatureUpgrader {

    @Override
    public boolean upgrade() {

        RefreshablePlugin plugin = Controller.getInstance().getConnector().getSourceById(2048);
        if (plugin != null) {
            plugin.getConfig().setStatus(159);

            // Map the Mapped Plugins list manually
            List<String> mappedPlugins = Arrays.asList("instagram");

            plugin.getConfig().setPendingOrigins(mappedPlugins);

            // Save the new config
            plugin.getConfig().save();

            return true;
        }
        return false;
    }
}
