package com.gallavio.network

/**
 * Connection state of the device as seen by NetworkStatusObserver.
 */
enum class NetworkStatus {
    DISCONNECTED, CONNECTED_WIFI, CONNECTED_3G, CONNECTED_ROAMING;

    fun isConnected(): Boolean = this != DISCONNECTED
}
