/*
 * FolderAction subclass holding one read-only file guid string.
 */
package com.gallavio.folders

class FileGuidAction(val fileGuid: String) : FolderAction()
