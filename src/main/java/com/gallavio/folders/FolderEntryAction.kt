/*
 * FolderAction wrapping one FolderPathEntry with its name, guid and sharing flag.
 */
package com.gallavio.folders

class FolderEntryAction(val folder: FolderPathEntry): FolderAction()
