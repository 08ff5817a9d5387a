/*
 * FolderAction pairing a file guid set with a sharing flag.
 */
package com.gallavio.folders

class FilesSharingAction(val filesGuid: Set<String>, val isShared: Boolean) : FolderAction()
