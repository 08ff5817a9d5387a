package com.gallavio.ui.share

/**
 * isVisible is invoked on each bind. When it returns true, the action and more-info views
 * are hidden.
 */
data class ShareEntry(
        val iconResId: Int,
        val title: String,
        val subtitle: String,
        val actionLabel: String,
        val onClick: () -> Unit,
        val isVisible: () -> Boolean
)
