/*
 * FolderAction pairing one file guid with its media type string.
 */
package com.gallavio.folders

class FileMediaTypeAction(val fileGuid: String, val mediaType: String) : FolderAction()
