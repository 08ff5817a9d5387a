/*
 * Holds a summary of pending transfers: how many items wait, the first of them, and flags for
 * blocked, failed, terms-not-accepted and mandatory-email-not-set items.
 */
package app.transfer

data class TransferPendingInfo<out T : TransferItem>(val itemsCount: Int,
                                                      val firstItemInfo: T,
                                                      val hasBlockedItems: Boolean,
                                                      val hasFailedItems: Boolean,
                                                      val hasTermsAndConditionNotAcceptedItems: Boolean,
                                                      val hasMandatoryEmailNotSetItems: Boolean) {

    /**
     * Lists all six properties in declaration order and prints the first item through its own
     * toString.
     */
    override fun toString(): String {
        return "TransferPendingInfo(itemsCount=$itemsCount, " +
                "firstItemInfo=$firstItemInfo, hasBlockedItems=$hasBlockedItems, " +
                "hasFailedItems=$hasFailedItems, hasTermsAndConditionNotAcceptedItems=$hasTermsAndConditionNotAcceptedItems, " +
                "hasMandatoryEmailNotSetItems=$hasMandatoryEmailNotSetItems)"
    }
}
