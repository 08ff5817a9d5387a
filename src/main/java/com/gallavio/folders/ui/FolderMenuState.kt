/*
 * Flags for which folder actions are offered, plus whether the current folder is shared. Every
 * flag defaults to false, and toString labels its output FragmentFragmentMenuState.
 */
package com.gallavio.folders.ui

data class FolderMenuState(
    val searchFolder: Boolean = false,
    val createFolder: Boolean = false,
    val deleteFolder: Boolean = false,
    val renameFolder: Boolean = false,
    val enterMultiselect: Boolean = false,
    val shareLinkFolder: Boolean = false,
    val deleteLinkFolder: Boolean = false,
    val isSharedFolder: Boolean = false
) {
    override fun toString(): String =
        "FragmentFragmentMenuState(searchFolder=" + searchFolder + ", createFolder=" + createFolder +
            ", deleteFolder=" + deleteFolder + ", renameFolder=" + renameFolder +
            ", enterMultiselect=" + enterMultiselect + ", shareLinkFolder=" + shareLinkFolder +
            ", deleteLinkFolder=" + deleteLinkFolder + ", isSharedFolder=" + isSharedFolder + ")"
}
