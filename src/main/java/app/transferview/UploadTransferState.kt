/*
 * Maps transfer states with the "upload" tag. Its storage route opens only the home screen, with a
 * boolean extra set to true under the subscription-upgrade key.
 */
package app.transferview

import android.os.Bundle
import com.gallavio.client.controller.Controller
import messages.MessageLookup

class UploadTransferState(localization: MessageLookup) :
    TransferViewStateMapper(localization) {
    override val transferTag: String = "upload"
    override val route: TransferRouteToScreen
        get() {
            return TransferRouteToScreen(
                listOf(
                    Controller.ScreenID.HOME_SCREEN_ID to Bundle().apply {
                        putBoolean("EXTRA_TRIGGER_SUBSCRIPTION_UPGRADE", true)
                    }
                )
            )
        }
}
