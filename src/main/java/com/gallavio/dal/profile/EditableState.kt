package com.gallavio.dal.profile

/**
 * Represents the availability and editability state of user profile fields.
 *
 * This enum is used to communicate the current status of a profile field
 * (for example, whether editing is supported by the system, allowed by cache
 * information, restricted, or currently unknown due to missing data).
 */
enum class EditableState {
    NOT_SUPPORTED,
    EDITABLE,
    UNEDITABLE,
    /**
     * No supported flag cached yet, or the email field is absent from cache.
     */
    UNKNOWN,
}
