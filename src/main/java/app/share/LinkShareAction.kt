/*
 * Shares item links by building a link intent provider from the given guids and passing it to a
 * chooser sharer, along with the app context and the controller's sync and source managers.
 */
package app.share

import android.content.Context
import com.gallavio.client.controller.Controller
import com.gallavio.client.share.intent.impl.ChooserSharer
import com.gallavio.client.share.intent.impl.IntentProvider
import com.gallavio.client.share.intent.impl.LinkIntentProvider
import io.reactivex.disposables.Disposable
import link.LinkProvider

class LinkShareAction(
    private val appContext: Context,
    private val controller: Controller
) {

    private fun showChooser(intentProvider: IntentProvider): Disposable {
        val chooserSharer = ChooserSharer.create(
            intentProvider,
            appContext,
            controller.syncManager,
            controller.sourceManager, controller)
        // The Disposable from share() goes back to the caller, who holds it and can dispose it.
        return chooserSharer.share()
    }

    fun shareLinks(guids: List<String>): Disposable {
        // One provider covers all the guids in the list.
        val linkIntentProvider = LinkIntentProvider.create(LinkProvider.provide(guids), appContext)
        return showChooser(linkIntentProvider)
    }
}
