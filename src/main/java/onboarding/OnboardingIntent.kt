/*
 * Events the onboarding view sends; each one maps to exactly one OnboardingAction.
 */
package onboarding

sealed class OnboardingIntent {

    object Initialize : OnboardingIntent()
    object SignInPrimaryButtonPressed : OnboardingIntent()
    object SignInSecondaryButtonPressed : OnboardingIntent()
}
