package app.transfer

/**
 * Display data of a transfer item: name, size, media type and thumbnail.
 */
interface TransferItemInfo {
    val name: String?
    val size: Long?
    val mediaType: String?
    val thumbnailPath: String?
}
