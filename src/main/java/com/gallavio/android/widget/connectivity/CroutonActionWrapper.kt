/*
 * Adapts a (ScreenView) -> Boolean lambda to CroutonContent.Condition, so accepts returns the
 * lambda's result unchanged.
 */
package com.gallavio.android.widget.connectivity

import com.gallavio.client.ui.CroutonContent
import app.screen.ScreenView

internal class CroutonActionWrapper(
    private val callback: (ScreenView) -> Boolean
) : CroutonContent.Condition {

    override fun accepts(screen: ScreenView): Boolean {
        return callback(screen)
    }
}
