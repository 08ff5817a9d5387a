/*
 * Replaces only the default title with a message built from one key and the plugin's name, keeping
 * the inherited filter and selection logic.
 */
package app.titles

import com.gallavio.client.controller.FullSourceViewController
import messages.MessageLookup

class FullSourceTitleProvider(
    private val controller: FullSourceViewController,
    private val localization: MessageLookup
) : ActionBarTitleProvider(controller, localization) {

    override val defaultTitle: String
        get() = localization.getPairMessage(
            "full_source_view_activity_title", controller.plugin.name
        )
}
