/*
 * Carries a single enabled flag as a folder action.
 */
package com.gallavio.folders

class ToggleAction(val enabled: Boolean) : FolderAction()
