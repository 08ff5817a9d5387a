package app.maintenance

import app.sync.refresh.RefreshablePlugin
import com.gallavio.client.controller.Controller

class PluginTask(private val plugins: List<RefreshablePlugin> = Controller.getInstance().refreshablePluginManager.mediaRefreshablePlugins) :
    FeatureUpgrader {

    override fun upgrade(): Boolean {
        // An exception ends the loop and skips the remaining plugins, but true is still returned.
        try {
            plugins.forEach {
                MetadataCleaner.clearTables(it)
            }
        } catch (e: Exception) {
            // do nothing
        }
        return true
    }
}
