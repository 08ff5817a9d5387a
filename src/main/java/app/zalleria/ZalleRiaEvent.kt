/*
 * Events for the email invitation: an updated email list, an email to save, or dismissal.
 */
package app.zalleria

import com.gallavio.profile.model.Email

sealed class ZalleRiaEvent {

    data class EmailsUpdated(val emails: @JvmSuppressWildcards List<Email>) : ZalleRiaEvent()
    data class SaveEmail(val email: String) : ZalleRiaEvent()
    object Dismissed : ZalleRiaEvent()
}
