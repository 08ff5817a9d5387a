/*
 * FolderAction holding a set of file guids; duplicates collapse automatically.
 */
package com.gallavio.folders

class FileGuidsAction(val fileGuids: Set<String>) : FolderAction()
