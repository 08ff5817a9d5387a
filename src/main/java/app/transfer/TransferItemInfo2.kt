package app.transfer

data class TransferItemInfo2(
    val name: String?,
    val size: Long?,
    val mediaType: String?,
    val thumbnailPath: String?
) : TransferItemInfo {

    /**
     * Prints as TransferItemInfo, not TransferItemInfo2, so logs show the interface name.
     */
    override fun toString(): String {
        return "TransferItemInfo(name=$name, size=$size, mediaType=$mediaType, thumbnailPath=$thumbnailPath)"
    }
}
