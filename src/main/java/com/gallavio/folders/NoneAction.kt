/*
 * Payload-free FolderAction singleton; all references share one instance.
 */
package com.gallavio.folders

object NoneAction : FolderAction()
