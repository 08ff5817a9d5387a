package accountsettings.storage

/**
 * Singleton states; a `when` over them must cover all seven.
 */
sealed class ScreenState {
    object Idle : ScreenState()
    object Started : ScreenState()
    object Cancelled : ScreenState()
    object Finished : ScreenState()
    object Failed : ScreenState()
    object Ready : ScreenState()
    object Closed : ScreenState()
}
