package link

import app.http2.MediaSetSapiManager
import common.Optional
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import text.TextSource

/**
 * Makes the link to share for a list of items: a media set saved on the server, whose url is the link.
 * Empty when the server gives no link.
 */
object LinkProvider {

    @JvmStatic
    fun provide(guids: List<String>): TextSource = TextSource {
        Single.fromCallable {
            val link = MediaSetSapiManager.create().saveForItems(guids, null)
            if (link?.url == null) Optional.empty<String>() else Optional.of(link.url)
        }.subscribeOn(Schedulers.io())
    }
}
