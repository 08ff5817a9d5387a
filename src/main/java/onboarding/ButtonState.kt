package onboarding

/**
 * A sign-in button's text and whether it is shown.
 */
data class ButtonState(
    val text: String,
    val visible: Boolean
)
