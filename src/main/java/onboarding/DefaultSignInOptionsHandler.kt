/*
 * Chooses the onboarding sign-in dialog's two buttons and what each one does, based on three
 * customization settings: whether authTypeDefault is nonzero, the OAuth login screen type, and
 * whether mobile signup is enabled. Each button method branches in the same order as its action
 * method, so a label and its action come from the same case. A change to one branch usually needs
 * the matching change in its partner method. Labels are looked up by key in the message lookup.
 */
package onboarding

import android.content.Intent
import android.net.Uri
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.util.StringUtils
import messages.MessageLookup

class DefaultSignInOptionsHandler(
    private val customization: Customization,
    private val localization: MessageLookup
) : SignInOptionsHandler {

    override fun primaryAction(): SignInAction {
        // A nonzero authTypeDefault selects the OAuth path, and the screen type then picks the
        // login screen. Zero falls through to the signup or basic-login cases.
        return if (customization.authTypeDefault != 0) {
            when (customization.oAuthLoginScreenType) {
                Customization.OAuthLoginScreenType.RALVIREX -> {
                    SignInAction.ShowScreen(Controller.ScreenID.RALVIREX_LOGIN_SCREEN)
                }
                else -> {
                    // any other login screen type, or none
                    SignInAction.ShowScreen(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID)
                }
            }
        } else if (customization.isMobileSignupEnabled) {
            // With no OAuth and mobile signup on, the primary action opens terms of service with
            // "signup_on_accept" set to true. ShowScreen carries this map through to the view
            // model.
            SignInAction.ShowScreen(
                Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID,
                hashMapOf<String, Any>("signup_on_accept" to true)
            )
        } else {
            SignInAction.ShowScreen(Controller.ScreenID.LOGIN_SCREEN_ID)
        }
    }

    override fun primaryButton(): ButtonState {
        // The label mirrors primaryAction's three cases: OAuth login, signup, or basic login when
        // signup is disabled.
        return if (customization.authTypeDefault != 0) {
            ButtonState(
                localization.getString("onboarding_sign_in_dialog_login_oauth_button_text"),
                true
            )
        } else if (customization.isMobileSignupEnabled) {
            ButtonState(
                localization.getString(
                    "onboarding_sign_in_dialog_signup_button_text"
                ), true
            )
        } else {
            ButtonState(
                localization.getString("onboarding_sign_in_dialog_login_basic_signup_disabled_button_text"),
                true
            )
        }
    }

    override fun secondaryButton(): ButtonState {
        return if (customization.authTypeDefault != 0) {
            when (customization.oAuthLoginScreenType) {
                Customization.OAuthLoginScreenType.RALVIREX -> {
                    // The RalviRex flow has no secondary option here: empty text and false.
                    ButtonState("", false)
                }
                else -> {
                    // any other login screen type, or none
                    val signUpUrlCustomPath = customization.signupBrowserUrlForOAuth
                    // The signup button appears only when mobile signup is enabled and a signup
                    // browser URL is configured. secondaryAction tests the same condition, so an
                    // enabled button always opens that URL.
                    if (customization.isMobileSignupEnabled &&
                        StringUtils.isNotEmpty(signUpUrlCustomPath)
                    ) {
                        ButtonState(
                            localization.getString("onboarding_sign_in_dialog_signup_button_text"),
                            true
                        )
                    } else {
                        ButtonState("", false)
                    }
                }

            }

        } else if (customization.isMobileSignupEnabled) {
            // Here the primary button already offers signup, so the secondary one offers basic
            // login.
            ButtonState(
                localization.getString("onboarding_sign_in_dialog_login_basic_button_text"),
                true
            )
        } else {
            // With neither OAuth nor mobile signup, the secondary button gets empty text and is
            // disabled.
            ButtonState("", false)
        }
    }

    override fun secondaryAction(): SignInAction {
        return if (customization.authTypeDefault != 0) {
            when (customization.oAuthLoginScreenType) {
                Customization.OAuthLoginScreenType.RALVIREX -> {
                    SignInAction.ShowScreen(Controller.ScreenID.RALVIREX_LOGIN_SCREEN)
                }
                else -> {
                    // any other login screen type, or none
                    val signUpUrlCustomPath = customization.signupBrowserUrlForOAuth
                    // Same test as in secondaryButton. When it passes, the press leaves the app
                    // for the configured signup URL.
                    if (customization.isMobileSignupEnabled &&
                        StringUtils.isNotEmpty(signUpUrlCustomPath)
                    ) {
                        // ACTION_VIEW with the parsed URI hands the URL to whichever installed app
                        // handles it, such as a browser.
                        SignInAction.StartActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    signUpUrlCustomPath
                                )
                            )
                        )
                    } else {
                        // Without a signup URL, the secondary action falls back to the OAuth web
                        // view screen.
                        SignInAction.ShowScreen(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID)

                    }
                }

            }
        } else {
            // Without OAuth, the secondary action always opens the basic login screen, whether or
            // not mobile signup is enabled.
            SignInAction.ShowScreen(Controller.ScreenID.LOGIN_SCREEN_ID)
        }
    }
}
