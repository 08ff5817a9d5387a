/*
 * Immutable snapshot of the folder list screen: the open path, its entries, the loading and
 * connectivity flags, and the guids picked in multiselect. The defaults describe a screen that is
 * loading at an empty path with nothing selected. The derived properties read the path and the
 * selections, and toString prints every field under the label ModelState.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FolderPath
import com.gallavio.folders.FoldersViewRepository.SortableEntry

data class FolderListState(
    val currentPath: FolderPath = FolderPath.empty(),
    val entries: List<SortableEntry> = emptyList(),
    val isLoading: Boolean = true,
    val isConnected: Boolean = true,
    val selectedFolderGuids: Set<String> = emptySet(),
    val selectedFilesGuids: Set<String> = emptySet(),
    val selectedTrackSubsetGuids: Set<String> = emptySet(),
    val isMultiselect: Boolean = false
) {
    val currentFolderGuid: String? get() = currentPath.guid()
    val hasParent: Boolean get() = currentPath.hasParent()

    /**
     * True when multiselect is switched on or any file or folder is selected. Selected
     * track-subset guids alone do not count.
     */
    val isMultiselectMode: Boolean
        get() = isMultiselect || selectedFilesGuids.isNotEmpty() || selectedFolderGuids.isNotEmpty()

    override fun toString(): String =
        "ModelState(currentPath=" + currentPath + ", entries=" + entries + ", isLoading=" + isLoading +
            ", isConnected=" + isConnected + ", selectedFolderGuids=" + selectedFolderGuids +
            ", selectedFilesGuids=" + selectedFilesGuids + ", selectedTrackSubsetGuids=" +
            selectedTrackSubsetGuids + ", isMultiselect=" + isMultiselect + ")"
}
