/*
 * FolderAction pairing a file guid set with one tag string.
 */
package com.gallavio.folders

class FileGuidsTagAction(val fileGuids: Set<String>, val itemsTag: String) : FolderAction()
