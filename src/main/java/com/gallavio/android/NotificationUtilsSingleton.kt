/*
 * Holds a single NotificationStatusReporter, which is created the first time getUtils() is called.
 */
package com.gallavio.android

object NotificationUtilsSingleton {
    private val utilsLazy = lazy {
        NotificationStatusReporter()
    }

    fun getUtils() = utilsLazy.value
}
