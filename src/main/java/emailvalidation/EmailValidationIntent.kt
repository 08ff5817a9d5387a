package emailvalidation

import com.gallavio.profile.model.Email

/**
 * What the e-mail validation screen asks for, and the e-mail lists the repository reports.
 */
sealed class EmailValidationIntent {
    object RefreshIntent : EmailValidationIntent()
    object SendValidationEmailIntent : EmailValidationIntent()
    data class SaveEmailIntent(val email: String) : EmailValidationIntent()
    data class EmailsUpdated(val emails: List<Email>) : EmailValidationIntent()
}
