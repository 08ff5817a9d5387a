/*
 * Contract for the sign-in dialog: a label and enabled flag for each button, and the action each
 * button triggers.
 */
package onboarding

interface SignInOptionsHandler {
    fun primaryAction(): SignInAction
    fun primaryButton(): ButtonState
    fun secondaryButton(): ButtonState
    fun secondaryAction(): SignInAction
}
