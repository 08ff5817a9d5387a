/*
 * Looks up the plugin registered under id 1024, sets its config status to 159 and its pending
 * origins to a one-element list, then saves the config. When no plugin has that id, it returns
 * false and changes nothing.
 */
package app.maintenance;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;

import java.util.Collections;
import java.util.List;

public class EnableInstagramLegacyUpgrader implements FeatureUpgrader {

    @Override
    public boolean upgrade() {
        RefreshablePlugin plugin = Controller.getInstance().getConnector().getSourceById(1024);
        if (plugin == null) {
            return false;
        }
        plugin.getConfig().setStatus(159);

        // Map the Mapped Plugins list manually
        List<String> mappedPlugins = Collections.singletonList("instagram");
        // singletonList is immutable, so any later attempt to add or remove entries through this
        // list throws.
        plugin.getConfig().setPendingOrigins(mappedPlugins);

        // Save the new config
        plugin.getConfig().save();

        return true;
    }
}
