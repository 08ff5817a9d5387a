/*
 * Holds the four image resource ids that the view model pairs with slide titles.
 */
package onboarding

data class OnboardingAssetsDrawables(
    val introResId: Int,
    val flashbackResId: Int,
    val searchResId: Int,
    val potdResId: Int
)
