package com.gallavio.subscription.aoc

/**
 * Represents the actions to take after a release event.
 */
sealed class ReleaseAction {
    /**
     * Launch the plan upgrade flow.
     * @param planName the plan to ask for
     */
    class Upgrade(val planName: String) : ReleaseAction()

    /**
     * Ends the flow without an upgrade. The reason stays null unless one is given.
     */
    class Dismiss(val reason: String? = null) : ReleaseAction()
}
