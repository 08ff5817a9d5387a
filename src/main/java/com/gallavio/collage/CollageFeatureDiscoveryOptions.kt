/*
 * Holds the thresholds the collage coordinator checks before it shows a notification.
 */
package com.gallavio.collage

import java.util.concurrent.TimeUnit

data class CollageFeatureDiscoveryOptions(
    val silentPeriodMillis: Long,
    val minItemsCount: Int,
    val maxItemsTimeframeMillis: Long,
    val notificationDelayMillis: Long,
) {
    companion object {
        @JvmStatic
        val default: CollageFeatureDiscoveryOptions
            get() {
                val oneMonth = TimeUnit.DAYS.toMillis(30)

                return CollageFeatureDiscoveryOptions(
                    oneMonth,
                    5,
                    TimeUnit.HOURS.toMillis(2),
                    TimeUnit.MINUTES.toMillis(30),
                )
            }
    }
}
