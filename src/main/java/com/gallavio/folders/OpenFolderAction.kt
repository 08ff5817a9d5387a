/*
 * FolderAction subclass holding one read-only folder guid string.
 */
package com.gallavio.folders

class OpenFolderAction(val folderGuid: String) : FolderAction()
