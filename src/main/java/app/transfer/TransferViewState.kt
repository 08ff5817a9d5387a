package app.transfer

/**
 * A state that a transfer view renders.
 */
interface TransferViewState
