package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.dal.profile.EditableState
import com.gallavio.dal.profile.ProfileFieldsSource

/**
 * [EnabledCheck] implementation which verifies if edition of profile fields is enabled, based on
 * a [Customization] configuration and the current [EditableState] reported by the profile fields
 * repository.
 */
class EditableProfileFieldsChecker(
        private val customization: Customization,
        private val profileFieldsRepository: ProfileFieldsSource
) : EnabledCheck {

    /**
     * Edition is never possible when the repository reports the fields as uneditable or unknown;
     * otherwise the optimized upload customization decides.
     */
    override fun isEnabled(): Boolean =
        when (profileFieldsRepository.getEditableState()) {
            // NOT_SUPPORTED is handled the same as EDITABLE.
            EditableState.EDITABLE,
            EditableState.NOT_SUPPORTED -> customization.isEmailRequestScreenEnabled
            EditableState.UNEDITABLE,
            EditableState.UNKNOWN -> false
        }

}
