package com.gallavio.network

/**
 * Which networks a transfer may use.
 */
enum class NetworkConstraint {
    ANY, WIFI_ONLY, WIFI_ONLY_LARGE_ITEMS
}
