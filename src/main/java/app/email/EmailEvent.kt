/*
 * Sealed set of events, each carrying a message string.
 */
package app.email

sealed class EmailEvent {

    data class ValidationEmailSentEvent(val message: String) : EmailEvent()

    data class EmailUpdatedEvent(val message: String) : EmailEvent()

    data class ErrorEvent(val message: String) : EmailEvent()
}
