/*
 * FolderAction subclass holding one read-only folder name string.
 */
package com.gallavio.folders

class CreateFolderAction(val folderName: String) : FolderAction()
