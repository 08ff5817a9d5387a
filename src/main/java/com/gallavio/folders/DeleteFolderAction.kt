/*
 * FolderAction subclass holding one read-only folder guid string.
 */
package com.gallavio.folders

class DeleteFolderAction(val folderGuid: String) : FolderAction()
