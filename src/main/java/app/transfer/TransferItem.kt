package app.transfer

/**
 * An item queued for upload or download.
 */
interface TransferItem
