package app.maintenance

import app.sync.refresh.RefreshablePlugin
import com.gallavio.client.controller.Controller

class PluginTask(private val plugins: List<RefreshablePlugin> = Controller.getInstance().refreshablePluginManager.mediaRefreshablePlugins) :
    FeatureUpgrader {

    override fun upgrade(): Boolean {
        // An exception for one plugin does not skip the remaining plugins; false is returned if any failed.
        var success = true
        plugins.forEach {
            try {
                MetadataCleaner.clearTables(it)
            } catch (e: Exception) {
                success = false
            }
        }
        return success
    }
}
