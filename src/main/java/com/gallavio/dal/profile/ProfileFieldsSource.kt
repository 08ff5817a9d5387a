package com.gallavio.dal.profile

interface ProfileFieldsSource {

    /**
     * The default repository answers from the local store only, never the network.
     */
    fun getEditableState(): EditableState

    /**
     * Triggers a conditional refresh of the cached profile fields data.
     *
     * This method initiates a background refresh operation that will fetch fresh
     * profile fields from the remote source only when the current cache has expired
     * according to the configured TTL. If the cache is still valid, no remote
     * requests will be made.
     */
    fun refresh()
}
