package app.email

import com.gallavio.profile.model.Email

/** Actions related to user emails which can be run. */
sealed class EmailAction {

    /**
     * Carries emails already obtained, so no repository fetch is needed.
     */
    data class EmailsUpdated(val emails: List<Email>) : EmailAction()

    object RefreshEmailsAction : EmailAction()

    data class SaveEmail(val email: String) : EmailAction()

    object SendValidationEmailAction : EmailAction()
}
