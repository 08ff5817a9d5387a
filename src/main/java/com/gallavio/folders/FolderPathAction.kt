/*
 * FolderAction wrapping a complete FolderPath, including its root flag.
 */
package com.gallavio.folders

class FolderPathAction(val folderPath: FolderPath) : FolderAction()
