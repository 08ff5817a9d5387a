package app.transfer

data class TransferItemInfo2(
    override val name: String?,
    override val size: Long?,
    override val mediaType: String?,
    override val thumbnailPath: String?
) : TransferItemInfo {

    /**
     * Prints as TransferItemInfo, not TransferItemInfo2, so logs show the interface name.
     */
    override fun toString(): String {
        return "TransferItemInfo(name=$name, size=$size, mediaType=$mediaType, thumbnailPath=$thumbnailPath)"
    }
}
