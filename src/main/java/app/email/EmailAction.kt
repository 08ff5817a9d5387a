package app.email

import com.gallavio.profile.model.Email

/** Actions related to user emails which can be run. */
sealed class EmailValidationAction {

    /**
     * Carries emails already obtained, so no repository fetch is needed.
     */
    data class EmailsUpdated(val emails: List<Email>) : EmailValidationAction()

    object RefreshEmailsAction : EmailValidationAction()

    data class SaveEmail(val email: String) : EmailValidationAction()

    object SendValidationEmail : EmailValidationAction()
}
