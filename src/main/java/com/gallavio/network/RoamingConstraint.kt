package com.gallavio.network

/**
 * Whether a transfer may run while roaming.
 */
enum class RoamingConstraint {
    ON, OFF
}
