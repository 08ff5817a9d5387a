package com.gallavio.ui.share

/**
 * activateCallback is invoked on each bind. When it returns true, the action and more-info views
 * are hidden.
 */
data class ShareEntry(
        val imageId: Int,
        val title: String,
        val description: String,
        val actionText: String,
        val actionCallback: () -> Unit,
        val activateCallback: () -> Boolean
)
