package com.gallavio.transfer

/**
 * Whether the user let a transfer queue run or paused it.
 */
enum class TransferControlStatus {
    Playing, Paused
}
