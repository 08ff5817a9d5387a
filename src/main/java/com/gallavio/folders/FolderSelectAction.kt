/*
 * FolderAction subclass holding one read-only folder guid string.
 */
package com.gallavio.folders

class FolderSelectAction(val folderGuid: String) : FolderAction()
