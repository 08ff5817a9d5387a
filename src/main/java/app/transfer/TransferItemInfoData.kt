package app.transfer

data class TransferItemInfoData(
    override val name: String?,
    override val size: Long?,
    override val mediaType: String?,
    override val thumbnailPath: String?
) : TransferItemInfo {

    /**
     * Prints as TransferItemInfo, not TransferItemInfoData, so logs show the interface name.
     */
    override fun toString(): String {
        return "TransferItemInfo(name=$name, size=$size, mediaType=$mediaType, thumbnailPath=$thumbnailPath)"
    }
}
