package app.email

/**
 * Each event carries a message string for display.
 */
sealed class EmailEvent {

    data class ValidationEmailSent(val message: String) : EmailEvent()

    data class EmailUpdated(val message: String) : EmailEvent()

    data class Error(val message: String) : EmailEvent()
}
