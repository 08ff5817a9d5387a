/*
 * Chooses the title provider by plugin id: ids 256 and 512 get the plugin-named default title, and
 * every other id gets the base provider with the app-name default.
 */
package app.titles

import com.gallavio.client.controller.FullSourceViewController
import messages.MessageLookup

object TitleProviderFactory {

    @JvmStatic
    fun create(
        controller: FullSourceViewController,
        localization: MessageLookup
    ): TitleProvider = when (controller.plugin.id) {
        256,
        512 -> FullSourceTitleProvider(
            controller,
            localization
        )
        else -> ActionBarTitleProvider(
            controller, localization, SelectionTitleProvider(controller, localization)
        )
    }
}
