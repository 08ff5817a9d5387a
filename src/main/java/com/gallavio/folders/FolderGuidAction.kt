/*
 * FolderAction subclass holding one read-only folder guid string.
 */
package com.gallavio.folders

class FolderGuidAction(val folderGuid: String) : FolderAction()
