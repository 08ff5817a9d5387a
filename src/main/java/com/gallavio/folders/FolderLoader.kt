/*
 * Loads a folder's ItemInfo by guid; the Maybe can complete empty.
 */
package com.gallavio.folders

import com.gallavio.client.controller.ItemInfo
import io.reactivex.Maybe

interface FolderLoader {
    fun loadFolder(folderGuid: String): Maybe<ItemInfo>
}
