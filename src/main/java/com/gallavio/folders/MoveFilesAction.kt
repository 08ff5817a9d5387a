/*
 * Carries a set of file guids and a destination folder path.
 */
package com.gallavio.folders

class MoveFilesAction(val fileGuids: Set<String>, val toFolderPath: FolderPath) :
    FolderAction()
