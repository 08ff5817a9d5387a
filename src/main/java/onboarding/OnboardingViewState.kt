package onboarding

/**
 * What the onboarding screen shows; a part left null stays as it was on screen.
 */
data class OnboardingViewState(
    val highlights: OnboardingViewModel.Highlights? = null,
    val primaryButton: ButtonState? = null,
    val secondaryButton: ButtonState? = null
)
