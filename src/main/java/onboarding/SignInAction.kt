package onboarding

import android.content.Intent
import com.gallavio.client.controller.Controller

/**
 * What pressing a sign-in button does: open one of the app's screens, or start an activity.
 */
sealed class SignInAction {
    data class ShowScreen(
        val screenId: Controller.ScreenID,
        val params: Map<String, Any>? = null
    ) : SignInAction()

    data class StartActivity(val intent: Intent) : SignInAction()
}
