/*
 * Forwards each notification request, with its delay unchanged, to the sink that ServiceLocator
 * returns, looked up afresh on every call.
 */
package com.gallavio.collage

import app.platform.ServiceLocator

/**
 * Trivial [CollageNotificationCoordinator.NotificationTrigger] implementation backed by the
 * [ServiceLocator].
 */
class CollageNotificationTrigger : CollageNotificationCoordinator.NotificationTrigger {
    override fun showNotification(delayMillis: Long) = ServiceLocator.getCollageNotificationSink().deliver(delayMillis)
}
