/*
 * FolderAction subclass holding one read-only folder guid string.
 */
package com.gallavio.folders

class ShareFolderAction(val folderGuid: String) : FolderAction()
