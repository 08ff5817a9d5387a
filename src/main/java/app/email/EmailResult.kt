/*
 * Sealed outcomes of email actions, covering refresh, save, validation send and errors.
 */
package app.email

import com.gallavio.profile.model.Email

sealed class EmailResult {

    data class EmailUpdatedResult(val email: Email) : EmailResult()

    data class EmailValidationSentResult(val email: Email) : EmailResult()

    /**
     * Errors form their own sealed branch, so a when can match any error with one case.
     */
    sealed class EmailErrorResult : EmailResult() {

        class ErrorCodeResult (val errorCode: String) : EmailErrorResult()

        object UnknownErrorResult : EmailErrorResult()

    }

    object EmailValidatedResult : EmailResult()

    data class RefreshResult(val emails: List<Email>) : EmailResult()

}
