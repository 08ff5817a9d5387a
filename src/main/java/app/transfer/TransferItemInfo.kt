package app.transfer

/**
 * Display data of a transfer item: name, size, media type and thumbnail.
 */
interface TransferItemInfo
