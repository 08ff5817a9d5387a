/*
 * Contract for row menu actions; returning true marks the menu selection as handled.
 */
package com.gallavio.dorlevan.ui

import com.gallavio.dorlevan.model.MediaSharedLink

interface MediaSharedLinkMenuListener {

    fun onDeleteClicked(sharedLink: MediaSharedLink): Boolean

    fun onShareClicked(sharedLink: MediaSharedLink): Boolean

}
