/*
 * Maps transfer states with the "download" tag. Its storage route is a fresh two-screen stack each
 * read: the home screen, then the expand-phone screen, both without extras.
 */
package app.transferview

import com.gallavio.client.controller.Controller
import messages.MessageLookup

class DownloadTransferState(localization: MessageLookup) :
    TransferViewStateMapper(localization) {
    override val transferTag: String = "download"

    override val route: TransferRouteToScreen
        get() = TransferRouteToScreen(
            listOf(
                Controller.ScreenID.HOME_SCREEN_ID to null,
                Controller.ScreenID.EXPAND_PHONE_SCREEN_ID to null
            )
        )
}
