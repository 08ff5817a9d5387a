/*
 * Adapts a (ScreenView) -> Boolean lambda to CroutonContent.Action, so run returns exactly what
 * the lambda returns.
 */
package com.gallavio.android.widget.connectivity

import com.gallavio.client.ui.CroutonContent
import app.screen.ScreenView

internal class CroutonCallbackWrapper (
    private val callback: (ScreenView) -> Boolean
) : CroutonContent.Action {

    override fun run(screen: ScreenView): Boolean {
        return callback(screen)
    }
}
