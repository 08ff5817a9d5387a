/*
 * FolderAction subclass holding one read-only folder name string.
 */
package com.gallavio.folders

class RenameFolderAction(val folderName: String) : FolderAction()
