package app.zalleria

import com.gallavio.client.customization.Customization
import com.gallavio.dal.profile.EditableState
import com.gallavio.dal.profile.ProfileFieldsSource

internal class DefaultZalleRiaCustomization(
    private val customization: Customization,
    private val profileFieldsRepository: ProfileFieldsSource
) : ValidationStatus {
    /**
     * Only EDITABLE or NOT_SUPPORTED profiles can enable it, and then only when isEmailInvitationEnabled is
     * set.
     */
    override val isEnabled: Boolean
        get() = when (profileFieldsRepository.getEditableState()) {
            EditableState.EDITABLE, EditableState.NOT_SUPPORTED -> customization.isEmailInvitationEnabled
            EditableState.UNEDITABLE, EditableState.UNKNOWN -> false
        }

    /**
     * Read as minutes for the delay in ZalleRiaViewStates.
     */
    override val limit: Int
        get() = customization.emailInvitationInitialDelayMinutes
}
