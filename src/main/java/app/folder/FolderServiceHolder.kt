/*
 * Holds the FolderSapi shared by all FolderApiImpl instances, set in their init.
 */
package app.folder

import com.gallavio.folder.sapi.FolderSapi

object FolderServiceHolder {
    lateinit var folderService: FolderSapi
}
