package app.analytics.events

import app.analytics.AnalyticsHolder
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import io.reactivex.b0_2
import analytics.monitor.AnalyticsMonitor
import app.store.Store

/**
 * Class responsible of tracking authenticationStarted and login/signup events
 */
class AuthenticationReporter(
    private val store: Store = Controller.getInstance().store,
    private val analyticsMonitor: AnalyticsMonitor = AnalyticsHolder.getAnalyticsMonitor()
) {

    /**
     * Login or signup is logged only once authentication started has been reported; otherwise it
     * is dropped and its flag stays unset.
     */
    fun reportLoginOrSignup(event: Event) {
        val reportedAuthenticationStarted: Boolean =
            store.getOrDefault(STORE_KEY_REPORTED_AUTHENTICATION_STARTED, Boolean::class.java, false)
        if (reportedAuthenticationStarted) {
            analyticsMonitor.logEvent(event)
            store.put(STORE_KEY_REPORTED_LOGIN_OR_SIGNUP, true)
        }
    }

    fun reportAuthenticationStarted() {
        analyticsMonitor.logEvent(Event.AUTHENTICATION_STARTED)
        store.put(STORE_KEY_REPORTED_AUTHENTICATION_STARTED, true)
    }

    /**
     * Combines both store flags: true only when authentication started was reported and login or
     * signup was not.
     */
    fun observeLoginOrSignup(): b0_2<Boolean> {
        return store.get(STORE_KEY_REPORTED_AUTHENTICATION_STARTED, Boolean::class.java)
            .T(false)
            .r { authenticationStartedReported: Boolean ->
                store.get(STORE_KEY_REPORTED_LOGIN_OR_SIGNUP, Boolean::class.java)
                    .T(false)
                    .y { loginOrSignupReported: Boolean ->
                        !loginOrSignupReported && authenticationStartedReported
                    }
            }
    }

    companion object {

        /**
         * Uses the store from the Controller instance.
         */
        @JvmStatic
        fun create(analyticsMonitor: AnalyticsMonitor): AuthenticationReporter =
            AuthenticationReporter(analyticsMonitor = analyticsMonitor)

        private const val STORE_KEY_REPORTED_AUTHENTICATION_STARTED = "REPORTED_AUTHENTICATION_STARTED"
        private const val STORE_KEY_REPORTED_LOGIN_OR_SIGNUP = "REPORTED_LOGIN_OR_SIGNUP"
    }
}
