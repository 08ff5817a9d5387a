package com.gallavio.transfer

/**
 * Outcome of one item transfer, which tells the transfer engine what to do with the queue entry.
 */
enum class TransferResult {
    SUCCESS, NOT_REQUIRED, INTERRUPTED, FAILED, STORAGE_FULL, NOT_RECOVERABLE_ERROR,
    MANDATORY_EMAIL_NOT_SET, TERMS_AND_CONDITION_NOT_ACCEPTED, EXCEEDS_MAX_SIZE
}
