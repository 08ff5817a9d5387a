/*
 * Holds previewer flags; the remove-from-folder option is offered only when a parent folder id is
 * set.
 */
package com.gallavio.client.controller

import java.io.Serializable

data class PreviewerOption(
    val showFolderOptions: Boolean = false,
    val parentFolderId: Long? = null
) : Serializable {
    fun showRemoveFromFolderOption() = parentFolderId != null

    companion object {
        const val EXTRAS_NAME = "PreviewerOption"
    }
}
