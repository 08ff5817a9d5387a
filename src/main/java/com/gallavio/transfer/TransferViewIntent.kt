package com.gallavio.transfer

import java.io.Serializable

/**
 * A user action on a transfer view or notification; travels as an Intent extra.
 */
interface TransferViewIntent : Serializable

object PauseIntent : TransferViewIntent {
    private fun readResolve(): Any = PauseIntent
}

object PlayIntent : TransferViewIntent {
    private fun readResolve(): Any = PlayIntent
}

object ForcePlayIntent : TransferViewIntent {
    private fun readResolve(): Any = ForcePlayIntent
}

object RetryIntent : TransferViewIntent {
    private fun readResolve(): Any = RetryIntent
}
