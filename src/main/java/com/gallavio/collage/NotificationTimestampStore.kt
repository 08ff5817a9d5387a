/*
 * Keeps the time of the last collage notification in the Store under a single fixed key.
 */
package com.gallavio.collage

import app.store.Store

/**
 * Trivial [CollageNotificationCoordinator.CollageNotificationConfig] implementation backed by the
 * [Store].
 */
class NotificationTimestampStore private constructor(private val store: Store) :
    CollageNotificationCoordinator.CollageNotificationConfig {

    override var lastNotificationTimestamp: Long
        get() = store.getOrDefault(STORE_KEY_LAST_COLLAGE_NOTIFICATION_TIMESTAMP, Long::class.java, 0L)
        set(value) = store.put(STORE_KEY_LAST_COLLAGE_NOTIFICATION_TIMESTAMP, value)

    companion object {
        @JvmStatic
        fun create(store: Store) = NotificationTimestampStore(store)
    }
}

private const val STORE_KEY_LAST_COLLAGE_NOTIFICATION_TIMESTAMP = "STORE_KEY_LAST_COLLAGE_NOTIFICATION_TIMESTAMP"
