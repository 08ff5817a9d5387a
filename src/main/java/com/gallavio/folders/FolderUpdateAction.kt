/*
 * FolderAction pairing a folder guid with a folder name.
 */
package com.gallavio.folders

class FolderUpdateAction(val folderGuid: String, val folderName: String) : FolderAction()
